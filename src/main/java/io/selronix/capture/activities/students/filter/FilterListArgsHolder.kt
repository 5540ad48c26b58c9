/*
 * Reads the filter arguments from data; fieldKey throws when FIELD_KEY is missing, and
 * selectedValue may be null.
 */
package io.selronix.capture.activities.students.filter

import io.selronix.capture.common.GalleryArgsHolder

interface FilterListArgsHolder :
    GalleryArgsHolder {

    val fieldKey: String get() = data.getString("FIELD_KEY")!!
    val selectedValue: String? get() = data.getString("SELECTED_VALUE")

}
