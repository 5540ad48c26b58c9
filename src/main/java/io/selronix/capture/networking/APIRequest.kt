/*
 * Wraps a Retrofit call so that building an APIRequest starts it at once through enqueue, with
 * this object as the callback. Responses with a successful status and a non-null body go to
 * onSuccess. Every other outcome, including transport failures, becomes an ApiException, is
 * logged, and reaches onError as a NetworkState error. Setting canceled suppresses both callbacks
 * but not the log, and complete turns true once either Retrofit callback runs.
 */
package io.selronix.capture.networking

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class APIRequest<T>(
	val request: Call<T>,
	var onSuccess: ((T) -> Unit)? = null,
	var onError: ((NetworkState) -> Unit)? = null
) : IAPIRequest, Callback<T>
{
	override var canceled: Boolean = false
	override var complete: Boolean = false

	init {
		request.enqueue(this)
	}

	fun onSuccess(result: T) {
		if (canceled)
			return

		onSuccess?.invoke(result)
	}

	fun handleException(e: ApiException,
						code: Int? = null,
						 errorBody: String? = null)
	{
		val errorMessage = e.buildMessage()

		Log.e("PDCapture", errorMessage, e)

		if (canceled)
			return

		// A missing HTTP code, as for transport failures, is reported as 0.
		val state = NetworkState.error(errorMessage, code ?: 0, errorBody)

		onError?.invoke(state)
	}

	override fun onResponse(call: Call<T>?, response: Response<T>?) {
		complete = true

		val body = response?.body()

		if (response != null && response.isSuccessful && body != null) {
			onSuccess(body)
		} else {
			val code = response?.code()
			val errorBody = response?.errorBody()?.string()

			val e = ApiException(null, code, errorBody)

			handleException(e, code = code, errorBody = errorBody)
		}
	}

	override fun onFailure(call: Call<T>?, t: Throwable?) {
		complete = true

		val e = ApiException(t)

		handleException(e)
	}
}
