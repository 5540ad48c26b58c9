@file:JvmName("JobsKt")

package io.selronix.capture.database

private const val TABLE_NAME = "schools_table"
/**
 * Default studentsSyncState for a new Job, stored as text in students_sync_state.
 */
const val SYNC_STATE_NONE = "NONE"
const val SYNC_STATE_COMPLETED = "COMPLETED"
