/*
 * A WorkManager worker that runs one full student sync pass, blocking on suspend repository calls.
 * The pass runs five steps in order: create students the server does not yet have, grouped by job;
 * push edits of dirty students; upload photos; drop cached photos marked by
 * loadStudentsWithNewSessionPhoto; then download missing session photos into a local folder. Every
 * step goes through the Koin-provided JobsRepository and saves each changed student with
 * updateStudent. Any throwable that escapes a step ends the pass and reports failure.
 */
package io.selronix.capture.sync

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.jetbrains.anko.AnkoLogger
import io.selronix.capture.activities.students.mergedName
import io.selronix.capture.common.logErrorSilent
import io.selronix.capture.common.logExceptionSilent
import io.selronix.capture.common.lastPathSegment
import io.selronix.capture.common.urlStringWithSizeConstraintsRounded
import io.selronix.capture.database.Subject
import io.selronix.capture.downloadToFile
import io.selronix.capture.letIfNotEmpty
import io.selronix.capture.networking.ApiException
import io.selronix.capture.networking.LiveModelCallback
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.tryOrLog
import io.selronix.capture.tryOrLogInput
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.getKoin

class SyncStudentWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters),
    AnkoLogger {
    
    private val app = applicationContext as Application
    private val repo: JobsRepository = app.getKoin().get()
    override val loggerTag = "PDCapture"
    /**
     * Created when the worker is constructed; the result of mkdirs is ignored. Downloaded session
     * photos are written here.
     */
    private val subjectsFolder = File(app.filesDir, "subjects").apply { mkdirs() }
    
    override fun doWork(): Result {
        
        // runBlocking lets the synchronous Worker.doWork, which WorkManager calls off the main
        // thread, call the suspend sync steps.
        return runBlocking {
            try {
                Log.d("PDCapture", "@@@ SyncStudentWorker")
                runStudentSync()
                Result.success()
            } catch (error: Throwable) {
                // Exceptions are logged with their stack trace. Other throwables are logged only
                // by message, falling back to the cause's message and then to a fixed text.
                if (error is Exception) {
                    logExceptionSilent(error, "Exception thrown while syncing subjects")
                    
                } else {
                    val message = error.message ?: error.cause?.message ?: "Throwable error while syncing subjects"
                    logErrorSilent(message)
                }
                Result.failure()
            }
        }
    }
    
    /**
     * Cached photos are cleared before the download step runs, so each student reset in the delete
     * step already has a null cached path when the download step loads its candidates.
     */
    private suspend fun runStudentSync() {
        createLocalStudents()
        syncStudentsData()
        syncStudentsPhotos()
        deleteCachedStudentsPhotos()
        downloadStudentsPhotos()
    }
    
    private suspend fun createLocalStudents() {
        val sync = repo.loadNotSyncedStudents()
        Log.d("PDCapture", "SyncStudents: ${sync.joinToString(", ") { it.mergedName() }}")
        // Unsynced students are uploaded in one batch per job; students with no jobId are never
        // uploaded here.
        for ((jobId, unsynced) in jobsMap(sync)) {
            try {
                repo.uploadStudents(jobId, unsynced).apply {
                    // The server's response to the batch upload is merged into the local records,
                    // with the extra flag set to true.
                    repo.mergeWithLocalStudents(jobId, this, true)
                }
            } catch (error: ApiException) {
                Log.d(loggerTag, "Api error ${error.code} ${error.errorData}", error)
                when (error.code) {
                    // On an unprocessable-entity response, the job's current server list is merged
                    // first, then the students are retried one by one. A second ApiException from
                    // that path is only logged.
                    LiveModelCallback.UNPROCESSABLE_ENTITY -> try {
                        handleStudentsCreationUnprocessable(jobId, unsynced)
                    } catch (error: ApiException) {
                        Log.d(loggerTag, "Unable to handle unprocessable entity: Api error ${error.code} ${error.errorData}", error)
                    }
                    
                    // Code 0 returns from the whole method, so jobs later in the map are not tried
                    // in this pass. The remaining sync steps still run.
                    0 -> return
                    else -> repo.uploadStudentsIndividually(jobId)
                    
                }
            }
        }
    }
    
    private fun syncStudentsData() {
        val dirty = repo.loadDirtyStudents()
        // Students with a non-null syncError are counted as errors and not sent. For example, 5
        // dirty students with 2 errors log "errors: 2", and 3 are updated.
        Log.d("PDCapture", "syncStudentsData: ${dirty.joinToString(", ") { it.id }}, errors: ${dirty.size - dirty.filter { it.syncError == null }.size}")
        repo.updateStudentsIndividually(dirty.filter { it.syncError == null })
    }
    
    private fun syncStudentsPhotos() {
        val withPhoto = repo.loadStudentsWithPhotos()
        Log.d("PDCapture", "SyncPhotos: ${withPhoto.joinToString(", ") { it.id }}, errors: ${withPhoto.size - withPhoto.filter { it.syncError == null }.size}")
        repo.uploadPhotosIndividually(withPhoto.filter { it.syncError == null })
    }
    
    private suspend fun handleStudentsCreationUnprocessable(jobId: String, unsynced: List<Subject>) {
        // Merges the server's list for the job, with the default flag, before the one-by-one
        // upload.
        repo.mergeWithLocalStudents(jobId, repo.getStudents(jobId))
        repo.uploadStudentsIndividually(jobId)
    }
    
    private fun deleteCachedStudentsPhotos() {
        val needsUpdate = repo.loadStudentsWithNewSessionPhoto()
        Log.d("PDCapture", "Deleting Cached Photos: ${needsUpdate.joinToString(", ") { it.id }.length}")
        deleteCachedPhotoIndividually(needsUpdate)
    }
    
    private fun downloadStudentsPhotos() {
        val needsCache = repo.loadStudentsWithNoCachedPhoto()
        Log.d("PDCapture", "DownloadPhotos: ${needsCache.joinToString(", ") { it.id }}")
        downloadPhotoIndividually(needsCache)
    }
    
    private fun downloadPhotoIndividually(needsCache: List<Subject>) {
        needsCache.forEach { student ->
            val sessionPhotoUrl = student.sessionPhotoUrl
            // When there is no session photo, any cached file is deleted, the path is cleared and
            // the student is saved.
            if (sessionPhotoUrl.isNullOrEmpty()) {
                student.cachedOnlinePhotoPath?.letIfNotEmpty {
                    tryOrLog("Deleting cachedOnlinePhotoPath") { File(it).delete() }
                }
                student.cachedOnlinePhotoPath = null
                repo.updateStudent(student)
            } else {
                try {
                    // The URL asks for a 200 by 200 size. A null result skips this student, with
                    // nothing changed.
                    val file = tryOrLogInput(student.sessionPhotoUrl) {
                        URL(it?.urlStringWithSizeConstraintsRounded(200, 200))
                    }?.let {
                        // The file name is the URL's last path segment plus ".jpeg", so two URLs
                        // that end in the same segment write to the same file.
                        val fileName = "${it.lastPathSegment()}.jpeg"
                        val file = File(subjectsFolder, fileName)
                        it.downloadToFile(file)
                        file
                    } ?: return@forEach

                    // The old cached file is deleted only after the new download has finished.
                    student.cachedOnlinePhotoPath?.letIfNotEmpty {
                        tryOrLog("Deleting cachedOnlinePhotoPath") { File(it).delete() }
                    }
                    student.cachedOnlinePhotoPath = file.absolutePath
                    // Records the URL that the cached file came from.
                    student.previousSessionPhotoUrl = sessionPhotoUrl
                    repo.updateStudent(student)
                    
                } catch (e: FileNotFoundException) {
                    logExceptionSilent(e, "downloadToFile failed to find path to save to.")
                } catch (e: Exception) {
                    logExceptionSilent(e, "Downloading the photo of ${student.id} failed.")
                }
            }
        }
    }
    
    private fun deleteCachedPhotoIndividually(students: List<Subject>) {
        students.forEach { student ->
            student.cachedOnlinePhotoPath?.letIfNotEmpty {
                tryOrLog("Deleting cachedOnlinePhotoPath") { File(it).delete() }
            }
            student.cachedOnlinePhotoPath = null
            // Copies the current URL into previousSessionPhotoUrl while clearing the cached path.
            student.previousSessionPhotoUrl = student.sessionPhotoUrl
            repo.updateStudent(student)
        }
    }
    
    /**
     * Groups students by jobId and keeps their input order within each job. For example, [A(j1),
     * B(null), C(j1)] gives {j1: [A, C]}.
     */
    private fun jobsMap(list: List<Subject>): MutableMap<String, MutableList<Subject>> {
        val returnedMap = mutableMapOf<String, MutableList<Subject>>()
        for (student in list) {
            val jobId = student.jobId ?: continue
            if (returnedMap.containsKey(jobId)) {
                returnedMap[jobId]!!.add(student)
            } else {
                returnedMap[jobId] = mutableListOf(student)
            }
        }
        return returnedMap
    }
    
}
