package io.selronix.capture.activities.students

/**
 * x subjects checked in out of y in the job.
 */
data class CheckedInProgress(val x: Int, val y: Int)
