/*
 * Exercises JobsRepository against Room as the job list and the subjects screens use it, signed in
 * and fed by the server. Server data is fetched as LiveData and waited on with await, then merged
 * into Room, and the repository's queries and counts are checked against the merged rows. Links
 * between user and job are read straight from the DAO on another thread, because Room refuses the
 * main thread. The order matters within each test: jobs must be merged before subjects, and
 * subjects before any query on them.
 */
package io.selronix.capture.database

import androidx.lifecycle.LiveData
import io.selronix.capture.CaptureRule
import io.selronix.capture.activities.students.Field
import io.selronix.capture.activities.students.filter.FilterTypeItem
import io.selronix.capture.repo.JobsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The Room layer as the job list and the subjects screens use it, through JobsRepository, signed in
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class JobsRepositoryTest {

    @get:Rule
    val app = CaptureRule()

    /**
     * Observes the LiveData forever and polls app.waitUntil until the latest value meets
     * condition, then returns that value; the observer is never removed.
     */
    private fun <T> LiveData<T>.await(what: String, condition: (T) -> Boolean = { true }): T {
        var value: T? = null
        observeForever { value = it }
        app.waitUntil(what) { value?.let(condition) ?: false }
        return value!!
    }

    /**
     * getJobsData fetches the jobs from the server, and this waits for the first value.
     */
    private fun serverJobs(repo: JobsRepository): List<Job> = repo.getJobsData().data.await("jobs from the server")

    /**
     * Returns the sorted job ids linked to user-1.
     */
    private fun links(): List<String> {
        val dao = app.koin<CaptureDB>().userJobRelationshipDao()
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit<List<String>> {
            dao.fetchAllWithUserId("user-1").map { it.jobId }.sorted()
        }.get()
    }

    @Test
    fun mergedJobsReachRoomWithTheUsersLink() {
        app.signIn()
        val repo = app.koin<JobsRepository>()
        val jobs = serverJobs(repo)

        // Merging writes the jobs and links each one to the signed-in user.
        repo.mergeSchools(jobs)
        assertEquals(listOf("job-1", "job-2", "job-3"), repo.getJobs().map { it.id }.sorted())
        assertEquals(listOf("job-1", "job-2", "job-3"), links())
        // the job list shows the user's jobs
        val list = repo.getFilteredSimpleSchools().await("job list") { it.size == 3 }
        assertEquals("Maple Grove Elementary", list.first { it.id == "job-1" }.name)

        // merging the same list again links nothing twice; a job the server no longer lists loses
        // the user's link but keeps its row
        repo.mergeSchools(jobs)
        repo.mergeSchools(jobs.filter { it.id != "job-2" })
        assertEquals(listOf("job-1", "job-3"), links())
        // getJobs lists only linked jobs, while getJob still finds the unlinked job-2 by id.
        assertEquals(listOf("job-1", "job-3"), repo.getJobs().map { it.id }.sorted())
        assertNotNull(repo.getJob("job-2"))
    }

    @Test
    fun subjectQueriesTheScreensUse() {
        app.signIn()
        val repo = app.koin<JobsRepository>()
        repo.mergeSchools(serverJobs(repo))
        // The server's subjects for job-1 are merged into Room.
        repo.mergeWithLocalStudents("job-1", repo.getStudentsData("job-1").data.await("subjects"))

        fun names(filters: List<FilterTypeItem>, name: String?) =
            repo.loadSubjectsQuery("job-1", filters, name).map { it.lastName }
        assertEquals(listOf("Adams", "Brooks", "Chen"), names(emptyList(), null))
        // Filters on the same field combine with OR, so grades 3 and 4 together keep everyone,
        // while a name search is applied on top of the filters.
        assertEquals(listOf("Brooks", "Chen"), names(listOf(FilterTypeItem(Field(Field_Grade), "3")), null))
        assertEquals(listOf("Adams", "Brooks", "Chen"),
            names(listOf(FilterTypeItem(Field(Field_Grade), "3"), FilterTypeItem(Field(Field_Grade), "4")), null))
        assertEquals(listOf("Chen"), names(listOf(FilterTypeItem(Field(Field_Grade), "3")), "ch"))
        // Autocomplete returns each grade once, sorted.
        assertEquals(listOf("3", "4"), repo.loadAutoCompleteForField("job-1", Field_Grade))

        // add-subject checks and the subject screen
        assertEquals("Adams", repo.getStudent("1002", "job-1")?.lastName)
        assertEquals(3, repo.countNumStudentId("job-1"))
        assertEquals(1, repo.countNumWithStudentId("job-1", "1001"))
        assertEquals("Noah", repo.loadStudentById("subj-2", "job-1").await("subject").firstName)

        // counts follow a photo and a removal
        val checkedIn = repo.countCheckedInStudents("job-1")
        assertEquals(0, checkedIn.await("checked in"))
        repo.updateStudent(repo.getStudent("1001", "job-1")!!.copy(localPhotoPath = "/photo.jpeg"))
        checkedIn.await("a subject checked in") { it == 1 }
        // Removing a subject drops the count to 2 and removes it from the list.
        repo.removeStudent(repo.getStudent("1003", "job-1")!!)
        repo.countStudents("job-1").await("two subjects") { it == 2 }
        assertEquals(listOf("Adams", "Chen"), repo.loadStudents("job-1").await("list").map { it.lastName })
    }

    @Test
    fun absenceFromTheServerReachesOnlyEditedSubjectsWithoutAPhoto() {
        app.signIn()
        val repo = app.koin<JobsRepository>()
        repo.mergeSchools(serverJobs(repo))
        val server = repo.getStudentsData("job-1").data.await("subjects")
        repo.mergeWithLocalStudents("job-1", server.map { it.copy() })
        val photo = File(app.app.filesDir, "lily.jpeg").apply { writeText("jpeg") }
        // One subject gets a saved photo and the dirty flag; another gets an edited teacher and
        // the dirty flag.
        repo.updateStudent(repo.getStudent("1001", "job-1")!!.copy(localPhotoPath = photo.path, localPhotoName = photo.name, isDirty = true))
        repo.updateStudent(repo.getStudent("1002", "job-1")!!.copy(teacher = "Mr. Diaz Jr.", isDirty = true))

        // Merging a server list that marks everyone absent leaves the photographed subject
        // present, while the edited subject without a photo takes the absence.
        repo.mergeWithLocalStudents("job-1", server.map { it.copy(absent = true) })
        assertFalse("photographed, so present", repo.getStudent("1001", "job-1")!!.absent)
        assertTrue(repo.getStudent("1002", "job-1")!!.absent)
    }
}
