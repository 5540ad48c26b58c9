/*
 * Invokes the success callback directly, with no arguments or extra work.
 */
package io.selronix.capture.repo

internal fun reportSyncSucceeded(onSuccess: () -> Unit) {
    onSuccess()
}
