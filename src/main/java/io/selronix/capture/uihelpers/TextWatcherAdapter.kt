/*
 * Builds a TextWatcher whose afterTextChanged forwards the edited text to the given lambda.
 */
package io.selronix.capture.uihelpers

import android.text.Editable
import android.text.TextWatcher

fun afterTextChanged(action: (Editable?) -> Unit): TextWatcher =
    object : TextWatcherAdapter() {
        override fun afterTextChanged(editable: Editable?) =
            action(editable)
    }
