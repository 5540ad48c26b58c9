/*
 * Wraps a subject list under a "subjects" key for the bulk-create request body.
 */
package io.selronix.capture.networking

import com.google.gson.annotations.SerializedName
import io.selronix.capture.database.Subject

data class CreateSubjectsData(
        @SerializedName("subjects") val subjects: List<Subject>)
