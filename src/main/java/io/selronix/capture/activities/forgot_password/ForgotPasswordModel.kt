/*
 * Turns a submitted email into a reset call on UserAPI and exposes that call's state as
 * networkState. A null email drops the current call, and null states are skipped, so networkState
 * keeps its last value.
 */
package io.selronix.capture.activities.forgot_password

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.repo.UserAPI
import io.selronix.capture.startup.Session

class ForgotPasswordModel(
    private val repository: UserAPI,
    private val session: Session,
    private val app: Application
) : ViewModel() {

  private val _requestData = MutableLiveData<String?>()

  private val _resetRequest = Transformations.map(_requestData) {
    if (it == null) null
    else repository.resetPassword(it)
  }

  val networkState: LiveData<NetworkState> = MediatorLiveData<NetworkState>()
      .apply {
        addSource(Transformations.switchMap(_resetRequest) { it?.networkState }) {
          if (it == null)
            return@addSource

          value = it
        }
      }

  fun clearRequest() {
    _requestData.value = null
  }

  fun isLoading() = networkState.value == NetworkState.LOADING

  fun sendResetEmail(email: String) {
    // postValue delivers later on the main thread, so isLoading stays false until the loading
    // state arrives.
    _requestData.postValue(email)
  }
}
