/*
 * Sends each subject's update to the server one at a time, stores the server copy locally on
 * success, and counts errors for that subject otherwise.
 */
package io.selronix.capture.repo

import android.util.Log

import io.selronix.capture.database.Subject
import io.selronix.capture.networking.ApiException

internal suspend fun JobsRepository.updateStudentsIndividually(subjects: List<Subject>) {
    for (subject in subjects) {
        // Subjects without a job id are skipped.
        val jobId = subject.jobId ?: continue
        try {
            val subjectFromServer = updateStudent(jobId, subject)
            subjectFromServer.merge(subject)
            // Clear the error state and pending flag once the server accepted the update
            _updateStudent(subjectFromServer.copy(syncError = null, syncErrorCount = 0, isDirty = false))
        } catch (apiError: ApiException) {
            Log.d("repo", "Failed to update student ${subject.id}: Api error ${apiError.code} ${apiError.errorData}")
            // A 401 stops the loop only when no current user exists, and otherwise leaves that
            // subject untouched. Code 0 always stops the loop. Any other code records the error
            // and moves on to the next subject.
            when (apiError.code) {
                401 -> if (null == userRepo.currentUser()) return
                0 -> return
                else -> countError(subject, apiError.errorData)
            }
        } catch (e: Exception) {
            countError(subject, e.localizedMessage)
        }
    }
}
