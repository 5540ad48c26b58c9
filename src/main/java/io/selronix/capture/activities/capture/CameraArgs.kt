/*
 * Packs a student id, gallery id, gallery name and sync flag into a Bundle, plus a flag telling
 * the camera screen whether to return to student info.
 */
package io.selronix.capture.activities.capture

import android.os.Bundle

class CameraArgs private constructor(override val data: Bundle) : CameraArgsHolder {

    constructor(id: String, galleryId: String, galleryName: String, galleryHasSync: Boolean, popToInfo: Boolean) : this(
        Bundle().apply {
            putString(StudentInfoArgs.STUDENT_ID, id)
            putString("GALLERY_ID", galleryId)
            putString("GALLERY_NAME", galleryName)
            putBoolean("GALLERY_SYNC", galleryHasSync)
            // Read back by shouldPopToInfo, which treats a missing key as false.
            putBoolean(POP_TO_INFO, popToInfo)
        }
    )

    companion object {
        const val POP_TO_INFO = "POP_TO_INFO"
    }
}
