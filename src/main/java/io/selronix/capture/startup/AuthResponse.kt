/*
 * Gson builds this from an authentication response, exposing the "jwt" value as accessToken
 * alongside the user and studio.
 */
package io.selronix.capture.startup

import com.google.gson.annotations.SerializedName

data class AuthResponse(@SerializedName("jwt") val accessToken: String,
                        @SerializedName("user") val user: OldUser,
                        @SerializedName("studio") val studio: OldStudio)
