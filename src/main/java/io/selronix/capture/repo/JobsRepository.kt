/*
 * Stands between the jobs API, the local database and the current user: it reads jobs and students
 * through local DAOs, merges server lists into them, and sends new students, edits and photos back
 * to the server. Most public methods wrap their work in runBlocking on dbThread, a single-thread
 * dispatcher, so the caller waits and database work runs one block at a time. Helpers with a
 * leading underscore, or with no wrapper, call the DAOs directly and are used from inside such
 * blocks. Job lists are narrowed by job id sets that are cached per user and reloaded when the
 * user changes. Failed uploads are tracked per student through syncErrorCount and syncError by
 * countError.
 */
package io.selronix.capture.repo

import android.app.Application
import android.util.Base64
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.selronix.capture.letIfNotEmpty
import io.selronix.capture.mergeNewData
import io.selronix.capture.tryOrLog
import io.selronix.capture.activities.students.filter.FilterTypeItem
import io.selronix.capture.activities.students.uploadName
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.database.Job
import io.selronix.capture.database.PDUser
import io.selronix.capture.database.SimpleSchool
import io.selronix.capture.database.Subject
import io.selronix.capture.database.autoCompleteForField
import io.selronix.capture.database.filteredSubjects
import io.selronix.capture.database.filteredSubjectsLive
import io.selronix.capture.networking.APIRequest
import io.selronix.capture.networking.ApiException
import io.selronix.capture.networking.CreateSubjectsData
import io.selronix.capture.networking.JobsApi
import io.selronix.capture.networking.LiveModelCallback
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.networking.OnlineData
import io.selronix.capture.networking.UpdateStudentData
import io.selronix.capture.networking.apiCall
import io.selronix.capture.repo.updateStudentsIndividually as updateStudentsIndividuallyExt
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * userRepo supplies the current user and that user's job id sets. Sync helpers such as
 * UserJobRelationshipSync and UploadStudentPhoto are handed this repository, which is why api and
 * userRepo are internal.
 */
class JobsRepository(internal val api: JobsApi, private val db: CaptureDB, private val app: Application, internal val userRepo: UserRepository) {

    /**
     * Job id sets for the current user. They are reused until the user changes or the set is
     * empty; see fetchJobIdList and fetchJobIdListAll.
     */
    internal var _jobIdList = setOf<String>()
    internal var _jobIdAllList = setOf<String>()
    /**
     * The users the two sets above were loaded for, compared with equals against the current user.
     */
    private var _cachedUser: PDUser? = null
    private var _cachedUserAll: PDUser? = null
    /**
     * One thread, so every runBlocking(dbThread) block runs in turn with the others, never in
     * parallel, and the calling thread waits until its block ends.
     */
    internal val dbThread: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * Follows userRepo.currentId: each new id swaps in the schools query for that id, and a null
     * id is passed on as an empty string.
     */
    private val filteredSimpleSchools = Transformations.switchMap(userRepo.currentId) {
        Log.d("idk", "filteredSimpleSchools: ${it ?: ""}")
        simpleSchools(it ?: "")
    }

    /**
     * Returns only the jobs in the current user's job id set, which fetchJobIdList caps at 800
     * ids.
     */
    fun getJobs(): List<Job> {
        return runBlocking(dbThread) {
            db.schoolsDao().fetchAllInJobList(fetchJobIdList())
        }
    }

    /**
     * Has no runBlocking of its own, so it is called from inside a dbThread block such as
     * mergeSchools.
     */
    private fun fetchAllInJobList(): List<Job> {
        return db.schoolsDao().fetchAllInJobList(fetchJobIdListAll())
    }

    /**
     * Returns at once with empty LiveData holders; LiveModelCallback fills them when the enqueued
     * request completes.
     */
    fun getJobsData(): OnlineData<List<Job>> {
        val data = OnlineData<List<Job>>(MutableLiveData(), MutableLiveData())

        api.getSchools().enqueue(LiveModelCallback(data, app))

        return data
    }

