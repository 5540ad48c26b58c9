/*
 * Gives list rows the text they show through a single title() call.
 */
package io.selronix.capture.activities.students.filter

interface IHasTitle {
    fun title(): String
}
