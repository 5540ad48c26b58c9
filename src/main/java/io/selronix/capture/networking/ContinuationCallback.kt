package io.selronix.capture.networking

import android.app.Application
import android.util.Log
import com.google.gson.JsonSyntaxException
import org.jetbrains.anko.doAsync
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContinuationCallback<T : Any>(
    private val continuation: Continuation<T>,
    private val app: Application
) : Callback<T> {

    /**
     * Every path resumes the continuation once. A parsed error body resumes later on a background
     * thread, so the log line runs first.
     */
    private fun handleException(e: ApiException) {
        val errorData = e.errorData
        if (errorData != null) {
            // Prefer the server's error message when the error body can be parsed
            doAsync {
                // A parsed server message replaces the raw error data. If parsing yields null or the
                // body is not JSON (an HTML error page), the original exception is used.
                (try { ErrorResponse.readError(errorData, app) } catch (e: JsonSyntaxException) { null })?.let {
                    continuation.resumeWithException(ApiException(e.message, e.code, it.message()))
                } ?: continuation.resumeWithException(e)
            }
        } else {
            continuation.resumeWithException(e)
        }
        Log.e("PDCapture", e.message, e)
    }

    override fun onFailure(call: Call<T>, e: Throwable?) {
        handleException(ApiException(e))
    }

    override fun onResponse(call: Call<T>, response: Response<T?>?) {
        when {
            response != null && response.isSuccessful -> {
                // T is non-nullable, so a successful call must carry a body.
                continuation.resume(response.body()!!)
            }
            // A 404 gets a fixed message, and its error body is not read.
            response?.code() == LiveModelCallback.CODE_NOT_FOUND -> {
                handleException(ApiException("Not found", LiveModelCallback.CODE_NOT_FOUND))
            }
            else -> {
                // This also covers a null response, for example "Request failed: null null".
                // Otherwise: "Request failed: 500 Internal Server Error".
                handleException(
                    ApiException(
                        "Request failed: ${response?.code()} ${response?.message()}",
                        response?.code(),
                        response?.errorBody()?.string()
                    )
                )
            }
        }
    }
}
