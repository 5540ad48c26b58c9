package io.selronix.capture.networking

import android.util.Log
import hb.b_2
import hb.d_2
import hb.t_2

interface IAPIRequest {
	var canceled: Boolean
	var complete: Boolean
}

class APIRequest<T>(
	val request: b_2<T>,
	var onSuccess: ((T) -> Unit)? = null,
	var onError: ((NetworkState) -> Unit)? = null
) : IAPIRequest, d_2<T>
{
	/**
	 * Set by the owner, this stops callbacks from running. Errors are still logged.
	 */
	override var canceled: Boolean = false
	override var complete: Boolean = false

	init {
		request.s(this)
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

		// A missing HTTP code is reported as 0.
		val state = NetworkState.error(errorMessage, code ?: 0, errorBody)

		onError?.invoke(state)
	}

	override fun onResponse(call: b_2<T>?, response: t_2<T>?) {
		// Marked complete before any callback runs, on both the success and failure paths.
		complete = true

		val body = response?.a()

		// A successful status with a null body is treated as an error.
		if (response != null && response.e() && body != null) {
			onSuccess(body)
		} else {
			val code = response?.b()
			val errorBody = response?.d()?.t0()

			val e = ApiException(null, code, errorBody)

			handleException(e, code = code, errorBody = errorBody)
		}
	}

	override fun onFailure(call: b_2<T>?, t: Throwable?) {
		complete = true

		val e = ApiException(t)

		handleException(e)
	}
}
