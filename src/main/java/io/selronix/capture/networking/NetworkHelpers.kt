/*
 * Two ways to run a Retrofit call from an Application. apiCall suspends until the body arrives or
 * an ApiException is thrown. callData returns LiveData at once, which fills in later.
 */
package io.selronix.capture.networking

import android.app.Application
import androidx.lifecycle.MutableLiveData
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call

suspend fun <T : Any> Application.apiCall(call: () -> Call<T>): T =
    suspendCoroutine { continuation ->
        call().enqueue(ContinuationCallback(continuation, this))
    }

fun <T : Any> Application.callData(call: () -> Call<T>): OnlineData<T> {
    val data = OnlineData(
        data = MutableLiveData<T>(),
        networkState = MutableLiveData<NetworkState>()
    )
    call().enqueue(LiveModelCallback<T>(data, this))
    return data
}

fun <T : Any> Application.callFailedData(call: () -> Call<T>): OnlineData<T> {
    val data = OnlineData(
        data = MutableLiveData<T>(),
        networkState = MutableLiveData<NetworkState>()
    )
    // The call lambda is never run; the result is already failed with code 418.
    data.networkState.value = NetworkState.error("Own error", LiveModelCallback.CODE_UNKNOWN, "Own error")
    return data
}
