package io.selronix.capture.activities.students

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.selronix.capture.R
import io.selronix.capture.common.BaseViewModel
import io.selronix.capture.database.Subject
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.sync.SyncHelper
import kotlinx.coroutines.launch

class AddStudentViewModel(
        val galleryId: String,
        private val syncHelper: SyncHelper,
        val jobsRepository: JobsRepository,
        app: Application
) : BaseViewModel(app) {

    private val _state = MutableLiveData<NetworkState>()
    val state: LiveData<NetworkState> = _state

    private suspend fun insertSubject(subject: Subject) {
        // A missing row id counts as a failed insert
        val id = dbAsync { jobsRepository.insertStudent(subject) } ?: -1L
        // Zero and above is a real row id; -1 marks failure.
        if (id >= 0) {
            syncHelper.tryRestartPeriodicSync()
            _state.value = NetworkState.LOADED
        } else {
            _state.value =
                    NetworkState.error(app.getString(R.string.error_failed_add_person))
        }
    }

    private fun uploadSubject(subject: Subject) {
        jobsRepository.uploadSubject(galleryId, subject,
                success = { _state.value = NetworkState.LOADED },
                failure = { error -> _state.value = error }
        )
    }

    fun addStudent(subject: Subject, syncEnabled: Boolean) {
        uiScope.launch {
            _state.value = NetworkState.LOADING
            // A student id that already exists in this gallery is reported as an error and nothing
            // is saved; a null id skips this check.
            val existedStudent = subject.studentId?.let { studentId ->
                dbAsync { jobsRepository.getStudent(studentId, galleryId) }
            }
            existedStudent?.let {
                val message = app.getString(
                        R.string.error_subject_exists,
                        subject.studentId,
                        existedStudent.mergedName())
                _state.value = NetworkState.error(message)
                return@launch
            }

            // With sync on, the student is stored locally and periodic sync restarted; otherwise
            // it is uploaded directly.
            if (syncEnabled) {
                insertSubject(subject)
            } else {
                uploadSubject(subject)
            }
        }
    }

    fun getFieldList(onFields: (List<Field>) -> Unit) {
        uiScope.launch {
            val students = dbAsync { jobsRepository.loadAllStudentsSync(galleryId) } ?: emptyList()
            val fields = dbAsync { Field.buildFromSubjectList(students) } ?: ArrayList()
            onFields(fields)
        }
    }

    val addedFields = MutableLiveData<List<Field>>()

    fun isLoading(): Boolean {
        // Stays true from addStudent until a result or error is posted.
        return _state.value == NetworkState.LOADING
    }

    fun isStudentIdValid(studentId: String?, onResult: (Boolean) -> Unit) {
        val repo = jobsRepository
        uiScope.launch {
            val numWithNoStudentId = dbAsync {
                repo.countNumStudentId(galleryId)
            } ?: 0

            // A blank id passes only when countNumStudentId returns 0 for the gallery; a null
            // count from dbAsync counts as 0 and passes.
            if (studentId.isNullOrBlank()) {
                onResult(numWithNoStudentId == 0)
                return@launch
            }

            val numWithStudentId = dbAsync {
                repo.countNumWithStudentId(galleryId, studentId)
            } ?: 0
            onResult(numWithStudentId == 0)
        }
    }
}
