/*
 * Turns submitted credentials into an authentication request and exposes its outcome as two
 * LiveData streams. authenticate posts Credentials; a map calls repository.authenticate for each
 * value, and switchMaps expose that request's data and network state. The login stream converts
 * the response to a PDUser and logs the session in when one is produced. Because these are
 * LiveData transformations, a request runs only while login or networkState has an active
 * observer.
 */
package io.selronix.capture.activities.login

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.selronix.capture.database.PDUser
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.networking.OnlineData
import io.selronix.capture.repo.UserAPI
import io.selronix.capture.startup.AuthResponse
import io.selronix.capture.startup.Session

class SignInViewModel (
    private val repository: UserAPI,
    private val session: Session,
    private val app: Application
) : ViewModel() {

    private val _requestData = MutableLiveData<Credentials>()
    /**
     * Every new Credentials value starts a fresh repository call. The null posted by clearRequest
     * maps to null.
     */
    private val _loginRequest: LiveData<OnlineData<AuthResponse>> = Transformations.map(_requestData) {
        it?.let {
            repository.authenticate(it.email, it.password)
        }
    }

    /**
     * When a new request arrives, switchMap drops the previous request's data source, so stale
     * responses no longer reach login.
     */
    private val _loginData: LiveData<AuthResponse> = Transformations.switchMap(_loginRequest) {
        it?.data
    }

    val login: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(_loginData) {
            val pdUser = PDUser.fromAuthResponse(it)
            // A response that yields no user reports false without touching the session.
            if (pdUser == null) {
                value = false
            } else {
                session.loginWithUser(pdUser)
                postValue(true)
            }
        }
    }

    val networkState: LiveData<NetworkState> = MediatorLiveData<NetworkState>().apply {
        // Null states are not forwarded, so after clearRequest the last reported state stays as
        // the value.
        addSource(Transformations.switchMap(_loginRequest) { it?.networkState }) {
            it?.let {
                value = it
            }
        }
    }

    fun authenticate(email: String, password: String) {
        // Posting allows calls from any thread; the request begins when the value is dispatched on
        // the main thread.
        _requestData.postValue(Credentials(email, password))
    }

    fun clearRequest() {
        // This uses setValue, so it must be called on the main thread.
        _requestData.value = null
    }

    fun isLoading(): Boolean {
        return networkState.value == NetworkState.LOADING
    }
}
