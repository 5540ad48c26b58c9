/*
 * Builds the bundle for one student list: its type under LIST_TYPE, plus the gallery id, name and
 * sync flag. StudentListArgsHolder reads the type back and falls back to NON_CHECKED_IN.
 */
package io.selronix.capture.activities.students

import android.os.Bundle

class StudentsListArgs private constructor(override val data: Bundle) : StudentListArgsHolder {
    constructor(type: String, galleryId: String, galleryName: String, syncEnabled: Boolean) :
            this(
                Bundle().apply {
                    putString(LIST_TYPE, type)
                    putString("GALLERY_ID", galleryId)
                    putString("GALLERY_NAME", galleryName)
                    putBoolean("GALLERY_SYNC", syncEnabled)
                }
            )

    companion object {
        const val NON_CHECKED_IN = "NON_CHECKED_IN"
        const val CHECKED_IN = "CHECKED_IN"
        const val LIST_TYPE = "LIST_TYPE"
    }

}