    /**
     * Local jobs are inserted and updated from the API list first. Links between the current user
     * and jobs are only written when a user is signed in.
     */
    fun mergeSchools(apiData: List<Job>): List<Job> {
        return runBlocking(dbThread) {
            val schoolsDao = db.schoolsDao()
            val userJobRelationshipDao = db.userJobRelationshipDao()
            val existing = schoolsDao.fetchAll()
            // This is read before the schools merge, so the relationship sync compares against the
            // user's jobs as they stood before this call changed anything.
            val allInJobs = fetchAllInJobList()
            val mergedItems = existing.mergeNewData(apiData, SchoolsItemsSync(schoolsDao))
            val userId = userRepo.currentUser()?.id ?: return@runBlocking mergedItems
            allInJobs.mergeNewData(apiData, UserJobRelationshipSync(userJobRelationshipDao, userId, this@JobsRepository))
            mergedItems
        }
    }

    fun countNumStudentId(jobId: String): Int {
        return runBlocking(dbThread) { db.studentsDao().countNumStudentId(jobId) }
    }

    fun countCheckedInStudents(jobId: String): LiveData<Int> {
        return db.studentsDao().countCheckedInWithJobId(jobId)
    }

    fun countStudents(jobId: String): LiveData<Int> {
        return db.studentsDao().countAllWithJobId(jobId)
    }

    fun countNumWithStudentId(jobId: String, studentId: String): Int {
        return runBlocking(dbThread) { db.studentsDao().countNumWithStudentId(jobId, studentId) }
    }

    fun loadStudents(jobId: String): LiveData<List<Subject>> {
        return db.studentsDao().allWithJobId(jobId)
    }

    fun loadStudents(jobId: String, allFilters: List<FilterTypeItem>, filterName: String?): LiveData<List<Subject>> {
        return db.studentsDao().filteredSubjectsLive(jobId, allFilters, filterName)
    }

    fun loadAllStudentsSync(jobId: String): List<Subject> {
        return runBlocking(dbThread) { db.studentsDao().getAllWithJobId(jobId) }
    }

    private fun loadAllStudentsSync(): List<Subject> {
        return db.studentsDao().fetchAll()
    }

    /**
     * Has no dbThread wrapper and runs on the calling thread, as it does when
     * clearCachedPhotosInJob calls it.
     */
    fun loadStudentsSync(jobId: String): List<Subject> {
        return db.studentsDao().allWithJobIdSync(jobId)
    }

    fun loadNotSyncedStudents(): List<Subject> {
        return runBlocking(dbThread) { db.studentsDao().notSyncedStudents() }
    }

    private fun loadNotSyncedStudentsSync(jobId: String): List<Subject> {
        return db.studentsDao().notSyncedStudents(jobId)
    }

    fun loadDirtyStudents(): List<Subject> {
        return runBlocking(dbThread) { db.studentsDao().syncedStudentsDirty() }
    }

    fun loadStudentsWithPhotos(): List<Subject> {
        return runBlocking(dbThread) { db.studentsDao().syncedStudentsWithPhoto() }
    }

    fun loadStudentsWithNewSessionPhoto(): List<Subject> {
        return runBlocking(dbThread) { db.studentsDao().syncedStudentsWithNewSessionPhoto() }
    }

    fun loadStudentsWithNoCachedPhoto(): List<Subject> {
        return runBlocking(dbThread) { db.studentsDao().syncedStudentsWithNoCachedPhoto() }
    }

    fun getStudent(studentId: String, jobId: String): Subject? {
        return runBlocking(dbThread) { db.studentsDao().getStudent(jobId, studentId) }
    }

    fun loadStudentById(id: String, jobId: String): LiveData<Subject> {
        return runBlocking(dbThread) { db.studentsDao().studentWithId(jobId, id) }
    }

