package io.selronix.capture.networking

import hb.b_2
import io.selronix.capture.startup.AuthResponse
import io.selronix.capture.startup.OldUser
import jb.a_2
import jb.f_2
import jb.k_2
import jb.o_2
import n9.f0_2

interface AuthApi {
	/**
	 * Both account calls use users/self and return an OldUser.
	 */
	@f_2("users/self")
	@k_2("Content-Type: application/json")
	fun getAccountInfo() : b_2<OldUser>

	@o_2("users/self")
	@k_2("Content-Type: application/json")
	fun updateAccountInfo(@a_2 accountInfo: AccountInfoUpdate) :  b_2<OldUser>

	/**
	 * Password calls go under studios/, and sign-in goes under school-photographers/.
	 */
	@o_2("studios/forgot-password")
	@k_2("Content-Type: application/json")
	fun resetPassword(@a_2 resetPasswordRequest: ResetPasswordRequest) : b_2<f0_2>

	@o_2("studios/reset-password")
	@k_2("Content-Type: application/json")
	fun updatePassword(@a_2 updatePasswordRequest: UpdatePasswordRequest) : b_2<f0_2>

	@o_2("school-photographers/authenticate")
	@k_2("Content-Type: application/json")
	fun authenticateCustomer(@a_2 request: AuthenticateRequest): b_2<AuthResponse>
}
