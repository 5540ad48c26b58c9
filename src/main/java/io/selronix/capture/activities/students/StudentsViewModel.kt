/*
 * Holds the student list state for one job by combining a server request with locally stored
 * students that are filtered. Setting `_refresh` to an id starts a repository request. Its data is
 * handed to `mergeWithLocalStudentsAsync`, and that data also releases `waitForApi`. The local
 * query, driven by the filter list and the name filter, then feeds `_students`, which is split on
 * a background dispatcher into checked-in and non-checked-in lists. Write actions run through
 * `dbAsync` inside `uiScope`, and the sync-related ones then ask `SyncHelper` to restart periodic
 * sync. The extension functions at the end build upload names, unique file names and joined
 * display names for a `Subject`.
 */
package io.selronix.capture.activities.students

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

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
import io.selronix.capture.UtilJava
import io.selronix.capture.getUniqueFile
import io.selronix.capture.toStringHHMMSS
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class StudentsViewModel(private val jobId: String,
                        private val syncHelper: SyncHelper,
                        private val jobsRepository: JobsRepository,
                        application: Application) : BaseViewModel(application) {

    private val _refresh = MutableLiveData<String?>()
    val waitForApi = MutableLiveData<Boolean?>(null)
    val syncEnabled = MutableLiveData<Boolean?>(null)
    val hasShownDialog = MutableLiveData<Boolean>()

    /**
     * Each non-null id starts a new repository request, while `clearRequest` maps to null, which
     * detaches the switchMaps below from the previous request's data and state.
     */
    private val _studentsRequest = Transformations.map(_refresh) {
        when {
            it != null -> jobsRepository.getStudentsData(it)
            else -> null
        }
    }

    private val _filterList = MutableLiveData<List<FilterTypeItem>?>()
    private val _filterName = MutableLiveData<String?>()

    private val _studentsData = Transformations.switchMap(_studentsRequest) { it?.data }
    val studentsState: LiveData<NetworkState>

    val _totalStudents = jobsRepository.countStudents(jobId)
    val _totalCheckedInStudents = jobsRepository.countCheckedInStudents(jobId)

    /**
     * The value is itself a query `LiveData`, and the local vars cache the latest value of each
     * input. Because `waitForApi` is created holding null, loading stays blocked until it is set
     * to a Boolean.
     */
    private val _localFilteredStudents = MediatorLiveData<LiveData<List<Subject>>>().apply {
        var waitForApi: Boolean? = false
        var filterList: List<FilterTypeItem>? = null
        var nameFilter: String? = null

        // Loads local students only once the API is no longer awaited
        fun update() {
            // A null value means undecided and returns early just as true does, and a missing
            // filter list is passed on as no filters.
            val waitForApiValue = waitForApi ?: return
            if (waitForApiValue) return

            setValue(jobsRepository.loadStudents(jobId, filterList ?: emptyList(), nameFilter))
        }

        addSource(this@StudentsViewModel.waitForApi) {
            waitForApi = it
            update()
        }

        addSource(_filterList) {
            filterList = it
            update()
        }

        addSource(_filterName) {
            nameFilter = it
            update()
        }
    }

    /**
     * Follows whichever query `LiveData` was set last, so the results of an earlier query stop
     * arriving once the filters change.
     */
    private val _localFilteredStudentsAll = Transformations.switchMap(_localFilteredStudents) { it }
    private val _students = MediatorLiveData<List<Subject>>().apply {
        // Fetched data is never set here directly; it reaches `_students` only through the local
        // query after the merge writes it.
        addSource(_studentsData) {
            if (it != null) {
                waitForApi.postValue(false)
                uiScope.launch {
                    jobsRepository.mergeWithLocalStudentsAsync(jobId, it, false)
                }
            }
        }

        addSource(_localFilteredStudentsAll) {
            // `loadInitial` refreshes only while `_refresh` holds null, so repeated empty results
            // do not start repeated requests until `clearRequest` resets it.
            if (it == null || it.isEmpty()) loadInitial()
            setValue(it ?: emptyList())
        }
    }

    /**
     * Checks by identity, so a filter that finishes after a newer list has arrived is dropped.
     */
    val nonCheckedInStudents = MediatorLiveData<List<Subject>>().apply {
        addSource(_students) {
            uiScope.launch {
                val items = withContext(Dispatchers.Default) {
                    return@withContext it.filter { student -> !student.isCheckedIn() }
                }
                // Filters finish in any order: only the latest list is shown.
                if (it === _students.value) setValue(items)
            }
        }
    }

    val checkedInStudents = MediatorLiveData<List<Subject>>().apply {
        addSource(_students) {
            uiScope.launch {
                val items = withContext(Dispatchers.Default) {
                    return@withContext it.filter { student -> student.isCheckedIn() }
                }
                // Filters finish in any order: only the latest list is shown.
                if (it === _students.value) setValue(items)
            }
        }
    }

    /**
     * Emits only once both counts are known, for example 3 checked in of 10 gives
     * `CheckedInProgress(3, 10)`.
     */
    val checkedInStudentsProgress = MediatorLiveData<CheckedInProgress>().apply {
        var allCount: Int? = null
        var checkedInCount: Int? = null

        fun update() {
            val checkedInValue = checkedInCount ?: return
            val totalValue = allCount ?: return
            setValue(CheckedInProgress(checkedInValue, totalValue))
        }

        addSource(_totalStudents) {
            allCount = it
            update()
        }

        addSource(_totalCheckedInStudents) {
            checkedInCount = it
            update()
        }
    }

    init {
        // Null states are not forwarded, so the last state stays visible after the request is
        // cleared.
        studentsState = MediatorLiveData<NetworkState>().apply {
            addSource(Transformations.switchMap(_studentsRequest) { it?.networkState }) {
                if (it != null) setValue(it)
            }
        }
    }

    fun loadInitial() {
        if (_refresh.value == null) refresh(jobId)
    }

    fun setNameFilter(string: String?) {
        _filterName.setValue(string)
    }

    /**
     * The first call always stores the list, and later calls store it only when
     * `areFiltersDifferent` reports a change, which avoids reloading an identical query.
     */
    fun setFilter(items: List<FilterTypeItem>) {
        val filter = _filterList.value
        if (filter == null) {
            _filterList.setValue(items)
            return
        }
        if (FilterViewModel.areFiltersDifferent(filter, items)) {
            _filterList.setValue(items)
        }
    }

    fun refresh(galleryId: String) {
        _refresh.setValue(galleryId)
    }

    /**
     * The callback is launched again on `uiScope`, so it runs in that scope rather than inside
     * `dbAsync`.
     */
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

    /**
     * `tryRestartPeriodicSync` is called after `dbAsync` returns, within the same coroutine.
     */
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
     * The `jobId` parameter shadows the constructor's `jobId`, so it can toggle a different job.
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
        _refresh.setValue(null)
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

fun Subject.uploadName(jobName: String): String {

    // The pattern is a 12-hour clock with no leading zero: 2:05:09 PM gives "20509", so the result
    // is "Job - 42 - 20509". `accessId` is preferred over `id`.
    val date = SimpleDateFormat("hmmss").format(Calendar.getInstance().time)
    return "$jobName - ${accessId ?: id} - $date"
}

fun Subject.fileWithUniqueName(directory: File, jobName: String): File? {

    // Joins the job, the id and the name without commas, passes the text through
    // `buildValidFatFilename`, and then asks `getUniqueFile` for a free name in `directory`, which
    // may be null.
    val name = UtilJava.buildValidFatFilename("$jobName - ${accessId ?: id} - ${mergedNameNoComma()} - ${Date().toStringHHMMSS()}")
    return directory.getUniqueFile(name)
}

fun Subject.mergedName(): String {

    // Gives "Smith, Anna" when both names are set, the single name when only one is set, and an
    // empty string when neither is set.
    return if (lastName == null && firstName == null)
        ""
    else if (lastName == null)
        firstName!!
    else if (firstName == null)
        lastName!!
    else
        "$lastName, $firstName"
}

fun Subject.mergedNameNoComma(): String {

    // Same cases as `mergedName` but joined by a space, for example "Smith Anna", for use in file
    // names.
    return if (lastName == null && firstName == null)
        ""
    else if (lastName == null)
        firstName!!
    else if (firstName == null)
        lastName!!
    else
        "$lastName $firstName"
}
