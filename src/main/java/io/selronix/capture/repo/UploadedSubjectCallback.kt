/*
 * Handles a successful upload by deleting the cached online photo. It stores the merged server
 * result with its error and pending-photo state cleared, then notifies the optional listener.
 */
package io.selronix.capture.repo

import io.selronix.capture.letIfNotEmpty
import io.selronix.capture.database.Subject

import kotlinx.coroutines.runBlocking

import java.io.File

internal class UploadedSubjectCallback(
    private val subject: Subject,
    private val repository: JobsRepository,
    private val onSuccess: ((Subject) -> Unit)?
) : (Subject) -> Unit {
    override fun invoke(res: Subject) {
        val localPath = subject.localPhotoPath
        subject.cachedOnlinePhotoPath?.letIfNotEmpty { path ->
            File(path).delete()
        }
        // The stored copy keeps the server's session photo URL and turns an empty local path into
        // null.
        res.merge(subject)
        // Reset the error state and drop the pending upload and cached photo references
        val updateSubject = res.copy(
            syncError = null,
            syncErrorCount = 0,
            localPhotoName = null,
            cachedOnlinePhotoPath = null,
            localPhotoPath = localPath?.ifEmpty { null },
            sessionPhotoUrl = res.sessionPhotoUrl
        )
        // runBlocking on dbThread makes the caller wait for the write, so onSuccess only runs
        // after the subject is stored.
        runBlocking(repository.dbThread) {
            repository._updateStudent(updateSubject)
        }
        onSuccess?.invoke(updateSubject)
    }
}
