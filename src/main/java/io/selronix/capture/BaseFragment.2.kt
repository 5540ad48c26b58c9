package io.selronix.capture

import android.content.Context
import androidx.fragment.app.Fragment

// Resolves the listener from the host context first, then from the parent fragment.
inline fun <reified T> Fragment.getListener(context: Context): T {
    // Fails fast with a RuntimeException when neither the host context nor the parent fragment
    // implements T.
    val listener: T = when {
        context is T -> context
        parentFragment is T -> parentFragment as T
        else -> throw RuntimeException("${context.toString()} must implement ${T::class.simpleName}")
    }
    return listener
}

/**
 * Does nothing when the fragment has no activity or no view currently holds focus.
 */
fun Fragment.hideKeyboard() {
    activity?.run {
        currentFocus?.let {
            hideKeyboard(it)
        }
    }
}
