/*
 * Runs as a WorkManager job that refreshes each school's student list and saves the schools whose
 * sync state changed. One coroutine decides which jobs need saving and sends them over a channel.
 * A second coroutine on the IO dispatcher receives them and writes each one with updateSchool. The
 * producer restarts the periodic sync and then closes the channel, which ends the consumer. doWork
 * waits for both coroutines and reports success or failure.
 */
package io.selronix.capture.sync

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.selronix.capture.common.logErrorSilent
import io.selronix.capture.common.logExceptionSilent
import io.selronix.capture.database.Job
import io.selronix.capture.repo.JobsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import org.jetbrains.anko.AnkoLogger
import org.koin.android.ext.android.getKoin

class SyncSchoolsWorker(context: Context,
                        workerParameters: WorkerParameters) :
    Worker(context, workerParameters),
    AnkoLogger {
    private val app: Application = applicationContext as Application
    private val repo: JobsRepository = app.getKoin().get()
    private val syncHelper: SyncHelper = app.getKoin().get()

    override val loggerTag = "PDCapture"

    /**
     * Declared on CoroutineScope so both launches become children of the scope that doWork waits
     * on.
     */
    private fun CoroutineScope.runSchoolsSync() {
        val skipSyncedJobs = inputData.getBoolean(SKIP_SYNCED_JOB, false)

        // The loop below walks jobs; allJobs is only compared against it by id.
        val jobs = repo.getJobs()

        val allJobs = repo.allJobsWithSyncEnabled()

        // The channel has no buffer, so each send suspends until the consumer takes the job,
        // pacing the producer to the database writes.
        val channel: Channel<Job> = Channel()

        launch {
            // Jobs with sync enabled that are no longer listed get sync disabled
            val jobIds = jobs.map { it.id }
            allJobs.forEach {
                if (!jobIds.contains(it.id)) {
                    it.syncEnabled = false
                    channel.send(it)
                }
            }

            // A job is skipped when skipping is requested and it is COMPLETED, fetched and merged
            // when sync is enabled, and otherwise only marked COMPLETED.
            jobs.forEachIndexed { index, job ->
                if (skipSyncedJobs && job.studentsSyncState == "COMPLETED") {
                    val tag = loggerTag
                    if (Log.isLoggable(tag, Log.INFO)) {
                        Log.i(tag, "Skipping students refresh: ${job.name} $index/${jobs.size}")
                    }
                }
                else if (job.syncEnabled) {
                    val tag = loggerTag
                    if (Log.isLoggable(tag, Log.INFO)) {
                        Log.i(tag, "Refreshing students for school: ${job.name} $index/${jobs.size}")
                    }

                    // This is true only when the state changes, so a job is saved once: a job
                    // already COMPLETED is merged again but gives false.
                    val shouldSend = try {
                        val students = repo.getStudents(job.id)

                        repo.mergeWithLocalStudents(job.id, students)

                        if (job.studentsSyncState != "COMPLETED") {
                            job.studentsSyncState = "COMPLETED"

                            true
                        }
                        else false
                    } catch(e: Exception) {
                        // A failed fetch or merge is logged and then treated like a success for
                        // the state change.
                        val warnTag = loggerTag
                        if (Log.isLoggable(warnTag, Log.WARN)) {
                            Log.w(warnTag, e.message ?: "null")
                        }

                        if (job.studentsSyncState != "COMPLETED") {
                            job.studentsSyncState = "COMPLETED"

                            true
                        }
                        else false
                    }

                    if (shouldSend) {
                        val sendTag = loggerTag
                        if (Log.isLoggable(sendTag, Log.INFO)) {
                            Log.i(sendTag, "Sending ${job.name} to channel")
                        }
                        channel.send(job)
                    }

                }
                else {
                    if (job.studentsSyncState != "COMPLETED") {
                        job.studentsSyncState = "COMPLETED"

                        channel.send(job)
                    }
                }
            }

            // Runs after every job has been handed over, before the channel closes.
            syncHelper.tryRestartPeriodicSync()

            // Closing ends the consumer's for loop; without it the consumer would wait forever and
            // doWork would not return.
            channel.close()
        }


        launch(Dispatchers.IO) {
            for (job in channel)
            {
                val tag = loggerTag
                if (Log.isLoggable(tag, Log.INFO)) {
                    Log.i(tag, "Reading and updating ${job.name}")
                }

                repo.updateSchool(job)
            }
        }
    }

    /**
     * runBlocking holds the worker's background thread until the sync finishes.
     */
    override fun doWork() = runBlocking {
        try {
            Log.d("PDCapture", "@@@ SyncSchoolsWorker")
            // coroutineScope waits for both launched coroutines and rethrows their failure here.
            coroutineScope { runSchoolsSync() }
            Result.success()
        } catch (e: Throwable) {
            // Exceptions and other throwables are logged through different helpers, but both give
            // Result.failure.
            if (e is Exception)
                logExceptionSilent(e, "Exception thrown while syncing schools")
            else
                logErrorSilent(
                    e.message
                        ?: e.cause?.message
                        ?: "Throwable error while syncing schools")
            Result.failure()
        }
    }

    companion object {
        /**
         * Input key that SyncHelper.syncJobs fills with its skipSyncedJobs argument.
         */
        const val SKIP_SYNCED_JOB = "SKIP_SYNCED_JOB"
    }
}
