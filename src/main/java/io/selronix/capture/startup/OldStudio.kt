/*
 * Holds only the studio id, which Gson reads from the "studio" object of an authentication
 * response.
 */
package io.selronix.capture.startup

import com.google.gson.annotations.SerializedName

data class OldStudio(@SerializedName("id") val id: String)
