/*
 * One job row for display, built from a stored school record by the view model.
 */
package io.selronix.capture.activities.jobs

import java.util.Date

data class SchoolItem(
    val id: String,
    val name: String,
    val syncCompleted: Boolean,
    val checkedIn: Int,
    val totalSubjects: Int,
    val date: Date,
    val syncEnabled: Boolean,
    val jobStatus: String,
)
