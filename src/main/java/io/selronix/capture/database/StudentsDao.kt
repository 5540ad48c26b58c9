package io.selronix.capture.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

import w0.j_2

/**
 * Data Access Object
 * the class must be abstract or an interface
 */
@Dao
interface StudentsDao: IOnlineModelDao<Subject> {

	/*
	 * General
	 */

	@Query("SELECT * FROM $STUDENTS_TABLE")
	override fun fetchAll(): List<Subject>

	/**
	 * Includes rows marked deleted, unlike getStudent.
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE id = :id")
	fun fetchWithId(id: String): Subject?

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE jobId IS NULL")
	fun getAllWithNullJobId(): List<Subject>

	/**
	 * deleted != '1' also drops rows whose deleted is NULL. stuId breaks ties in orderNumber.
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE jobId = :jobId AND deleted != '1' ORDER BY orderNumber ASC, stuId ASC")
	fun allWithJobId(jobId: String): LiveData<List<Subject>>

	/**
	 * Same query as allWithJobId, run once on the calling thread instead of observed.
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE jobId = :jobId AND deleted != '1' ORDER BY orderNumber ASC, stuId ASC")
	fun allWithJobIdSync(jobId: String): List<Subject>

	@Query("SELECT DISTINCT * FROM $STUDENTS_TABLE WHERE jobId = :jobId AND deleted != '1' ORDER BY orderNumber ASC, stuId ASC")
	fun getAllWithJobId(jobId: String): List<Subject>

	@Query("SELECT COUNT(studid) FROM $STUDENTS_TABLE WHERE jobId = :jobId AND deleted != '1' ORDER BY orderNumber ASC, stuId ASC")
	fun countAllWithJobId(jobId: String): LiveData<Int>

	/**
	 * Statuses 2 and 3 both count as checked in. COUNT(studid) skips rows with a NULL studid.
	 */
	@Query("SELECT COUNT(studid) FROM $STUDENTS_TABLE WHERE jobId = :jobId AND (checkInStatus = 2 OR checkInStatus = 3) AND deleted != '1' ORDER BY studid ASC")
	fun countCheckedInWithJobId(jobId: String): LiveData<Int>

	/**
	 * Emits null when no row matches, despite the non-null type.
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE jobId = :jobId AND id = :id LIMIT 1")
	fun studentWithId(jobId: String, id: String): LiveData<Subject>

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE jobId = :jobId AND stuId = :studentId LIMIT 1")
	fun studentWithStudentId(jobId: String, studentId: String): LiveData<Subject>

	@androidx.room.RawQuery(observedEntities = [Subject::class])
	fun filteredSubjects(query: j_2): List<Subject>

	/**
	 * observedEntities lets Room re-run the raw query when the students table changes, since it
	 * cannot infer tables from raw SQL.
	 */
	@androidx.room.RawQuery(observedEntities = [Subject::class])
	fun filteredSubjectsLive(query: j_2): LiveData<List<Subject>>

	/**
	 * Counts across every job, unlike countNumWithStudentId.
	 */
	@Query("SELECT COUNT(stuId) FROM $STUDENTS_TABLE WHERE stuId = :studentId AND deleted != '1'")
	fun countNumStudentId(studentId: String): Int

	@Query("SELECT COUNT(stuId) FROM $STUDENTS_TABLE WHERE jobId = :jobId AND stuId = :studentId AND deleted != '1'")
	fun countNumWithStudentId(jobId: String, studentId: String): Int

    @Query("SELECT * FROM $STUDENTS_TABLE WHERE jobId = :jobId AND stuId = :studentId AND deleted != '1' LIMIT 1")
	fun getStudent(jobId: String, studentId: String): Subject?

	@Query("SELECT COUNT(stuId) FROM $STUDENTS_TABLE WHERE jobId = :jobId AND deleted != '1'")
    fun studentsCount(jobId: String): Int


    @Query("SELECT COUNT(stuId) FROM $STUDENTS_TABLE WHERE jobId = :jobId AND (checkInStatus = 2 OR checkInStatus = 3) AND deleted != '1'")
    fun checkedInStudentsCount(jobId: String): Int

	@Query("DELETE FROM $STUDENTS_TABLE")
	fun deleteAll()

	/*
	 * Auto Complete
	 */

	@androidx.room.RawQuery
	fun autoCompleteForField2(query: j_2): List<String>

	/*
	 * Sync
	 */

    @Query("SELECT * FROM $STUDENTS_TABLE WHERE hasBeenSynced != deleted AND jobId = :jobId")
	fun notSyncedStudents(jobId: String): List<Subject>

	/**
	 * A row is unsynced while hasBeenSynced and deleted differ. A NULL in either keeps it out.
	 */
	@Query("SELECT COUNT(*) FROM $STUDENTS_TABLE WHERE hasBeenSynced != deleted")
	fun countUnsynced(): LiveData<Int>

    @Query("SELECT * FROM $STUDENTS_TABLE WHERE hasBeenSynced != deleted")
	fun notSyncedStudents(): List<Subject>

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE hasBeenSynced != '0'")
	fun syncedStudentsDirty(): List<Subject >

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE hasBeenSynced != '0' AND newSessionPhoto IS NOT NULL")
	fun syncedStudentsWithNewSessionPhoto(): List<Subject >

	/**
	 * Complement of syncedStudentsWithPhoto on cachedPhotoFilename: NULL or empty here, non-empty
	 * there.
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE hasBeenSynced == normalPhotoTaken AND normalPhotoTaken IS NOT NULL AND (cachedPhotoFilename IS NULL OR cachedPhotoFilename = '')")
	fun syncedStudentsWithNoCachedPhoto(): List<Subject >

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE hasBeenSynced == normalPhotoTaken AND normalPhotoTaken IS NOT NULL AND cachedPhotoFilename IS NOT NULL and cachedPhotoFilename <> ''")
	fun syncedStudentsWithPhoto(): List<Subject >

}
