/*
 * Inserts a copy of the subject through the repository, and logs and swallows any exception so it
 * never reaches the caller.
 */
package io.selronix.capture.repo

import io.selronix.capture.common.logExceptionSilent
import io.selronix.capture.database.Subject

suspend fun JobsRepository.insertSubject(subject: Subject) {
    try {
        _insertStudent(subject.copy())
    } catch (e: Exception) {
        logExceptionSilent(e)
    }
}
