/*
 * Builds the job list for the selection screen and a sync progress figure as chained LiveData.
 * Setting refresh starts a repository request, whose results go to mergeSchools. The filtered
 * schools read from the database are converted into the SchoolItem rows that feed _schools. From
 * _schools the rows pass through the filter options, then the search text, then the sort order,
 * into jobsToDisplay. Because the stages are MediatorLiveData, nothing loads until jobsToDisplay
 * or syncProgress is observed. Each stage uses postValue, so a change reaches the end a few
 * main-thread turns later, and only the last of several quick posts is seen.
 */
package io.selronix.capture.activities.jobs

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.selronix.capture.PDUtility
import io.selronix.capture.common.BaseViewModel
import io.selronix.capture.database.SimpleSchool
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.networking.Status
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.repo.UserRepository
import io.selronix.capture.sync.SyncHelper
import io.selronix.capture.toDate
import java.util.Comparator
import java.util.Date
import java.util.EnumSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * True when every option in other is present, so an empty other always gives true.
 */
fun EnumSet<FilterOption>.allOf(other: EnumSet<FilterOption>): Boolean = this.containsAll(other)

/**
 * Returns a new set of other plus the receiver's options and leaves the receiver unchanged.
 */
fun EnumSet<FilterOption>.and(other: FilterOption): EnumSet<FilterOption> = EnumSet.of(other, *(this.toTypedArray()))

/**
 * Both branches return a new set. Example: {SYNCED}.toggle(PUBLISHED) gives {PUBLISHED, SYNCED},
 * and {SYNCED}.toggle(SYNCED) gives an empty set.
 */
fun EnumSet<FilterOption>.toggle(other: FilterOption): EnumSet<FilterOption> {
    return if (this.contains(other)) {
        (this.clone() as EnumSet<FilterOption>).apply {
            this.remove(other)
        }
    } else {
        EnumSet.of(other, *(this.toTypedArray()))
    }
}

