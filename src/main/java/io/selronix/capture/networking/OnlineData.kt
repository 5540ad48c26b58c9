/*
 * Pairs a request's result LiveData with the LiveData that tracks its NetworkState.
 */
package io.selronix.capture.networking

import androidx.lifecycle.MutableLiveData

data class OnlineData<T>(
    val data: MutableLiveData<T>,
    val networkState: MutableLiveData<NetworkState>
)
