package io.selronix.capture.startup.di

import okhttp3.Interceptor

/**
 * Both interceptors start null, and nothing here assigns them.
 */
class LoggerInterceptorProvider {

    private var interceptor: Interceptor? = null
    private var loggingInterceptor: Interceptor? = null

    fun getInterceptor(): Interceptor? {
        return interceptor
    }

    // Does not store the given interceptor.
    fun setInterceptor(interceptor: Interceptor?) {
    }
}
