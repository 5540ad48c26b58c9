/*
 * Names the four job sort orders: date or name, ascending or descending.
 */
package io.selronix.capture.activities.jobs

enum class JobSort {
    DATEASC, DATEDESC, NAMEASC, NAMEDESC
}
