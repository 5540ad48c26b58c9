/*
 * Validates email with Android's Patterns.EMAIL_ADDRESS; null counts as invalid.
 */
package io.selronix.capture.uihelpers

import android.util.Patterns

object TextUtil {
    fun emailIsValid(email: String?): Boolean =
        email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
