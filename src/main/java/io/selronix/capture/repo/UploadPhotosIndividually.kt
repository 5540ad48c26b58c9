package io.selronix.capture.repo

import android.util.Log
import io.selronix.capture.database.Subject
import io.selronix.capture.letIfNotEmpty
import io.selronix.capture.networking.ApiException

/**
 * Upload photos individually (one at a time)
 * @param list - subjects whose photos are uploaded
 */
suspend fun JobsRepository.uploadPhotosIndividually(list: List<Subject>) {
    // Subjects upload one at a time, so one failure does not stop the rest.
    for (student in list) {
        // Subjects without a job id cannot be uploaded and are skipped.
        val jobId = student.jobId ?: continue
        try {
            val result = uploadPhotoForStudent(jobId, student)
            val localPhotoPath = student.localPhotoPath
            val onlinePhotoPath = student.cachedOnlinePhotoPath
            // Once the upload succeeds, the cached online photo file is deleted.
            onlinePhotoPath?.letIfNotEmpty(DeleteLocalFile)

            result.merge(student)
            // An empty local path is stored as null; the photo is no longer pending and its error
            // state is cleared.
            result.copy(
                localPhotoPath = localPhotoPath.takeUnless { it.isNullOrEmpty() },
                localPhotoName = null,
                cachedOnlinePhotoPath = null,
                syncError = null,
                syncErrorCount = 0,
                sessionPhotoUrl = result.sessionPhotoUrl
            ).run {
                // A successful upload marks an absent subject present and dirty.
                if (absent) {
                    absent = false
                    isDirty = true
                }
                _updateStudent(this)
            }
        } catch (e: ApiException) {
            Log.d("", "Failed to upload photo for ${student.id}: Api error ${e.code} ${e.errorData}")
            // An API error without a code stops the remaining uploads
            if (e.code != 0) countError(student, e.errorData) else return
        } catch (e: Exception) {
            // Other failures are counted and the loop continues.
            countError(student, e.localizedMessage)
        }
    }
}
