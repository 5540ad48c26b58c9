package io.selronix.capture.startup.di

import ba.Interceptor

/**
 * Visible only in this file. Both interceptors start null, and nothing here assigns them.
 */
private class LoggerInterceptorProvider {

    private var interceptor: Interceptor? = null
    private var loggingInterceptor: Interceptor? = null

    fun getInterceptor(): Interceptor? {
        return interceptor
    }

    // Does not store the given interceptor.
    fun setInterceptor(interceptor: Interceptor?) {
    }
}
