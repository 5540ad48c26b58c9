/*
 * Adds a pop-to-info flag to the shared argument holders; it reads false when the bundle lacks the
 * key.
 */
package io.selronix.capture.activities.capture

import io.selronix.capture.common.ArgsHolder
import io.selronix.capture.common.GalleryArgsHolder

interface CameraArgsHolder : ArgsHolder, GalleryArgsHolder, StudentHolder {

    val shouldPopToInfo: Boolean
        get() = with(data) { getBoolean(CameraArgs.POP_TO_INFO, false) }
}
