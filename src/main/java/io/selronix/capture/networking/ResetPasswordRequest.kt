/*
 * Gson request body with an email and a capture flag defaulting to true.
 */
package io.selronix.capture.networking

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(@SerializedName("email") val email: String = "",
    @SerializedName("capture") val capture: Boolean = true)
