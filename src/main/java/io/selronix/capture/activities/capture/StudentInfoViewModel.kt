/*
 * Backs a screen for one subject in a job. It exposes the subject, the job's field list and the
 * two combined as LiveData, and reports progress through NetworkState LiveData. Offline actions
 * write the changed subject to the local database with its sync error cleared, then ask SyncHelper
 * to restart periodic sync. Online actions call the repository's API methods and post results from
 * their callbacks. Every action reads student.value, so until that LiveData has emitted, each one
 * either reports an error state or does nothing.
 */
package io.selronix.capture.activities.capture

import android.app.Application
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.selronix.capture.R
import io.selronix.capture.UtilJava
import io.selronix.capture.activities.students.Field
import io.selronix.capture.activities.students.blank
import io.selronix.capture.activities.students.fileWithUniqueName
import io.selronix.capture.buildJson
import io.selronix.capture.combineLatest
import io.selronix.capture.common.BaseViewModel
import io.selronix.capture.common.decodeSampledBitmap
import io.selronix.capture.common.default
import io.selronix.capture.common.logErrorSilent
import io.selronix.capture.copyFile
import io.selronix.capture.database.Subject
import io.selronix.capture.letIfNotEmpty
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.networking.Status
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.startup.Session
import io.selronix.capture.sync.SyncHelper
import io.selronix.capture.tryOrLog
import io.selronix.capture.tryOrNull
import io.selronix.capture.writeToPath
import java.io.File
import kotlinx.coroutines.launch

/**
 * The id only seeds the subject lookup, while jobId scopes every repository query and API call
 * made here.
 */
