/*
 * Gson body for updating a student's session photo attachment, which may be null.
 */
package io.selronix.capture.networking

import com.google.gson.annotations.SerializedName

data class UpdateStudentData(
        @SerializedName("session_photo_attachment")
        val sessionPhotoAttachment: SessionPhotoAttachment?
)
{
        /**
         * Each attachment needs content, its content type and a filename, none nullable.
         */
        data class SessionPhotoAttachment(
                @SerializedName("content")
                val content: String,
                @SerializedName("content_type")
                val contentType: String,
                @SerializedName("filename")
                val filename: String
        )
}
