/*
 * Retrofit interface for jobs and their subjects. Each method returns an unstarted Call, which
 * callers run through apiCall or callData. Subjects are listed, created singly or in bulk, and
 * updated with PUT requests.
 */
package io.selronix.capture.networking

import io.selronix.capture.database.Job
import io.selronix.capture.database.Subject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface JobsApi {
    /**
     * The very large per_page asks for every entry in a single page, as the subject listing does.
     */
    @GET("jobs?per_page=999999&filter=access_per_subject")
    fun getSchools(): Call<List<Job>>

    @GET("jobs/{job_id}")
    fun getJobById(@Path("job_id") jobId: String): Call<Job>

    @GET("jobs/{job_id}/subjects?per_page=999999")
    fun getStudents(@Path("job_id") jobId: String): Call<List<Subject>>

    @POST("jobs/{job_id}/subjects/bulk-create")
    fun createStudents(@Path("job_id") jobId: String, @Body data: CreateSubjectsData): Call<List<Subject>>

    @POST("jobs/{job_id}/subjects")
    fun createStudent(@Path("job_id") jobId: String, @Body subject: Subject): Call<Subject>

    /**
     * Shares its endpoint with updateSubject; only the body type differs.
     */
    @PUT("jobs/{job_id}/subjects/{subject_id}")
    fun updateSubjectPhoto(@Path("job_id") jobId: String, @Path("subject_id") subjectId: String, @Body data: UpdateStudentData): Call<Subject>

    @PUT("jobs/{job_id}/subjects/{subject_id}")
    fun updateSubject(@Path("job_id") jobId: String, @Path("subject_id") subjectId: String, @Body subject: Subject): Call<Subject>

    /**
     * Addresses the subject without a job id and sends a default body when none is passed.
     */
    @PUT("subjects/{subject_id}")
    fun removePhotoForStudent(@Path("subject_id") subjectId: String, @Body data: RemoveStudentPhotoData = RemoveStudentPhotoData()): Call<Subject>
}
