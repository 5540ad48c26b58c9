/*
 * Describes a request's status. Success, running and canceled are shared instances, and failures
 * carry a message, an HTTP code and extra error text.
 */
package io.selronix.capture.networking

data class NetworkState(
    val status: Status,
    val msg: String? = null,
    val code: Int = 0,
    val errorMsg: String? = null
) {
    companion object {
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)
        val CANCELED = NetworkState(Status.CANCELED)
        fun error(msg: String?, code: Int = 0, errorMsg: String? = null) =
            NetworkState(Status.FAILED, msg, code, errorMsg)
    }
}
