/*
 * Runs the app's background sync end to end: real WorkManager jobs against the local API server,
 * with tests polling unique work and the server's or database's state. syncPass asks for one more
 * periodic pass and waits until its condition holds and no pass is running. Failures queued with
 * failNext hit the next calls in order.
 */
package io.selronix.capture.sync

import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.selronix.capture.CaptureRule
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.database.SYNC_STATE_COMPLETED
import io.selronix.capture.database.Subject
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.startup.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Background sync from the app's start, signed in: the periodic SyncStudentWorker and the
 * SyncSchoolsWorker run through the app's own WorkManager against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    @get:Rule
    val app = CaptureRule()

    private val repo get() = app.koin<JobsRepository>()

    /**
     * Runs block on a fresh thread and waits for it, for Room and suspend calls the main thread
     * may not make.
     */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { block() }).get()

    private fun periodicSync(): List<WorkInfo> =
        WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("PD_CAPTURE_SYNC").get()

    private fun local(id: String): Subject? = bg { app.koin<CaptureDB>().studentsDao().fetchWithId(id) }

    /**
     * Matches the string value of key; a missing key or a JSON null never matches.
     */
    private fun serverSubject(jobId: String, key: String, value: String) =
        app.server.subjects(jobId).firstOrNull { it[key]?.takeUnless { v -> v.isJsonNull }?.asString == value }

    /** Signed in, the jobs merged and job-1 synced offline by the schools worker, as the job list does. */
    private fun signInWithJob1Synced() {
        app.signIn()
        // The jobs arrive asynchronously, so the test waits for them before merging.
        val jobs = repo.getJobsData()
        app.waitUntil("jobs") { jobs.data.value != null }
        repo.mergeSchools(jobs.data.value!!)
        bg { runBlocking { repo.toggleSync("job-1", true, null, null) } }
        app.koin<SyncHelper>().syncJobs(false)
        // Waits until the worker's unique work exists and every entry has finished, whatever the
        // outcome. The assert then checks that it completed job-1.
        app.waitUntil("schools sync") {
            WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("PD_CAPTURE_SYNC_STUDENTS").get()
                .let { it.isNotEmpty() && it.all { info -> info.state.isFinished } }
        }
        assertEquals(SYNC_STATE_COMPLETED, repo.getJob("job-1")?.studentsSyncState)
        // the schools worker restarted the periodic sync: let that pass start and end
        val end = System.currentTimeMillis() + 1000
        app.waitUntil("sync pass") { System.currentTimeMillis() > end && periodicSync().none { it.state == WorkInfo.State.RUNNING } }
    }

    /** One more pass of the periodic sync, as a change in the app asks for it. */
    private fun syncPass(what: String, done: () -> Boolean) {
        app.koin<SyncHelper>().tryRestartPeriodicSync()
        // Also requiring no RUNNING entry means the pass has ended before the test reads its
        // effects.
        app.waitUntil(what, 20_000) { done() && periodicSync().none { it.state == WorkInfo.State.RUNNING } }
    }

    private fun addOffline(lastName: String): String {
        // The UUID is both the local id and the upload_marker; the server detects a resent
        // creation by the marker.
        val id = UUID.randomUUID().toString()
        repo.insertStudent(Subject(id = id, uploadMarker = id, jobId = "job-1", firstName = "New", lastName = lastName))
        return id
    }

    @Test
    fun signingInStartsPeriodicSyncAndA401StopsIt() {
        app.signIn()
        app.waitUntil("periodic sync") { periodicSync().any { !it.state.isFinished } }

        // The jobs call now gets 401, which must log out and cancel every periodic entry.
        app.server.expireSessions()
        repo.getJobsData()
        app.settle()
        assertFalse(app.koin<Session>().isLoggedIn())
        app.waitUntil("periodic sync stopped") { periodicSync().all { it.state == WorkInfo.State.CANCELLED } }
    }

    @Test
    fun schoolsWorkerDownloadsTheSubjectsOfSyncedJobs() {
        signInWithJob1Synced()
        assertEquals(listOf("Adams", "Brooks", "Chen"), repo.loadAllStudentsSync("job-1").map { it.lastName })
        assertEquals(emptyList<Subject>(), repo.loadAllStudentsSync("job-2"))
    }

    @Test
    fun studentWorkerUploadsOfflineWorkAndDownloadsPhotos() {
        signInWithJob1Synced()
        val newId = addOffline("Offline")
        // isDirty marks the absent change for upload; the pass must send it and clear the flag.
        repo.updateStudent(local("subj-1")!!.copy(absent = true, isDirty = true))
        val photo = File(app.app.filesDir, "subj-2.jpeg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        repo.updateStudent(local("subj-2")!!.copy(localPhotoPath = photo.path, localPhotoName = photo.name))

        // Waits for both directions: the upload reaching the server and the download filling
        // cachedOnlinePhotoPath.
        syncPass("uploads") { app.server.photo("subj-2") != null && local("subj-2")?.cachedOnlinePhotoPath != null }

        val created = serverSubject("job-1", "upload_marker", newId)!!
        // The offline row now carries the id the server gave it, found there by its upload marker.
        assertEquals(created["id"].asString, repo.loadAllStudentsSync("job-1").single { it.lastName == "Offline" }.id)
        assertTrue(serverSubject("job-1", "id", "subj-1")!!["absent"].asBoolean)
        assertFalse(local("subj-1")!!.isDirty)
        assertTrue(photo.readBytes().contentEquals(app.server.photo("subj-2")))
        assertTrue(File(local("subj-2")!!.cachedOnlinePhotoPath!!).readBytes().contentEquals(photo.readBytes()))
    }

    @Test
    fun bulkCreateRefusedWith422FallsBackToOneByOne() {
        signInWithJob1Synced()
        val newId = addOffline("Offline")
        // The bulk create gets 422 as if duplicated, so the sync must then create the subject on
        // its own.
        app.server.failNext(422)

        syncPass("created one by one") { serverSubject("job-1", "upload_marker", newId) != null }

        assertEquals(1, app.server.subjects("job-1").count { it["last_name"].asString == "Offline" })
        assertTrue(repo.loadAllStudentsSync("job-1").single { it.lastName == "Offline" }.hasServerId())
    }

    @Test
    fun failingServerStopsAPassAfterItsErrorCountAndTheNextPassRetries() {
        signInWithJob1Synced()
        val newId = addOffline("Offline")
        repeat(4) { app.server.failNext(500) }   // bulk-create, then three single creates

        // With every call failing, the pass stops and stores syncError on the row instead.
        syncPass("error stored") { local(newId)?.syncError != null }
        assertEquals(null, serverSubject("job-1", "upload_marker", newId))

        // The queued failures are used up, so the next pass creates the subject.
        syncPass("created on the next pass") { serverSubject("job-1", "upload_marker", newId) != null }
        assertNotNull(repo.loadAllStudentsSync("job-1").singleOrNull { it.lastName == "Offline" && it.hasServerId() })
    }
}
