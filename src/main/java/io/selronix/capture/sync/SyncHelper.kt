/*
 * Schedules the app's background sync through WorkManager: one periodic student sync that runs
 * every 15 minutes and one-time school syncs that are started on request. Both kinds of request
 * require a network that is not roaming. The atomic periodicSyncId records whether this instance
 * has started the periodic sync, so runPeriodicSync and stopPeriodicSync act at most once per
 * start or stop. tryRestartPeriodicSync combines the two, stopping first and then starting again.
 */
package io.selronix.capture.sync

import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class SyncHelper {
    /**
     * Creating the helper cancels all work the app had enqueued, so requests scheduled before this
     * instance existed do not carry over.
     */
    private val workManager = WorkManager.getInstance()
        .apply {
            cancelAllWork()
        }

    /**
     * Holds the id of the periodic request this instance enqueued; null means no periodic sync is
     * running from here.
     */
    private var periodicSyncId: AtomicReference<UUID> = AtomicReference()

    fun runPeriodicSync() {
        if (periodicSyncId.get() != null) {
            Log.d("PDCapture", "Periodic sync already started")
            return
        }

        val schedule =
            PeriodicWorkRequestBuilder<SyncStudentWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                                    .build())
                .addTag(SYNC_TAG)
                .build()

        // Two callers can both pass the null check above, but only the one that wins this swap
        // enqueues; the other's request is dropped.
        if (periodicSyncId.compareAndSet(null, schedule.id)) {
            Log.d("PDCapture", "Starting periodic sync")
            workManager.enqueueUniquePeriodicWork(SYNC_TAG,
                                                  ExistingPeriodicWorkPolicy.REPLACE,
                                                  schedule)
        }
    }

    fun stopPeriodicSync() {
        // Clearing the id lets a later runPeriodicSync start again, and cancellation happens only
        // if this instance had started the sync.
        if (periodicSyncId.getAndSet(null) != null) {
            Log.d("PDCapture", "Stopping periodic sync")
            workManager.cancelUniqueWork(SYNC_TAG)
            workManager.cancelAllWorkByTag(SYNC_TAG)
        }
    }

    fun syncJobs(skipSyncedJobs: Boolean) {
        val schedule =
            OneTimeWorkRequestBuilder<SyncSchoolsWorker>()
                .setConstraints(Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                                    .build())
                .addTag(SYNC_SCHOOLS_TAG)
                .setInputData(Data.Builder()
                                  .putBoolean(SyncSchoolsWorker.SKIP_SYNCED_JOB, skipSyncedJobs)
                                  .build())
                .build()

        // With KEEP, a call made while a school sync of this name is pending or running is
        // ignored, including its skipSyncedJobs value.
        workManager.enqueueUniqueWork(SYNC_SCHOOLS_TAG,
                                      ExistingWorkPolicy.KEEP,
                                      schedule)
    }

    /**
     * If nothing was started here the stop does nothing and this just starts the sync; otherwise
     * the REPLACE policy enqueues a fresh schedule.
     */
    fun tryRestartPeriodicSync() {
        stopPeriodicSync()
        runPeriodicSync()
    }

    companion object {
        private const val SYNC_TAG = "PD_CAPTURE_SYNC"
        private const val SYNC_SCHOOLS_TAG = "PD_CAPTURE_SYNC_STUDENTS"
    }
}
