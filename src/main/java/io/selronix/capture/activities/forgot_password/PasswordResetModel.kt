/*
 * Holds the password update request for the reset screen. updatePassword posts the repository's
 * OnlineData into _updatePasswordRequest, and switchMap makes networkState follow that request's
 * own state, so each new request replaces the one being watched. isLoading reads the latest state
 * that was relayed.
 */
package io.selronix.capture.activities.forgot_password

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.networking.OnlineData
import io.selronix.capture.repo.UserAPI
import io.selronix.capture.startup.Session
import okhttp3.ResponseBody

class PasswordResetModel(
    private val repository: UserAPI,
    private val session: Session,
    private val app: Application
) : ViewModel() {

    private val _updatedPassword = MutableLiveData<String?>()

    private val _updatePasswordRequest = MutableLiveData<OnlineData<ResponseBody>>()

    val networkState: LiveData<NetworkState> = MediatorLiveData<NetworkState>().apply {
        // Null states are skipped, so clearing the request leaves the last relayed state in place.
        addSource(Transformations.switchMap(_updatePasswordRequest) { it?.networkState }) { value ->
            value?.let { networkState ->
                setValue(networkState)
            }
        }

    }

    fun isLoading(): Boolean {
        return networkState.value == NetworkState.LOADING
    }

    fun clearRequest() {
        _updatePasswordRequest.value = null
    }

    fun updatePassword(password: String, token: String) {
        // postValue hands the request over on the main thread later, so networkState does not
        // change before this call returns.
        _updatePasswordRequest.postValue(repository.updatePassword(password, token))
    }

}
