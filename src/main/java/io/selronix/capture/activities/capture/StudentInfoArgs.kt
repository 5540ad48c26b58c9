/*
 * Builds the student-info screen's arguments by putting the student id, gallery id, gallery name
 * and sync flag into one Bundle.
 */
package io.selronix.capture.activities.capture

import android.os.Bundle

class StudentInfoArgs private constructor(override val data: Bundle) : StudentInfoArgsHolder {

    constructor(id: String, galleryId: String, galleryName: String, galleryHasSync: Boolean) : this(
        Bundle().apply {
            putString(STUDENT_ID, id)
            putString("GALLERY_ID", galleryId)
            putString("GALLERY_NAME", galleryName)
            putBoolean("GALLERY_SYNC", galleryHasSync)
        }
    )

    companion object {
        // CameraArgs and StudentHolder use this same key, so renaming it affects all three.
        const val STUDENT_ID = "STUDENT_ID"
    }
}
