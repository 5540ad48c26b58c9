/*
 * Receives search text changes; the default body ignores them.
 */
package io.selronix.capture.activities.jobs

interface OnSearchUpdate {
    fun onSearchUpdate(text: String) { }
}
