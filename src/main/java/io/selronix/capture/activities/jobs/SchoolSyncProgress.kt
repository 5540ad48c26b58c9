/*
 * Synced and total counts, each summing schools and subjects.
 */
package io.selronix.capture.activities.jobs

data class SchoolSyncProgress(
    val syncedCount: Int,
    val totalCount: Int
)
