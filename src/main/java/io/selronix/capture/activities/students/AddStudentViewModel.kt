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

/**
 * Screen model for adding a student to the gallery identified by galleryId; results of every add
 * attempt are published through state rather than returned.
 */
class AddStudentViewModel(
        val galleryId: String,
        private val syncHelper: SyncHelper,
        val jobsRepository: JobsRepository,
        app: Application
) : BaseViewModel(app) {

    /**
     * Moves to LOADING when addStudent starts, then to LOADED or an error value; isLoading reads
     * it to tell whether an add is still in progress.
     */
    private val _state = MutableLiveData<NetworkState>()
    val state: LiveData<NetworkState> = _state

    private suspend fun insertSubject(subject: Subject) {
        // A missing row id counts as a failed insert
        val id = dbAsync { jobsRepository.insertStudent(subject) } ?: -1L
        // On success the periodic sync is restarted before LOADED is published, so observers that
        // react to LOADED see the sync already scheduled.
        if (id >= 0) {
            syncHelper.tryRestartPeriodicSync()
            _state.value = NetworkState.LOADED
        } else {
            _state.value =
                    NetworkState.error(app.getString(R.string.error_failed_add_person))
        }
    }

    /**
     * Sends the subject through the repository instead of storing it locally; the error callback's
     * value is published unchanged as the new state.
     */
    private fun uploadSubject(subject: Subject) {
        jobsRepository.uploadSubject(galleryId, subject,
                onSuccess = { _state.value = NetworkState.LOADED },
                onError = { error -> _state.value = error }
        )
    }

    /**
     * LOADING is set before the duplicate lookup, so the state changes even when the add is
     * rejected. The lookup runs only when studentId is non-null; a null id skips it and goes
     * straight to insert or upload.
     */
    fun addStudent(subject: Subject, syncEnabled: Boolean) {
        uiScope.launch {
            _state.value = NetworkState.LOADING
            val existedStudent = subject.studentId?.let { studentId ->
                dbAsync { jobsRepository.getStudent(studentId, galleryId) }
            }
            // A student already stored with the same id and gallery stops the add; the error
            // message is built from the id and that student's merged name.
            existedStudent?.let {
                val message = app.getString(
                        R.string.error_subject_exists,
                        subject.studentId,
                        existedStudent.mergedName())
                _state.value = NetworkState.error(message)
                return@launch
            }

            // syncEnabled picks between a local insert followed by sync and a direct upload.
            if (syncEnabled) {
                insertSubject(subject)
            } else {
                uploadSubject(subject)
            }
        }
    }

    /**
     * Loads every student in the gallery, falling back to an empty list if the load returns null,
     * and builds the field list from them. The callback runs inside uiScope after both steps
     * finish.
     */
    fun getFieldList(onFields: (List<Field>) -> Unit) {
        uiScope.launch {
            val students = dbAsync { jobsRepository.loadAllStudentsSync(galleryId) } ?: emptyList()
            val fields = dbAsync { Field.buildFromSubjectList(students) } ?: ArrayList()
            onFields(fields)
        }
    }

    val addedFields = MutableLiveData<List<Field>>()

    fun isLoading(): Boolean {
        return _state.value == NetworkState.LOADING
    }

    /**
     * Checks uniqueness within the gallery. A blank or null id is valid only when no student there
     * has any id. For example, with 3 students holding ids, a blank id gives 3 != 0, so the result
     * is false. A non-blank id is valid only when no student already uses it. A null count is
     * treated as 0, which makes the result true.
     */
    fun isStudentIdValid(studentId: String?, onResult: (Boolean) -> Unit) {
        val repo = jobsRepository
        uiScope.launch {
            val numWithAnyStudentId = dbAsync {
                repo.countNumStudentId(galleryId)
            } ?: 0

            if (studentId.isNullOrBlank()) {
                onResult(numWithAnyStudentId == 0)
                return@launch
            }

            val numWithStudentId = dbAsync {
                repo.countNumWithStudentId(galleryId, studentId)
            } ?: 0
            onResult(numWithStudentId == 0)
        }
    }
}

/**
 * Declared on String.Companion so they can be called as String.blank(x) and String.notBlank(x).
 */
