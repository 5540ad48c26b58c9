package io.selronix.capture.networking

import com.google.gson.annotations.SerializedName

/**
 * The email property is serialized as "password", and capture as "token".
 */
data class UpdatePasswordRequest(@SerializedName("password") val email: String = "",
                              @SerializedName("token") val capture: String = "")
{}
