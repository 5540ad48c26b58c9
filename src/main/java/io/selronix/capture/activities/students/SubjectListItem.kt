/*
 * Pairs a Subject with a mutable flag for whether it is selected.
 */
package io.selronix.capture.activities.students

import io.selronix.capture.database.Subject

class SubjectListItem(val subject: Subject, var isSelected: Boolean)