    /**
     * Reconciles one job's server student list with the local rows. A server row is inserted when
     * no local row has its id, and updated when isDiff reports a change; otherwise it is left
     * alone. When partial is false, local rows of the job that are missing from the list are
     * marked deleted, not removed.
     */
    fun mergeWithLocalStudents(jobId: String, serverStudents: List<Subject>, partial: Boolean = false) {
        runBlocking(dbThread) {
            // All jobs are loaded, not only this one, so a server row is matched by id across
            // every local job.
            val localStudents = loadAllStudentsSync()
            val studentsInJob = localStudents.filter { it.jobId == jobId }
            val insertList = mutableListOf<Subject>()
            val deleteList = mutableListOf<Subject>()
            val partialDiffUpdate = mutableListOf<Subject>()
            // With no local rows at all, the whole server list is inserted as is, and everything
            // below, including the deleted marking, is skipped.
            if (localStudents.isEmpty() && serverStudents.isNotEmpty()) {
                tryOrLog("insertStudents1") { insertStudents(serverStudents) }
                return@runBlocking
            }
            val localStudentsMap = localStudents.associateBy { it.id }
            val uploadMarkerMap = localStudents.groupBy { it.uploadMarker }
            serverStudents.forEach { remoteStudent ->
                val localStudent = localStudentsMap[remoteStudent.id]
                when {
                    localStudent == null -> { // local is missing the remote
                        // A local row from before the upload is found through the marker: its id
                        // and its uploadMarker both equal the server row's uploadMarker. Example:
                        // local row id "A" with marker "A", against server row id "S1" with marker
                        // "A". S1 takes the merged data and is inserted, and row A is deleted.
                        val local = uploadMarkerMap[remoteStudent.uploadMarker]?.firstOrNull { it.id == remoteStudent.uploadMarker }
                        when {
                            local == null -> {
                                insertList.add(remoteStudent)
                            }
                        else -> {
                                remoteStudent.merge(local)
                                remoteStudent.jobId = jobId
                                insertList.add(remoteStudent)
                                deleteList.add(local)
                            }
                        }
                        Unit
                    }
                    localStudent.isDiff(remoteStudent) -> {
                        when {
                            // Here the dirty local row is the base and the server row is merged
                            // into it. In the other branch the server row is the base.
                            localStudent.isDirty -> { // merge remote into the dirty local
                                localStudent.merge(remoteStudent)
                                localStudent.jobId = jobId
                                partialDiffUpdate.add(localStudent)
                            }
                            else -> { // direct update
                                remoteStudent.merge(localStudent)
                                remoteStudent.jobId = jobId
                                partialDiffUpdate.add(remoteStudent)
                            }
                        }
                    }
                }
            }
            // Only a full list can show that a student is gone on the server, so a partial list
            // leaves missing rows untouched. Rows for which hasServerId is false, or which are
            // already deleted, are not marked.
            if(!partial) {
                val map = serverStudents.associateBy { it.id }
                studentsInJob.filter { it.hasServerId() }.forEach {
                    if (map[it.id] == null && !it.deleted) {
                        it.deleted = true
                        partialDiffUpdate.add(it)
                    }
                }
            }

            // Removal runs first, then insertion, then updates, all inside one tryOrLog block.
            tryOrLog {
                removeStudents(deleteList)
                insertStudents(insertList)
                _updateStudents(partialDiffUpdate)
            }

        }
    }

    /**
     * Calls the blocking merge directly, so the caller also waits for the merge to finish.
     */
    fun mergeWithLocalStudentsAsync(jobId: String, serverStudents: List<Subject>, partial: Boolean = false) {
        mergeWithLocalStudents(jobId, serverStudents, partial)
    }

    /**
     * insertStudents and removeStudents have no runBlocking wrapper and are called from inside
     * dbThread blocks.
     */
    internal fun insertStudents(list: List<Subject>) {
        db.studentsDao().insertList(list)
    }

    internal fun removeStudents(list: List<Subject>) {
        db.studentsDao().deleteList(list)
    }

    private fun _removeStudent(student: Subject) {
        db.studentsDao().delete(student)
    }

    fun removeStudent(student: Subject) {
        runBlocking(dbThread) { _removeStudent(student) }
    }

    /**
     * Underscore variants write directly and are meant for use inside dbThread blocks. The public
     * ones next to them wrap them in runBlocking(dbThread).
     */
    internal fun _insertStudent(student: Subject) = db.studentsDao().insert(student)

