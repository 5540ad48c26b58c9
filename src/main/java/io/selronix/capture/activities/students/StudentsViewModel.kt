package io.selronix.capture.activities.students

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.f0_2
import androidx.lifecycle.v_2
import androidx.lifecycle.x_2

import io.selronix.capture.activities.students.filter.FilterTypeItem
import io.selronix.capture.activities.students.filter.FilterViewModel
import io.selronix.capture.common.BaseViewModel
import io.selronix.capture.database.Subject
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.sync.SyncHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudentsViewModel(private val jobId: String,
                        private val syncHelper: SyncHelper,
                        private val jobsRepository: JobsRepository,
                        application: Application) : BaseViewModel(application) {

    private val _refresh = x_2<String?>()
    val waitForApi = x_2<Boolean?>(null)
    val syncEnabled = x_2<Boolean?>(null)
    val hasShownDialog = x_2<Boolean>()

    private val _studentsRequest = f0_2.a(_refresh) {
        when {
            // A null id yields no request instead of a repository call.
            it != null -> jobsRepository.getStudentsData(it)
            else -> null
        }
    }

    private val _filterList = x_2<List<FilterTypeItem>?>()
    private val _filterName = x_2<String?>()

    private val _studentsData = f0_2.b(_studentsRequest) { it?.data }
    val studentsState: LiveData<NetworkState>

    val _totalStudents = jobsRepository.countStudents(jobId)
    val _totalCheckedInStudents = jobsRepository.countCheckedInStudents(jobId)

    private val _localFilteredStudents = v_2<LiveData<List<Subject>>>().apply {
        // Starts as false rather than null, so filter or name changes can load local students
        // before the waitForApi observer first runs.
        var waitForApi: Boolean? = false
        var filterList: List<FilterTypeItem>? = null
        var nameFilter: String? = null

        // Loads local students only once the API is no longer awaited
        fun update() {
            // Loading goes ahead only when waitForApi is false; null and true both skip it.
            val waitForApiValue = waitForApi ?: return
            if (waitForApiValue) return

            n(jobsRepository.loadStudents(jobId, filterList ?: emptyList(), nameFilter))
        }

        o(this@StudentsViewModel.waitForApi) {
            waitForApi = it
            update()
        }

        o(_filterList) {
            filterList = it
            update()
        }

        o(_filterName) {
            nameFilter = it
            update()
        }
    }

    private val _localFilteredStudentsAll = f0_2.b(_localFilteredStudents) { it }
    private val _students = v_2<List<Subject>>().apply {
        o(_studentsData) {
            if (it != null) {
                // Any non-null API data lifts the wait, so the local query can run from here on.
                waitForApi.l(false)
                uiScope.launch {
                    jobsRepository.mergeWithLocalStudentsAsync(jobId, it, false)
                }
            }
        }

        o(_localFilteredStudentsAll) {
            // A null or empty local list asks for an API load, but loadInitial skips it while a
            // refresh id is still set.
            if (it == null || it.isEmpty()) loadInitial()
            n(it ?: emptyList())
        }
    }

    val nonCheckedInStudents = v_2<List<Subject>>().apply {
        o(_students) {
            uiScope.launch {
                // The filtering runs on the Default dispatcher to keep large lists off the main
                // thread.
                val items = withContext(Dispatchers.Default) {
                    return@withContext it.filter { student -> !student.isCheckedIn() }
                }
                n(items)
            }
        }
    }

    val checkedInStudents = v_2<List<Subject>>().apply {
        o(_students) {
            uiScope.launch {
                val items = withContext(Dispatchers.Default) {
                    return@withContext it.filter { student -> student.isCheckedIn() }
                }
                n(items)
            }
        }
    }

    val checkedInStudentsProgress = v_2<CheckedInProgress>().apply {
        var allCount: Int? = null
        var checkedInCount: Int? = null

        fun update() {
            // Progress is emitted only once both the total and the checked-in counts are known.
            val checkedInValue = checkedInCount ?: return
            val totalValue = allCount ?: return
            n(CheckedInProgress(checkedInValue, totalValue))
        }

        o(_totalStudents) {
            allCount = it
            update()
        }

        o(_totalCheckedInStudents) {
            checkedInCount = it
            update()
        }
    }

    init {
        val stateStudentsData = v_2<NetworkState>().apply {
            o(f0_2.b(_studentsRequest) { it?.networkState }) {
                val studState = it
                // Null network states are dropped, so the last real state stays visible.
                if (studState != null) n(studState)
            }
        }
        studentsState = stateStudentsData
    }

    fun loadInitial() {
        // Requests only when no refresh id is set, so repeated empty local lists do not send
        // repeated requests for this job.
        if (_refresh.e() == null) refresh(jobId)
    }

    fun setNameFilter(string: String?) {
        _filterName.n(string)
    }

    fun setFilter(items: List<FilterTypeItem>) {
        val filter = _filterList.e()
        if (filter == null) {
            _filterList.n(items)
            return
        }
        // Identical filters are not pushed again, which avoids rerunning the local query.
        if (FilterViewModel.areFiltersDifferent(filter, items)) {
            _filterList.n(items)
        }
    }

    fun refresh(galleryId: String) {
        _refresh.n(galleryId)
    }

    fun updateSubjects(subjects: List<Subject>, callback: () -> Unit) {
        uiScope.launch {
            dbAsync {
                jobsRepository.updateStudents(subjects)
                uiScope.launch {
                    callback()
                }
            }
        }
    }

    fun retrySyncError(item: Subject) {
        uiScope.launch {
            // Clear the sync error and reset the error count to zero
            dbAsync {
                jobsRepository.updateStudent(item.copy(syncError = null, syncErrorCount = 0))
            }
            syncHelper.tryRestartPeriodicSync()
        }
    }

    /**
     * This jobId parameter shadows the property, and the caller's value is the one used.
     */
    fun toggleSync(jobId: String, networkAvailable: Boolean, onSuccess: () -> Unit, onFail: (String) -> Unit) {
        uiScope.launch {
            dbAsync {
                jobsRepository.toggleSync(jobId, networkAvailable, onSuccess, onFail)
            }
            syncHelper.tryRestartPeriodicSync()
        }
    }

    fun clearRequest() {
        // With the id cleared, the request becomes null, and the next empty local list can trigger
        // a new load.
        _refresh.n(null)
    }

    fun deleteStudent(student: Subject?) {
        if (student == null) return
        uiScope.launch {
            dbAsync {
                jobsRepository.removeStudent(student)
            }
        }
    }
}
