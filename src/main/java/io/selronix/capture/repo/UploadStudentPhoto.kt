/*
 * Builds the Retrofit call that sends a student's photo change to the API. A local file goes out
 * as a base64 data URI, and an empty attachment becomes a remove-photo request. The call is
 * returned without being executed.
 */
package io.selronix.capture.repo

import android.util.Base64

import io.selronix.capture.activities.students.uploadName
import io.selronix.capture.database.Subject
import io.selronix.capture.networking.UpdateStudentData

import retrofit2.Call

import java.io.FileInputStream

internal class UploadStudentPhoto(
    private val student: Subject,
    private val jobId: String,
    private val repository: JobsRepository
) : () -> Call<Subject> {

    override fun invoke(): Call<Subject> {
        val uploadName = student.uploadName(jobId) + ".jpeg"
        val localPhotoName = student.localPhotoName
        val localPhotoPath = student.localPhotoPath
        // There are three cases. A name and a non-empty path give a real attachment. A name with
        // an empty path gives an all-empty attachment. A missing name or path gives null.
        val photoData =
            if (null != localPhotoName && null != localPhotoPath && localPhotoPath.isNotEmpty()) {
                val photoStream =
                    FileInputStream(localPhotoPath)
                // NO_WRAP keeps the base64 text on one line, after the data-URI prefix.
                val base64Image = "data:image/jpeg;base64," +
                        Base64.encodeToString(
                            photoStream.readBytes(), Base64.NO_WRAP
                        )
                photoStream.close()
                UpdateStudentData.SessionPhotoAttachment(
                    content = base64Image,
                    contentType = "image/jpeg",
                    filename = uploadName
                )
            } else if (localPhotoName != null && localPhotoPath != null) {
                UpdateStudentData.SessionPhotoAttachment(content = "", contentType = "", filename = "")
            } else {
                null
            }
        // An empty attachment means the photo was removed locally
        return if (photoData?.content?.isEmpty() == true) {
            repository.api.removePhotoForStudent(student.id)
        } else {
            // A null photoData also reaches this branch and is sent wrapped in UpdateStudentData.
            repository.api.updateSubjectPhoto(
                jobId = jobId,
                subjectId = student.id,
                data = UpdateStudentData(photoData)
            )
        }
    }
}
