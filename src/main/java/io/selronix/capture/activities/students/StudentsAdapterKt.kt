package io.selronix.capture.activities.students

/**
 * Action codes passed to onItemAction. The sync-error icon sends ACTION_SYNC_ERROR.
 */
const val ACTION_SYNC_ERROR = 1
const val ACTION_DELETE = 2
