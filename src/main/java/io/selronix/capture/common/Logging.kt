/*
 * Logs to logcat under one tag and reports to Sentry without interrupting the caller; logNull
 * reports a null inline while the value flows on.
 */
package io.selronix.capture.common

import android.util.Log
import io.sentry.Sentry
import io.sentry.SentryLevel

private const val TAG = "PDCapture"

/**
 * Logs a caught exception and reports it to Sentry without rethrowing it.
 */
fun logExceptionSilent(e: Throwable, message: String? = null) {
  Log.e(TAG, message ?: e.message, e)
  if (message != null) {
    // The breadcrumb is recorded before the capture, so it travels with this exception's event.
    Sentry.addBreadcrumb(message)
  }
  Sentry.captureException(e)
}

/**
 * Logs an error that has no exception and reports it to Sentry.
 */
fun logErrorSilent(message: String) {
  Log.e(TAG, message)
  Sentry.captureMessage(message, SentryLevel.ERROR)
}

/**
 * Both forms would otherwise compile to a static logErrorSilent(String); the same clash is avoided
 * for logNull below.
 */
@JvmName("logErrorSilentOf")
fun String.logErrorSilent() = logErrorSilent(this)

/**
 * Passes the value through; a null one is logged and reported under its name.
 */
fun <T> logNull(value: T?, name: String): T? {
  if (value == null) {
    logErrorSilent("$name is null")
  }
  return value
}

@JvmName("logNullOf")
fun <T> T?.logNull(name: String): T? = logNull(this, name)
