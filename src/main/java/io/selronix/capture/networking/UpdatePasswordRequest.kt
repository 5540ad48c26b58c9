package io.selronix.capture.networking

import com.google.gson.annotations.SerializedName

/**
 * Serialized as "password" and "token".
 */
data class UpdatePasswordRequest(@SerializedName("password") val password: String = "",
                              @SerializedName("token") val token: String = "")
{}
