/*
 * Retrofit callback that publishes a request's outcome into an OnlineData pair of LiveData. The
 * state becomes loading as soon as the callback is built. It then receives either the body with a
 * loaded state, or a failed state built from an ApiException.
 */
package io.selronix.capture.networking

import android.app.Application
import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveModelCallback<T : Any>(
    private val data: OnlineData<T>,
    private val app: Application
) : Callback<T> {

    companion object {
        /**
         * 418 is the code that callFailedData uses for failures made locally.
         */
        const val CODE_UNKNOWN = 418
        const val CODE_BAD_REQUEST = 400
        const val CODE_NOT_FOUND = 404
        const val UNPROCESSABLE_ENTITY = 422
    }

    init {
        data.networkState.value = NetworkState.LOADING
    }

    private fun handleException(e: ApiException) {
        data.networkState.value = NetworkState.error(e.buildMessage(), e.code, e.errorData)
        Log.e("PDCapture", e.message, e)
    }

    override fun onFailure(call: Call<T>?, e: Throwable?) {
        handleException(ApiException(e))
    }

    override fun onResponse(call: Call<T>?, response: Response<T?>?) {
        when {
            // Data is set before the state turns LOADED, so an observer reacting to LOADED already
            // finds the body.
            response != null && response.isSuccessful -> {
                data.data.value = response.body()
                data.networkState.value = NetworkState.LOADED
            }
            response?.code() == CODE_NOT_FOUND -> {
                handleException(ApiException("Not found", CODE_NOT_FOUND))
            }
            else -> {
                // The error body is read here as a string and kept as errorData; a 404 skips this
                // branch and carries no body.
                handleException(
                    ApiException(
                        null,
                        response?.code(),
                        response?.errorBody()?.string()
                    )
                )
            }
        }
    }
}
