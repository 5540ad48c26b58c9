/*
 * Exception for failed API calls that carries the HTTP status code (0 when unknown) and the raw
 * error body, and turns them into a readable message.
 */
package io.selronix.capture.networking

import com.google.gson.JsonSyntaxException
import io.selronix.capture.PDUtility

class ApiException: Exception {
	val errorData: String?
	val code: Int

	constructor (message: String?,
				 code: Int? = null,
				 errorData: String? = null)
		: super(message)
	{
		this.code = code ?: 0
		this.errorData = errorData
	}

	constructor (message: String?, t: Throwable?) : super(message, t) {
		this.errorData = null
		this.code = 0
	}

	constructor (t: Throwable?) : super(t) {
		this.errorData = null
		this.code = 0
	}

	/**
	 * An explicit message wins, and the throwable-only constructor sets one from a non-null cause.
	 * Otherwise the body is parsed as ErrorResponse JSON and its message used, falling back to the
	 * raw body; e.g. code 500 with an HTML body gives "Request failed (Error Code 500):
	 * <html>...".
	 */
	fun buildMessage(): String {
		if (this.message != null)
			return this.message!!

		val errorDataJson = errorData

		val errorDataObject: ErrorResponse? = if (errorDataJson == null || errorDataJson.isEmpty()) null
											   	else {
			try {
				PDUtility.gsonShared.fromJson(errorDataJson, ErrorResponse::class.java)
			} catch (e: JsonSyntaxException) {
				// catches things like html responses
				print(e.localizedMessage)
				null
			}
		}

		val formattedError = errorDataObject?.message() ?: errorData

		// Prepend the code if we have one
		return if (code != 0) "Request failed (Error Code $code): $formattedError"
                   else "Request failed: $formattedError"
	}
}
