/*
 * Pairs a field with its mutable current filter value, or null.
 */
package io.selronix.capture.activities.students.filter

import io.selronix.capture.activities.students.Field

data class FilterTypeItem(val field: Field, var current: String? = null)
