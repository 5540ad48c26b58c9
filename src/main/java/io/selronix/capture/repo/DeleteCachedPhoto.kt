/*
 * Deletes the file at a given path, ignoring whether deletion succeeded.
 */
package io.selronix.capture.repo

import java.io.File

internal object DeleteCachedPhoto : (String) -> Unit {
    override fun invoke(cachedPath: String) {
        File(cachedPath).delete()
    }
}
