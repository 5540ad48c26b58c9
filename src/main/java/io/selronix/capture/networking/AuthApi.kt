/*
 * Retrofit endpoints for account info, password reset and customer authentication, relative to the
 * client's base URL. Each method only returns a Call, so nothing is sent until it is enqueued or
 * executed, as APIRequest does. The password endpoints return ResponseBody, leaving the body
 * unparsed.
 */
package io.selronix.capture.networking

import retrofit2.Call
import io.selronix.capture.startup.AuthResponse
import io.selronix.capture.startup.OldUser
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

interface AuthApi {
	@GET("users/self")
	@Headers("Content-Type: application/json")
	fun getAccountInfo() : Call<OldUser>

	@POST("users/self")
	@Headers("Content-Type: application/json")
	fun updateAccountInfo(@Body accountInfo: AccountInfoUpdate) :  Call<OldUser>

	@POST("studios/forgot-password")
	@Headers("Content-Type: application/json")
	fun resetPassword(@Body resetPasswordRequest: ResetPasswordRequest) : Call<ResponseBody>

	@POST("studios/reset-password")
	@Headers("Content-Type: application/json")
	fun updatePassword(@Body updatePasswordRequest: UpdatePasswordRequest) : Call<ResponseBody>

	@POST("school-photographers/authenticate")
	@Headers("Content-Type: application/json")
	fun authenticateCustomer(@Body request: AuthenticateRequest): Call<AuthResponse>
}