class StudentInfoViewModel(
    id: String,
    private val jobId: String,
    private val repo: JobsRepository,
    private val syncHelper: SyncHelper,
    private val session: Session,
    app: Application
) : BaseViewModel(app) {

    /**
     * Backs addPhotoState, but removePhoto reports into it too, so observers of addPhotoState also
     * see photo removal progress.
     */
    private val _state = MutableLiveData<NetworkState>()
    val addPhotoState: LiveData<NetworkState> = _state
    /**
     * Immediate failures are set with value on the calling thread, while progress and results are
     * sent with postValue.
     */
    val markAbsentState = MutableLiveData<NetworkState>()
    val updateStudentState = MutableLiveData<NetworkState>()

    /**
     * One shared failure state, used whenever a photo step returns no file or there is no current
     * subject.
     */
    val errUnableToAddPhoto = NetworkState(
        Status.FAILED,
        app.getString(R.string.unable_to_add_photo)
    )

    /**
     * Created when the ViewModel is built. The mkdirs result is ignored here, but addPhotoSync
     * checks the folder again before writing.
     */
    val subjectsFolder = File(app.filesDir, "subjects").apply { mkdirs() }
    private val cacheFolder = File(app.cacheDir, "subjects").apply { mkdirs() }

    /**
     * Starts as the constructor id. Through switchMap, student reloads from the repository
     * whenever this value changes.
     */
    private val _ids = MutableLiveData<String>().default(id)
    val student: LiveData<Subject> = Transformations.switchMap(_ids) {
        repo.loadStudentById(it, jobId)
    }

    val allStudents = repo.loadStudents(jobId)
    /**
     * Rebuilt on every emission of allStudents. access_id is appended each time, so the list holds
     * it even when there are no students.
     */
    val allFields: LiveData<List<Field>> = Transformations.map(allStudents) {
        val fields = Field.buildFromSubjectList(it).toMutableList()
        fields.add(Field("access_id")) //auto add this field!
        fields
    }

    /**
     * Pairs the latest fields, as an array, with the latest subject. Null fields give a null
     * array.
     */
    var allFieldsAndStudents: MediatorLiveData<FieldsAndSubject> =
        allFields.combineLatest(student) { fields, student -> FieldsAndSubject(fields?.toTypedArray(), student) }


    /**
     * Offline path: the change is written to the local database and left for periodic sync.
     */
    private fun setAbsent(absent: Boolean) {
        val currentStudent = student.value

        if (null == currentStudent) {
            markAbsentState.value =
                NetworkState.error(app.getString(R.string.unable_to_mark_absent))
            return
        }

        uiScope.launch {
            markAbsentState.postValue(NetworkState.LOADING)

            // If the flag already matches, nothing is written and sync is not restarted, but
            // LOADING and then LOADED are still posted.
            if (currentStudent.absent != absent) {
                dbAsync {
                    repo.updateStudent(
                        currentStudent.copy(
                            absent = absent,
                            syncError = null,
                            syncErrorCount = 0,
                            isDirty = true
                        )
                    )
                }
                syncHelper.tryRestartPeriodicSync()
            }

            markAbsentState.postValue(NetworkState.LOADED)
        }
    }

    /**
     * Online path. Unlike setAbsent, it returns without posting any state when the flag already
     * matches.
     */
    private fun setAbsentApi(absent: Boolean) {
        val currentStudent = student.value

        if (null == currentStudent) {
            markAbsentState.value =
                NetworkState.error(app.getString(R.string.unable_to_mark_absent))
            return
        } else if (currentStudent.absent == absent) {
            return
        }

        markAbsentState.postValue(NetworkState.LOADING)
        val savedStudent = currentStudent.copy(absent = absent)
        // On success, the subject returned by the API is saved locally before LOADED is posted. On
        // failure, the API's state is posted unchanged.
        repo.updateSubjectApi(jobId, savedStudent, {
            repo.updateStudent(it)
            markAbsentState.postValue(NetworkState.LOADED)
        }, {
            markAbsentState.postValue(it)
        })
    }

    fun updateSubjectAPI(
        newSubject: Subject,
        onSuccess: ((subject: Subject) -> Unit)? = null,
        onError: ((networkState: NetworkState) -> Unit)? = null
    ) {
        repo.updateSubjectApi(jobId, newSubject, onSuccess, onError)
    }

    /**
     * The image is decoded within 800 by 800 bounds. The decoded bitmap is recycled after the save
     * whether or not it succeeded, because it was created here.
     */
    private fun addPhotoSync(uri: Uri, jobName: String, subject: Subject): File? {

        val resolver = app.contentResolver
        val bitmap = uri.decodeSampledBitmap(resolver, 800, 800) ?: return null
        val result = addPhotoSync(bitmap, jobName, subject)
        bitmap.recycle()
        return result
    }

    private fun addPhotoSync(bitmap: Bitmap, jobName: String, subject: Subject): File? {

        // An empty bitmap sets the error state directly with value, so this path must run on the
        // main thread.
        if (bitmap.allocationByteCount < 1) {
            _state.value = errUnableToAddPhoto
            return null
        }

        if (!subjectsFolder.exists() && !subjectsFolder.mkdirs()) {
            "Could not create subject folder".logErrorSilent()
            return null
        }

        // For example, with the ToggleHighRes preference on, quality is 100. When it is off or
        // unset, quality is 90.
        val quality = if (session.prefs.getBoolean("ToggleHighRes", false)) 100 else 90
        // When no unique file name is produced, the method returns null and
        // savePhotoToCurrentStudent reports the failure.
        val file =
            subject.fileWithUniqueName(subjectsFolder, jobName) ?: return null

        val json = subject.buildJson()

        // The bitmap is written together with the subject's JSON. tryOrNull turns any thrown error
        // into a null savedFile.
        val savedFile = tryOrNull {
            bitmap.writeToPath(file.absolutePath, json, quality)
            file
        }

        // A failed write keeps nothing: the partial file is deleted and nothing reaches the album.
        if (savedFile == null || !savedFile.exists()) {
            "File did not save..".logErrorSilent()
            file.delete()
            return null
        }

        val fileName = file.name

        val albumPath = buildAlbumDir(jobName, fileName)

        // also copy the photo into the public Pictures album and let the media scanner index it
        tryOrLog("Saving Bitmap to Album") {
            val jobPhotoFile = File(albumPath)
            file.copyFile(jobPhotoFile)

            MediaScannerConnection.scanFile(app, arrayOf(albumPath), null, null)
        }

        return savedFile
    }

    /**
     * Returns the path of the photo file inside Pictures/<job folder>, not the folder itself. The
     * folder name comes from the job name and is made valid for FAT file systems.
     */
    private fun buildAlbumDir(jobName: String, fileName: String): String {
        val picturePath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )

        val folderName = UtilJava.buildValidFatFilename(jobName)
        val pathSeparator = File.separator
        val photoPath = File("${picturePath.absolutePath}$pathSeparator${folderName}$pathSeparator")
        photoPath.mkdirs()

        photoPath.exists()
        return photoPath.absolutePath + pathSeparator + fileName
    }


    /**
     * Reads the photo from a Uri. Decoding and writing run synchronously on the calling thread,
     * which must be the main thread because the state is set with value.
     */
    fun addExistingPhoto(image: Uri, jobName: String, saveOffline: Boolean) {
        savePhotoToCurrentStudent(saveOffline) { addPhotoSync(image, jobName, it) }
    }

    /**
     * Same as addExistingPhoto, but takes a bitmap that is already in memory. That bitmap is not
     * recycled here.
     */
    fun addPhoto(image: Bitmap, jobName: String, saveOffline: Boolean) {
        savePhotoToCurrentStudent(saveOffline) { addPhotoSync(image, jobName, it) }
    }

    /**
     * Resets the photo and absence states. updateStudentState is not touched.
     */
    fun clearError() {
        _state.value = null
        markAbsentState.value = null
    }

    /**
     * A blank or null value is valid only when no subject in the job has any student id. For
     * example, a count of 3 gives false. A non-blank value is valid only when no subject has that
     * exact id. A null count is treated as 0.
     */
    fun isStudentIdValid(value: String?, onResult: (Boolean) -> Unit) {

        uiScope.launch {
            val numWithAnyStudentId = dbAsync {
                repo.countNumStudentId(jobId)
            } ?: 0

            if (null == value || String.blank(value)) {
                onResult(numWithAnyStudentId == 0)
                return@launch
            }

            val numWithStudentId = dbAsync {
                repo.countNumWithStudentId(jobId, value)
            } ?: 0

            onResult(numWithStudentId == 0)
        }
    }

    fun markAbsent(saveOffline: Boolean) {
        if (saveOffline) {
            setAbsent(true)
        } else {
            setAbsentApi(true)
        }
    }

    /**
     * The order is: check the subject, post LOADING, build the file synchronously, then save it
     * offline or upload it. A null file stops the method with errUnableToAddPhoto.
     */
    fun savePhotoToCurrentStudent(
        saveOffline: Boolean,
        getImageFile: (subject: Subject) -> File?
    ) {

        val currentStudent = student.value
        if (null == currentStudent) {
            _state.value = errUnableToAddPhoto
            return
        }

        _state.value = NetworkState.LOADING

        val file = getImageFile(currentStudent)

        if (file == null) {
            _state.value = errUnableToAddPhoto
            return
        }

        // Offline, the old local photo is deleted unless it is the same path. The subject stops
        // being absent. isDirty becomes true only if the subject was absent or already dirty. For
        // example, absent=false and isDirty=false leaves it false.
        if (saveOffline) {

            uiScope.launch {
                dbAsync {
                    val previousPhoto = currentStudent.localPhotoPath
                    if (!previousPhoto.isNullOrEmpty() && previousPhoto != file.absolutePath) {
                        File(previousPhoto).delete()
                    }

                    val newPhoto = file.absolutePath
                    val updatedStudent = currentStudent.copy(
                        absent = false,
                        syncError = null,
                        syncErrorCount = 0,
                        localPhotoPath = newPhoto,
                        localPhotoName = file.name,
                        isDirty = currentStudent.absent || currentStudent.isDirty
                    )
                    repo.updateStudent(updatedStudent)
                    updatedStudent
                }

                _state.postValue(NetworkState.LOADED)
                syncHelper.tryRestartPeriodicSync()
            }

        } else {
            // Online, the local file is deleted after both success and failure. The local subject
            // row is not updated on this path.
            repo.uploadPhoto(
                jobId, currentStudent, file.absolutePath,
                {
                    file.delete()
                    _state.postValue(NetworkState.LOADED)
                },
                {
                    file.delete()
                    _state.postValue(it)
                }
            )
        }
    }

    //this deletes the photo and removes from student and database
    fun removePhoto() {
        val currentStudent = student.value

        if (null == currentStudent) {
            _state.value =
                NetworkState.error(app.getString(R.string.unable_to_remove_photo))
            return
        }

        uiScope.launch {
            _state.postValue(NetworkState.LOADING)

            dbAsync {
                // Deletes both the local photo and the cached online photo when their paths are
                // not empty. The local path and name are set to empty strings, not null. isDirty
                // takes the old absent value, because clearing absent is the only change that
                // needs syncing.
                currentStudent.localPhotoPath?.letIfNotEmpty { File(it).delete() }
                currentStudent.cachedOnlinePhotoPath?.letIfNotEmpty { File(it).delete() }
                val updatedStudent = currentStudent.copy(
                    absent = false,
                    syncError = null,
                    syncErrorCount = 0,
                    localPhotoPath = "",
                    localPhotoName = "",
                    isDirty = currentStudent.absent,
                    cachedOnlinePhotoPath = null
                )
                repo.updateStudent(updatedStudent)
                updatedStudent
            }

            _state.postValue(NetworkState.LOADED)
            syncHelper.tryRestartPeriodicSync()
        }
    }

    /**
     * Clears only the error fields of the given item, not of student.value. Its dirty flag is kept
     * as it is, so sync can retry it.
     */
    fun retrySyncError(item: Subject) {
        uiScope.launch {
            dbAsync {
                repo.updateStudent(item.copy(syncError = null, syncErrorCount = 0))
            }
            syncHelper.tryRestartPeriodicSync()
        }
    }

    fun unmarkAbsent(saveOffline: Boolean) {
        if (saveOffline) {
            setAbsent(false)
        } else {
            setAbsentApi(false)
        }
    }

    /**
     * Saves the given subject as dirty with its error cleared, and leaves the upload to periodic
     * sync.
     */
    fun updateSubject(newSubject: Subject) {
        uiScope.launch {
            dbAsync {
                repo.updateStudent(
                    newSubject.copy(
                        syncError = null,
                        syncErrorCount = 0,
                        isDirty = true
                    )
                )
            }
            syncHelper.tryRestartPeriodicSync()
        }
    }

}