fun String.Companion.blank(value: String?): Boolean = value.isNullOrBlank()
fun String.Companion.notBlank(value: String?): Boolean = !value.isNullOrBlank()

/**
 * Returns true only when the key is one of the writable keys below and the value differs. Null and
 * blank count as equal, so replacing null with "" returns false. Unknown keys, and "access_id",
 * which is readable but never written here, leave the subject untouched and return false.
 */
fun Subject.updateFieldWithValue(field: Field, value: String?) : Boolean {
    val curValue: String? = valueForField(field)
    if (String.blank(curValue) && String.blank(value)) return false
    if (curValue == value) {
        return false
    }
    when(field.key) {
        "home_room"->{
            homeRoom = value
            return true
        }
        "instructor"->{
            instructor = value
            return true
        }
        "organization"->{
            organization = value
            return true
        }
        "department"->{
            department = value
            return true
        }
        "position"->{
            position = value
            return true
        }
        "division"->{
            division = value
            return true
        }
        "session_start"->{
            sessionStart = value
            return true
        }
        "track"->{
            track = value
            return true
        }
        "phone"->{
            phone = value
            return true
        }
        "other"->{
            other1 = value
            return true
        }
        "grade"->{
            grade = value
            return true
        }
        "event"->{
            event = value
            return true
        }
        "email"->{
            email = value
            return true
        }
        "coach"->{
            coach = value
            return true
        }
        "team"->{
            team = value
            return true
        }
        "sport_type"->{
            sportType = value
            return true
        }
        "session_end"->{
            sessionEnd = value
            return true
        }
        "last_name"->{
            lastName = value
            return true
        }
        "subject_id"->{
            subjectId = value
            return true
        }
        "school"->{
            school = value
            return true
        }
        "period"->{
            // Non-numeric or null input becomes 0: "3" sets 3, while "x" and null set 0.
            period = value?.toIntOrNull() ?: 0
            return true
        }
        "student_id"->{
            studentId = value
            return true
        }
        "league"->{
            league = value
            return true
        }
        "other_3"->{
            other3 = value
            return true
        }
        "other_2"->{
            other2 = value
            return true
        }
        "absent"->{
            // Kotlin's toBoolean is true only for "true" in any letter case, so "yes" or "1" store
            // false.
            absent = value?.toBoolean() ?: false
            return true
        }
        "teacher"->{
            teacher = value
            return true
        }
        "email_3"->{
            email3 = value
            return true
        }
        "email_2"->{
            email2 = value
            return true
        }
        "first_name"->{
            firstName = value
            return true
        }
    }
    return false
}
/**
 * Reads the property that updateFieldWithValue writes for the same key, with "other" mapping to
 * other1. Returns null for unknown keys.
 */
fun Subject.valueForField(field: Field) : String? {
    when(field.key) {
        "access_id"->{
            return accessId
        }
        "home_room"->{
            return homeRoom
        }
        "instructor"->{
            return instructor
        }
        "organization"->{
            return organization
        }
        "department"->{
            return department
        }
        "position"->{
            return position
        }
        "division"->{
            return division
        }
        "session_start"->{
            return sessionStart
        }
        "track"->{
            return track
        }
        "phone"->{
            return phone
        }
        "other"->{
            return other1
        }
        "grade"->{
            return grade
        }
        "event"->{
            return event
        }
        "email"->{
            return email
        }
        "coach"->{
            return coach
        }
        "team"->{
            return team
        }
        "sport_type"->{
            return sportType
        }
        "session_end"->{
            return sessionEnd
        }
        "last_name"->{
            return lastName
        }
        "subject_id"->{
            return subjectId
        }
        "school"->{
            return school
        }
        "period"->{
            // Because period is turned into text, this key never yields null: a stored 0 reads as
            // "0".
            return period.toString()
        }
        "student_id"->{
            return studentId
        }
        "league"->{
            return league
        }
        "other_3"->{
            return other3
        }
        "other_2"->{
            return other2
        }
        "absent"->{
            // Because absent is turned into text, this key always yields "true" or "false".
            return absent.toString()
        }
        "teacher"->{
            return teacher
        }
        "email_3"->{
            return email3
        }
        "email_2"->{
            return email2
        }
        "first_name"->{
            return firstName
        }
    }
    return null
}