class SelectJobViewModel(
        private val jobsRepository: JobsRepository,
        private val userRepo: UserRepository,
        private val syncHelper: SyncHelper,
        app: Application
) : BaseViewModel(app) {
    /**
     * Each non-null value, including a repeated true, maps to a new repository request; null means
     * no request.
     */
    val refresh = MutableLiveData<Boolean>()
    /**
     * Set by loadInitial, so an empty database triggers the first network load only once.
     */
    var didLoadInital = false
    /**
     * A null request makes the switchMaps below stop following the previous request's data and
     * state.
     */
    private val _schoolsRequest = Transformations.map(refresh) {
        if (it == null) {
            return@map null
        } else {
            return@map jobsRepository.getJobsData()
        }
    }

    private val _schoolsData = Transformations.switchMap(_schoolsRequest) {
        return@switchMap it?.data
    }

    /**
     * Forwards each non-null network state. When a request fails before any list exists, _schools
     * gets an empty list, so the list chain shows an empty result instead of waiting.
     */
    val schoolsState: LiveData<NetworkState> = Transformations.switchMap(_schoolsRequest) {
        return@switchMap it?.networkState
    }.let {
        return@let MediatorLiveData<NetworkState>().apply {
            addSource(it) {
                if (it == null) {
                    return@addSource
                }
                value = it
                if (it?.status == Status.FAILED && _schools.value == null) {
                    _schools.value = listOf()
                }
            }
        }
    }

    private val _localSchools = jobsRepository.getFilteredSimpleSchools()

    private val _countUnsyncedSubjects = jobsRepository.countUnsyncedSubjects()

    private val _schools = MediatorLiveData<List<SchoolItem>>().apply {
        addSource(_schoolsData) {
            if (it == null) {
                return@addSource
            }
            if ((Log.isLoggable(loggerTag, Log.INFO))) {
                Log.i(loggerTag, "_schools Mediator called from network: ${it.size}")
            }
            // Network rows are not shown directly: they are merged into storage, and this source
            // sets a value only when the merged result is empty and no list exists yet.
            uiScope.launch {
                if ((Log.isLoggable(loggerTag, Log.INFO))) {
                    Log.i(loggerTag, "Schools loaded from network: ${it.size}")
                }
                val schools = jobsRepository.mergeSchools(it)
                if (value == null && schools.isEmpty()) {
                    value = listOf()
                }
                // Every network load ends with a sync of the jobs, passing false.
                syncHelper.syncJobs(false)

            }
        }

        addSource(_localSchools) {
            // The first empty database result only starts the network load. Later empty results
            // fall through and are shown as an empty list.
            if (it.isEmpty() && !didLoadInital) {
                if ((Log.isLoggable(loggerTag, Log.INFO))) {
                    Log.i(loggerTag, "No schools. Initial load")
                }
                loadInitial()
                return@addSource
            }

            if ((Log.isLoggable(loggerTag, Log.INFO))) {
                Log.i(loggerTag, "Schools loaded from DB: ${it.size} FirstJob: ${it.firstOrNull()?.name}")
            }
            // Conversion runs off the main thread in convertList.
            uiScope.launch {
                val schools = convertList(it)
                if ((Log.isLoggable(loggerTag, Log.INFO))) {
                    Log.i(loggerTag, "_schools Mediator executing callback: ${it.size}")
                }
                // Lists convert in any order: only the latest one is shown.
                if (it === _localSchools.value) value = schools
                // Each database result containing a school whose sync state is "NONE" starts
                // another syncJobs(true).
                val needSync = it.any { it.studentsSyncState == "NONE" }
                if (needSync) {
                    //A job needs to sync
                    syncHelper.syncJobs(true)
                }

            }
        }
    }

    /**
     * Starts as DATEDESC, which matches the default used inside jobsToDisplay.
     */
    val _jobSort = MutableLiveData(JobSort.DATEDESC)

    val filter = MutableLiveData<EnumSet<FilterOption>>(EnumSet.of(FilterOption.ALL))

    /**
     * The local variables keep the latest value from each source. Nothing is emitted until a
     * school list has arrived.
     */
    private val _filteredJobs = MediatorLiveData<List<SchoolItem>>().apply {
        var schools: List<SchoolItem>? = null
        var filter: EnumSet<FilterOption> = EnumSet.of(FilterOption.ALL)

        fun updateValue() {

            val models = schools ?: return

            // ALL takes precedence: the list passes unfiltered even if other options are also in
            // the set.
            if (filter.contains(FilterOption.ALL)) {
                postValue(models)
                return
            }

            // The options are alternatives, not requirements. With {PUBLISHED, SYNCED}, a row that
            // has status "onsale" or has sync enabled is kept.
            val filteredModels = models.filter {
                if (filter.contains(FilterOption.PUBLISHED) && it.jobStatus == "onsale") {
                    return@filter true
                }
                if (filter.contains(FilterOption.SYNCED) && it.syncEnabled) {
                    return@filter true
                }
                return@filter false
            }
            postValue(filteredModels)

        }

        addSource(_schools) {
            if (it == null) {
                return@addSource
            }
            schools = it
            updateValue()
        }
        addSource(this@SelectJobViewModel.filter) {
            filter = it
            updateValue()
        }
    }

    val filterSearch = MutableLiveData<String>("")

    /**
     * Matches the search text as a substring of the name, ignoring case, so "north" keeps "North
     * Hill". An empty text keeps every row.
     */
    private val _filterSearchSchools = MediatorLiveData<List<SchoolItem>>().apply {
        var schools: List<SchoolItem>? = null
        var filter = ""

        fun updateValue() {
            val models = schools ?: return
            if (filter.isEmpty()) {
                postValue(models)
                return
            }
            val jobs = models.filter {
                it.name.contains(filter, true)
            }
            postValue(jobs)
        }

        addSource(_filteredJobs) {
            if (it == null) {
                return@addSource
            }
            schools = it
            updateValue()
        }
        addSource(filterSearch) {
            filter = it
            updateValue()
        }

    }

    /**
     * Sorts the searched rows by the current JobSort. A new list arrives from either source,
     * re-sorted every time.
     */
    val jobsToDisplay = MediatorLiveData<List<SchoolItem>>().apply {
        var schools: List<SchoolItem>? = null
        var sort = JobSort.DATEDESC

        fun updateValue() {
            var models = schools ?: return
            models = when (sort) {
                JobSort.DATEASC -> models.sortedBy { it.date }
                JobSort.DATEDESC -> models.sortedByDescending { it.date }
                JobSort.NAMEASC -> models.sortedBy { it.name }
                JobSort.NAMEDESC -> models.sortedByDescending { it.name }
                else -> models
            }
            postValue(models)
        }

        addSource(_filterSearchSchools) {
            if (it == null) {
                return@addSource
            }
            schools = it
            updateValue()
        }
        addSource(_jobSort) {
            sort = it
            updateValue()
        }
    }

    /**
     * Emits only after both sources have reported. Example: 3 sync-enabled schools with 1
     * completed give 1 of 3. A first unsynced count of 10 sets the subject total to 10 with 0
     * synced. A later count of 4 means 6 are synced, so the result is (7, 13).
     */
    val syncProgress: LiveData<SchoolSyncProgress> = MediatorLiveData<SchoolSyncProgress>().apply {
        var schoolSynced: Int? = null
        var schoolTotal: Int? = null
        var subjectSynced: Int? = null
        var subjectTotal: Int? = null

        fun calcProgress() {
            val schoolSynced = schoolSynced ?: return
            val schoolTotal = schoolTotal ?: return
            val subjectSynced = subjectSynced ?: return
            val subjectTotal = subjectTotal ?: return
            postValue(SchoolSyncProgress(schoolSynced + subjectSynced, schoolTotal + subjectTotal))
        }

        addSource(_schools) {
            schoolSynced = it.count { it.syncCompleted && it.syncEnabled }
            schoolTotal = it.count { it.syncEnabled }
            calcProgress()
        }
        addSource(_countUnsyncedSubjects) {
            // The subject total only grows: it is the highest unsynced count seen so far, so a
            // count rising to 12 resets synced subjects to 0.
            if (subjectTotal == null || it > subjectTotal!!) {
                subjectTotal = it
            }
            subjectSynced = subjectTotal!! - it
            calcProgress()
        }
    }


    /**
     * Also lets the next loadInitial start a request.
     */
    fun clearRequest() {
        refresh.value = null
    }

    /**
     * Starts a request only when none is set, so a request already in progress is not restarted;
     * refresh() always starts a new one.
     */
    fun loadInitial() {
        didLoadInital = true
        if (refresh.value == null) {
            refresh.value = true
        }
    }

    fun refresh() {
        refresh.value = true
    }

    fun tapFilter() {

    }

    fun tapSortByDate(ascending: Boolean) {
        val sort = if (ascending) {
            JobSort.DATEASC
        } else {
            JobSort.DATEDESC
        }
        _jobSort.postValue(sort)
    }

    fun tapSortByName(ascending: Boolean) {
        val sort = if (ascending) {
            JobSort.NAMEASC
        } else {
            JobSort.NAMEDESC
        }
        _jobSort.postValue(sort)

    }

    /**
     * The success and failure callbacks go to the repository, which decides when to call them; the
     * periodic sync restart follows the dbAsync block.
     */
    fun toggleSync(jobId: String,
                   isNetworkAvailable: Boolean,
                   onSuccess: (() -> Unit)?,
                   onFailure: (String) -> Unit) {
        uiScope.launch {
            dbAsync {
                jobsRepository.toggleSync(jobId, isNetworkAvailable, onSuccess, onFailure)
            }
            syncHelper.tryRestartPeriodicSync()
        }
    }

    /**
     * A state of "COMPLETED" marks a row synced. A date that toDate cannot turn into a Date
     * becomes the current time, so such a job sorts as newest under DATEDESC.
     */
    private suspend fun convertList(list: List<SimpleSchool>) = withContext(Dispatchers.Default) {
        val ISO8601 = PDUtility.getNewUTCDateFormatter()
        return@withContext list.map {
            SchoolItem(id = it.id, name = it.name, syncCompleted = it.studentsSyncState == "COMPLETED", checkedIn = it.studentsCompleted, totalSubjects = it.studentsCount, date = it.date.toDate(ISO8601)
                    ?: Date(), syncEnabled = it.syncEnabled, jobStatus = it.jobStatus)
        }
    }

    companion object {
        private val NEWEST_FIRST = Comparator<SimpleSchool> { a, b ->
            return@Comparator b.name.compareTo(a.name)
        }
    }
}