    fun insertStudent(student: Subject) = runBlocking(dbThread) { _insertStudent(student) }

    suspend fun createStudent(jobId: String, student: Subject): Subject {
        return app.apiCall {
            api.createStudent(jobId, student)
        }
    }

    suspend fun updateStudent(jobId: String, student: Subject): Subject {
        return app.apiCall {
            api.updateSubject(jobId, student.id, student)
        }
    }

    internal fun _updateStudent(student: Subject) = db.studentsDao().update(student)

    fun updateStudent(student: Subject) = runBlocking(dbThread) { _updateStudent(student) }

    internal fun _updateStudents(list: List<Subject>) = db.studentsDao().updateList(list)

    fun updateStudents(students: List<Subject>) = runBlocking(dbThread) { _updateStudents(students) }

    // Counts a failed sync; after the third failure the error is stored and no retry is wanted
    internal fun countError(subject: Subject, error: String?): Boolean {
        // Example: a count of 0 or 1 is raised to 1 or 2 and true is returned. At 2 the error text
        // is written and the count goes back to 0, so a later failure starts a new round. It
        // writes through _updateStudent directly, so it belongs inside a dbThread block.
        if (subject.syncErrorCount >= 2) {
            _updateStudent(subject.copy(syncError = error, syncErrorCount = 0))
            return false
        }
        _updateStudent(subject.copy(syncErrorCount = subject.syncErrorCount + 1))
        return true
    }

    suspend fun getStudents(jobId: String): List<Subject> {
        return app.apiCall {
            api.getStudents(jobId)
        }
    }

    fun getStudentsData(jobId: String): OnlineData<List<Subject>> {
        val data = OnlineData<List<Subject>>(MutableLiveData(), MutableLiveData())

        api.getStudents(jobId).enqueue(LiveModelCallback(data, app))

        return data
    }

    fun countUnsyncedSubjects(): LiveData<Int> {
        return db.studentsDao().countUnsynced()
    }

    fun loadSubjectsQuery(jobId: String, allFilters: List<FilterTypeItem>, filterName: String?) = runBlocking(dbThread) {
        db.studentsDao().filteredSubjects(jobId, allFilters, filterName)
    }

    fun loadAutoCompleteForField(jobId: String, field: String): List<String> = runBlocking(dbThread) {
        db.studentsDao().autoCompleteForField(jobId, field)
    }

    /**
     * Sends each unsynced student of the job through createStudent, one at a time, while the
     * caller waits on dbThread.
     */
    fun uploadStudentsIndividually(jobId: String) = runBlocking(dbThread) {
        val list = loadNotSyncedStudentsSync(jobId)
        // Unsynced students that already carry a stored sync error are not sent again here.
        val errorList = list.filter { it.syncError == null }

        // Each pass retries only the students that countError allowed another try. A student
        // starting at count 0 gets at most three attempts in one call before its error is stored.
        var again = true
        var currentList = errorList
        while(again) {
            again = false
            val failed = mutableListOf<Subject>()
            currentList.forEach {
                try {
                    val student = createStudent(jobId, it)
                    // The server's returned row, with the local photo merged in, replaces the local
                    // one, with error state cleared and dirty off.
                    student.merge(it)
                    _removeStudent(it)
                    _insertStudent(student.copy(syncError = null, syncErrorCount = 0, isDirty = false))
                } catch (e: ApiException) {
                    // An ApiException with code 0, or any other exception, is still counted but
                    // never asks for another pass. Only the students still failing are retried.
                    if (e.code != 0 && countError(it, e.errorData)) {
                        again = true
                        // The copy carries the raised count, so the next countError call sees the
                        // value just written.
                        failed.add(it.copy(syncErrorCount = it.syncErrorCount + 1))
                    }
                } catch (e: Exception) {
                    countError(it, e.localizedMessage)
                }
            }
            currentList = failed
        }
    }

    /**
     * Alias import: an unqualified updateStudentsIndividually here would resolve to this member
     * itself, because members win over extensions.
     */
    fun updateStudentsIndividually(list: List<Subject>) = runBlocking(dbThread) {
        updateStudentsIndividuallyExt(list)
    }

