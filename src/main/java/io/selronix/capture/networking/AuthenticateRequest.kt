/*
 * Gson request body holding login email and password, both defaulting to empty strings.
 */
package io.selronix.capture.networking

import com.google.gson.annotations.SerializedName

data class AuthenticateRequest(
    @SerializedName("email")
    val email: String = "",
    @SerializedName("password")
    val password: String = ""
)
