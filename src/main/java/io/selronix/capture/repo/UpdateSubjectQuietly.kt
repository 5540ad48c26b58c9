/*
 * Writes a subject through _updateStudent and logs any exception silently instead of throwing it.
 */
package io.selronix.capture.repo

import io.selronix.capture.common.logExceptionSilent
import io.selronix.capture.database.Subject

internal fun JobsRepository.updateSubjectQuietly(subject: Subject) {
    try {
        _updateStudent(subject)
    } catch (e: Exception) {
        logExceptionSilent(e)
    }
}
