/*
 * Parses a server error body with Gson and picks the message to show. The localized text is
 * preferred over the plain error, and either field may be absent.
 */
package io.selronix.capture.networking

import android.app.Application
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.koin.android.ext.android.get

data class ErrorResponse(
        @SerializedName("error")
        val error: String?,
        @SerializedName("error_localized")
        val error_localized: String?
) {
    fun message(): String? {
        return error_localized ?: error
    }

    companion object {
        /**
         * Gson is taken from the application's Koin container.
         */
        fun readError(errorData: String, app: Application): ErrorResponse? {
            return app.get<Gson>().fromJson(
                errorData,
                ErrorResponse::class.java
            )
        }
    }
}
