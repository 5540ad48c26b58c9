/*
 * Packs the gallery id, name, sync flag and enter and exit animation ids into a Bundle. The
 * private constructor wraps an existing bundle, and the public one builds a new bundle with these
 * keys.
 */
package io.selronix.capture.activities.students

import android.os.Bundle

class StudentsArgs private constructor(override val data: Bundle) : StudentsArgsHolder {
    constructor(
        galleryId: String,
        galleryName: String,
        syncEnabled: Boolean,
        enterAnim: Int = 0,
        exitAnim: Int = 0
    ) :
        this(
            Bundle().apply {
                putString("GALLERY_ID", galleryId)
                putString("GALLERY_NAME", galleryName)
                putBoolean("GALLERY_SYNC", syncEnabled)
                putInt("ENTER_ANIM", enterAnim)
                putInt("EXIT_ANIM", exitAnim)
            }
        )
}
