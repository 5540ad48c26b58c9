/*
 * Pairs a dialog option's display text with an optional action.
 */
package io.selronix.capture

data class DialogOption(val text: String, val action: (() -> Unit)? = null)
