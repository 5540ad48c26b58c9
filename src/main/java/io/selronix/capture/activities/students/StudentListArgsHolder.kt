/*
 * Reads the list type from the gallery arguments bundle, falling back to non-checked-in when it is
 * missing.
 */
package io.selronix.capture.activities.students

import io.selronix.capture.common.GalleryArgsHolder

interface StudentListArgsHolder : GalleryArgsHolder {
    val listType: String
        get() = data.getString(StudentsListArgs.LIST_TYPE) ?: StudentsListArgs.NON_CHECKED_IN
}
