package io.selronix.capture.networking

import com.google.gson.annotations.SerializedName

/**
 * Serialized with snake_case keys, and all three fields are required non-null.
 */
data class AccountInfoUpdate (
	@SerializedName("first_name") val firstName: String,
	@SerializedName("last_name") val lastName: String,
	@SerializedName("email") val email: String
)