    /**
     * Each student is tried once, and failures are only counted. Students with a null jobId are
     * skipped without a request.
     */
    fun uploadPhotosIndividually(list: List<Subject>) = runBlocking(dbThread) {
        list.forEach {
            try {
                val student = uploadPhotoForStudent(it.jobId ?: return@forEach, it)
                _updateStudent(student.copy(syncError = null, syncErrorCount = 0))
            } catch (e: ApiException) {
                countError(it, e.errorData)
            } catch (e: Exception) {
                countError(it, e.localizedMessage)
            }
        }
    }

    private fun clearCachedPhotosInJob(jobId: String) {
        val students = loadStudentsSync(jobId)
        students.forEach {
            // The cached file is deleted only when its path is not empty. The fields are then
            // cleared in memory and written together by updateStudents.
            it.cachedOnlinePhotoPath?.letIfNotEmpty { path -> File(path).delete() }
            it.cachedOnlinePhotoPath = null
            it.syncError = null
            it.syncErrorCount = 0
        }
        updateStudents(students)
    }

    fun fetchJobIdListAll(): Set<String> {
        val user = userRepo.currentUser()
        // Reloads when the user has changed, including signing in or out, or when the cached set
        // is empty, so an empty result is fetched again on every call.
        if(user != _cachedUserAll || _jobIdAllList.isEmpty()) {
            _jobIdAllList = userRepo.jobIdListAllForCurrentUser()
            _cachedUserAll = user
        }
        // The cap keeps the first 800 ids in the set's iteration order and stores the trimmed set
        // back in the cache.
        if(_jobIdAllList.size > 800) _jobIdAllList = _jobIdAllList.take(800).toSet()
        return _jobIdAllList
    }

    fun fetchJobIdList(): Set<String> {
        val user = userRepo.currentUser()
        if(user != _cachedUser || _jobIdList.isEmpty()) {
            _jobIdList = userRepo.jobIdListForCurrentUser()
            _cachedUser = user
        }
        if(_jobIdList.size > 800) _jobIdList = _jobIdList.take(800).toSet()
        return _jobIdList
    }

    fun getFilteredSimpleSchools(): LiveData<List<SimpleSchool>> = filteredSimpleSchools

    fun simpleSchools(userId: String): LiveData<List<SimpleSchool>> {
        return db.schoolsDao().simpleSchoolsOld(userId)
    }

    fun getJob(jobId: String): Job? {
        return runBlocking(dbThread) { db.schoolsDao().fetchWithId(jobId) }
    }

    /**
     * Flips syncEnabled for the job and saves it. If the job is missing, it returns without
     * calling either callback.
     */
    suspend fun toggleSync(jobId: String, resetState: Boolean, onDone: (() -> Unit)?, onLimit: ((String) -> Unit)?) {
        val job = getJob(jobId) ?: return
        val newValue = !job.syncEnabled
        // Turning sync off deletes the job's cached photos, clears the students' error state and
        // marks the job's studentsSyncState as "COMPLETED".
        if(!newValue) {
            clearCachedPhotosInJob(jobId)
            job.syncEnabled = false
            job.studentsSyncState = "COMPLETED"
        } else {
            // The job being enabled is still off here, so it is not in the count. With five jobs
            // already on, a sixth is refused: onLimit gets the message on the main thread and
            // nothing is saved.
            if(countAllJobsWithSyncEnabled() >= 5) {
                if(onLimit != null) withContext(Dispatchers.Main) { onLimit("You can only have 5 jobs for offline use.") }
                return
            }
            job.syncEnabled = true
            // Without resetState, the job keeps its previous studentsSyncState.
            if(resetState) {
                job.studentsSyncState = "NONE"
            }
        }
        updateSchool(job)
        // Callbacks run on Dispatchers.Main, only after the job is saved.
        if(onDone != null) withContext(Dispatchers.Main) { onDone() }
    }

    fun allJobsWithSyncEnabled(): List<Job> = db.schoolsDao().fetchAllWithSyncEnabled()

