/*
 * Deletes the file at a given path and ignores whether the deletion succeeded.
 */
package io.selronix.capture.repo

import java.io.File

internal object DeleteLocalFile : (String) -> Unit {
    operator override fun invoke(it: String) {
        File(it).delete()
    }
}
