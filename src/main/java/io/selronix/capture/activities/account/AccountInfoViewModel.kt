/*
 * Turns refresh and update requests into repository calls and exposes one merged stream of their
 * results. Setting _refresh or _update makes the mapped LiveData call the repository, and a
 * mediator forwards whichever request emitted last. networkState and user then switch to the
 * LiveData inside that latest result, so observers follow either a reload or a save without
 * knowing which one ran.
 */
package io.selronix.capture.activities.account

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.selronix.capture.common.BaseViewModel
import io.selronix.capture.networking.AccountInfoUpdate
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.networking.OnlineData
import io.selronix.capture.networking.Status
import io.selronix.capture.repo.UserAPI
import io.selronix.capture.startup.OldUser

class AccountInfoViewModel ( private val repo: UserAPI, app: Application ) :
    BaseViewModel(app) {

    /**
     * Only the emission matters, not the stored value; setting true again still triggers another
     * getAccountInfo call.
     */
    private val _refresh = MutableLiveData<Boolean>()
    private val _update = MutableLiveData<AccountInfoUpdate>()
    private val _userRequest: LiveData<OnlineData<OldUser>> = Transformations.map(_refresh) {
        repo.getAccountInfo()
    }
    private val _updateRequest: LiveData<OnlineData<OldUser>> = Transformations.map(_update) {
        repo.updateAccountInfo(
            it.firstName,
            it.lastName,
            it.email
        )
    }
    /**
     * Both sources write the same value, so a later refresh replaces an earlier update result and
     * the reverse.
     */
    private val _dataLoad : LiveData<OnlineData<OldUser>> = MediatorLiveData<OnlineData<OldUser>>().apply {
        addSource(_userRequest) {
            value = it
        }
        addSource(_updateRequest) {
            value = it
        }
    }

    val networkState: LiveData<NetworkState> = Transformations.switchMap(_dataLoad) { it.networkState }
    val user: LiveData<OldUser> = Transformations.switchMap(_dataLoad) { it.data }

    /**
     * Reads the current value only, and returns false before any request has reported a state.
     */
    val isRefreshing: Boolean get() {
        return networkState.value?.status == Status.RUNNING
    }

    fun refresh(){
        _refresh.value = true
    }
    fun update (
        firstName: String,
        lastName: String,
        email: String
    ){
        // The server update is queued before Intercom is told; the name is joined with a space, so
        // "Ann" and "Lee" give "Ann Lee".
        _update.value = AccountInfoUpdate(firstName, lastName, email)
        val attr: UserAttributes = UserAttributes.Builder()
            .withName("$firstName $lastName")
            .withEmail(email)
            .build()
        Intercom.client().updateUser(attr)


    }

}
