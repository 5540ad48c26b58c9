/*
 * User profile that Gson fills from the "user" object of an authentication response. The
 * annotations map snake_case JSON keys such as first_name onto these properties, and both
 * timestamps stay raw strings.
 */
package io.selronix.capture.startup

import com.google.gson.annotations.SerializedName

data class OldUser(@SerializedName("id") val id: String,
                   @SerializedName("phone") val phone: String,
                   @SerializedName("email") val email: String,
                   @SerializedName("first_name") val firstName: String,
                   @SerializedName("last_name") val lastName: String,
                   @SerializedName("is_selronix") val isSelronix: Boolean,
                   @SerializedName("updated_at") val updatedAt: String,
                   @SerializedName("created_at") val createdAt: String)
