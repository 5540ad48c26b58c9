/*
 * Passes a fixed max-jobs message to the given failure callback.
 */
package io.selronix.capture.repo

internal fun reportMaxJobsReached(onFailure: (String) -> Unit) {
    onFailure("Max jobs reached. Try unsyncing another job.")
}