    fun countAllJobsWithSyncEnabled(): Int = db.schoolsDao().countAllWithSyncEnabled()

    /**
     * Clears cached photos and turns sync off for every enabled job, leaving studentsSyncState as
     * it is. The DAO reads here run on the calling thread.
     */
    fun unsyncAllJobs() = allJobsWithSyncEnabled().forEach {
        clearCachedPhotosInJob(it.id)
        it.syncEnabled = false
        updateSchool(it)
    }

    /**
     * On success, the server's subject with its error state cleared is written on dbThread, and
     * then the caller's onSuccess receives that same copy.
     */
    fun updateSubjectApi(jobId: String, subject: Subject, onSuccess: ((Subject) -> Unit)? = null, onError: ((NetworkState) -> Unit)? = null): APIRequest<Subject> {
        return APIRequest(
            request = api.updateSubject(jobId, subject.id, subject),
            onSuccess = {
                val copy = it.copy(syncError = null, syncErrorCount = 0)
                runBlocking(dbThread) { _updateStudent(copy) }
                onSuccess?.invoke(copy)
            },
            onError = onError
        )
    }

    private fun apiCreateSubject(jobId: String, subject: Subject, onSuccess: ((Subject) -> Unit)? = null, onError: ((NetworkState) -> Unit)? = null): APIRequest<Subject> {
        return APIRequest(
            request = api.createStudent(jobId, subject),
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Only a successful create writes the server's subject locally; it is inserted on dbThread
     * before onSuccess runs.
     */
    fun uploadSubject(jobId: String, subject: Subject, onSuccess: ((Subject) -> Unit)? = null, onError: ((NetworkState) -> Unit)? = null) {
        apiCreateSubject(
            jobId,
            subject,
            onSuccess = {
                runBlocking(dbThread) { _insertStudent(it) }
                onSuccess?.invoke(it)
            },
            onError = onError
        )
    }

    fun uploadPhoto(jobId: String, subject: Subject, filePath: String, onSuccess: ((Subject) -> Unit)?, onError: ((NetworkState) -> Unit)?) {
        uploadPhotoForSubject(jobId, subject, filePath, onSuccess = {
            runBlocking(dbThread) { _updateStudent(subject) }
            onSuccess?.invoke(it)
        }, onError)
    }

    /**
     * The whole file is read into memory and Base64-encoded without line breaks into a data URI,
     * so the body grows by about a third: a 300 KB photo becomes about 400 KB of text.
     */
    private fun uploadPhotoForSubject(jobId: String, subject: Subject, filePath: String, onSuccess: ((Subject) -> Unit)?, onError: ((NetworkState) -> Unit)?): APIRequest<Subject> {
        val name = subject.uploadName(jobId)+".jpeg"
        val fileStream = FileInputStream(filePath)
        val bytes = fileStream.readBytes()
        fileStream.close()
        val base64String = "data:image/jpeg;base64,"+Base64.encodeToString(bytes, Base64.NO_WRAP)
        return APIRequest(
            request = api.updateSubjectPhoto(jobId, subject.id, UpdateStudentData(sessionPhotoAttachment = UpdateStudentData.SessionPhotoAttachment(
                content = base64String,
                contentType = "image/jpeg",
                filename = name
            ))),
            onSuccess = onSuccess,
            onError = onError
        )
    }

    // The upload name is the subject's uploadName plus ".jpeg", the same as uploadPhotoForSubject;
    // an emptied local photo is removed on the server.
    suspend fun uploadPhotoForStudent(jobId: String, subject: Subject): Subject =
        app.apiCall(UploadStudentPhoto(subject, jobId, this))

    /**
     * Creates all the given students in one request and returns the server's list; nothing is
     * written locally here.
     */
    suspend fun uploadStudents(jobId: String, students: List<Subject>): List<Subject> {
        return app.apiCall {
            api.createStudents(jobId, CreateSubjectsData(students))
        }
    }

    fun updateSchool(job: Job) {
        runBlocking(dbThread) { db.schoolsDao().update(job) }
    }

}
