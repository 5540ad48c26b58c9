package io.selronix.capture.activities.account

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.f0_2
import androidx.lifecycle.v_2
import androidx.lifecycle.x_2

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

    private val _refresh = x_2<Boolean>()
    private val _update = x_2<AccountInfoUpdate>()
    /**
     * Each value pushed to _refresh starts a fresh account fetch.
     */
    private val _userRequest: LiveData<OnlineData<OldUser>> = f0_2.a(_refresh) {
        repo.getAccountInfo()
    }
    private val _updateRequest: LiveData<OnlineData<OldUser>> = f0_2.a(_update) {
        repo.updateAccountInfo(
            firstName = it.firstName,
            lastName = it.lastName,
            email = it.email
        )
    }
    private val _dataLoad : LiveData<OnlineData<OldUser>> = v_2<OnlineData<OldUser>>().apply {
        // Both the fetch and the update results are passed into _dataLoad, which backs both user
        // and networkState.
        o(_userRequest) {
            n(it)
        }
        o(_updateRequest) {
            n(it)
        }
    }

    val networkState: LiveData<NetworkState> = f0_2.b(_dataLoad) { it.networkState }
    val user: LiveData<OldUser> = f0_2.b(_dataLoad) { it.data }

    /**
     * Reads the latest state on demand; if there is no state yet, this is false.
     */
    val isRefreshing: Boolean get() {
        val running = networkState.e()?.status == Status.RUNNING
        return running
    }

    fun refresh(){
        _refresh.n(true)
    }
    fun update (
        firstName: String,
        lastName: String,
        email: String
    ){
        _update.n(AccountInfoUpdate(firstName, lastName, email))
        // The name is first and last joined by one space, so "Ann" and "" give "Ann ".
        val attr: UserAttributes = UserAttributes.Builder()
            .withName("$firstName $lastName")
            .withEmail(email)
            .build()
        Intercom.client().updateUser(attr)


    }

}
