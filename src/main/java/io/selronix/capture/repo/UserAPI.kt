/*
 * Wraps the authentication and account calls of AuthApi so that each one enqueues its request and
 * immediately returns an OnlineData holding two new MutableLiveData. The LiveModelCallback is
 * given that holder and the Application, so callers observe the returned holder instead of reading
 * a result right away. No state is kept between calls, because each method builds its own holder.
 */
package io.selronix.capture.repo

import android.app.Application

import androidx.lifecycle.MutableLiveData

import io.selronix.capture.networking.AccountInfoUpdate
import io.selronix.capture.networking.AuthApi
import io.selronix.capture.networking.AuthenticateRequest
import io.selronix.capture.networking.LiveModelCallback
import io.selronix.capture.networking.OnlineData
import io.selronix.capture.networking.ResetPasswordRequest
import io.selronix.capture.networking.UpdatePasswordRequest
import io.selronix.capture.startup.AuthResponse
import io.selronix.capture.startup.OldUser

import okhttp3.ResponseBody

class UserAPI(private val api: AuthApi, private val app: Application) {

    fun authenticate(login: String, pass: String): OnlineData<AuthResponse> {
        // A new holder is made for each call, so separate requests never share LiveData. It is
        // returned before the enqueued request finishes.
        val data = OnlineData<AuthResponse>(MutableLiveData(), MutableLiveData())
        api.authenticateCustomer(AuthenticateRequest(login, pass)).enqueue(LiveModelCallback(data, app))
        return data
    }

    fun resetPassword(email: String): OnlineData<ResponseBody> {
        val data = OnlineData<ResponseBody>(MutableLiveData(), MutableLiveData())
        api.resetPassword(ResetPasswordRequest(email)).enqueue(LiveModelCallback(data, app))
        return data
    }

    fun getAccountInfo(): OnlineData<OldUser> {
        val data = OnlineData<OldUser>(MutableLiveData(), MutableLiveData())
        api.getAccountInfo().enqueue(LiveModelCallback(data, app))
        return data
    }

    fun updateAccountInfo(firstname: String?, lastname: String?, phone: String?): OnlineData<OldUser> {
        val data = OnlineData<OldUser>(MutableLiveData(), MutableLiveData())
        // Null names or phone are sent as empty strings. For example, a null phone goes out as ""
        // rather than being left out.
        api.updateAccountInfo(AccountInfoUpdate(firstname.orEmpty(), lastname.orEmpty(), phone.orEmpty()))
            .enqueue(LiveModelCallback(data, app))
        return data
    }

    fun updatePassword(password: String, token: String): OnlineData<ResponseBody> {
        val data = OnlineData<ResponseBody>(MutableLiveData(), MutableLiveData())
        api.updatePassword(UpdatePasswordRequest(password, token)).enqueue(LiveModelCallback(data, app))
        return data
    }
}
