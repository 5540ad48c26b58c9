/*
 * Base ViewModel that gives subclasses a main-thread coroutine scope bound to one Job, plus a
 * helper that runs a block on the IO dispatcher and returns its result.
 */
package io.selronix.capture.common

import android.app.Application
import android.util.Log

import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger

open class BaseViewModel(val app: Application) : ViewModel(), AnkoLogger {
  override val loggerTag = "PDCapture"
  protected val viewModelJob = Job()
  val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

  protected suspend fun <T> dbAsync(block: suspend CoroutineScope.() -> T) =
    withContext(Dispatchers.IO, block)

  @CallSuper
  override fun onCleared() {
    super.onCleared()
    // Logs the clearing only when INFO logging is enabled for the PDCapture tag.
    if (Log.isLoggable(loggerTag, Log.INFO)) {
      Log.i(loggerTag, "@@@ ${this::class.simpleName} cleared")
    }
  }
}
