package io.selronix.capture.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

import androidx.sqlite.db.SupportSQLiteQuery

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
	override fun fetchWithId(id: String): Subject?

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE job_id IS NULL")
	fun getAllWithNullJobId(): List<Subject>

	/**
	 * deleted != '1' also drops rows whose deleted is NULL. student_id breaks ties in last_name.
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE job_id = :jobId AND deleted != '1' ORDER BY last_name ASC, student_id ASC")
	fun allWithJobId(jobId: String): LiveData<List<Subject>>

	/**
	 * Same query as allWithJobId, run once on the calling thread instead of observed.
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE job_id = :jobId AND deleted != '1' ORDER BY last_name ASC, student_id ASC")
	fun allWithJobIdSync(jobId: String): List<Subject>

	@Query("SELECT DISTINCT * FROM $STUDENTS_TABLE WHERE job_id = :jobId AND deleted != '1' ORDER BY last_name ASC, student_id ASC")
	fun getAllWithJobId(jobId: String): List<Subject>

	@Query("SELECT COUNT(id) FROM $STUDENTS_TABLE WHERE job_id = :jobId AND deleted != '1' ORDER BY last_name ASC, student_id ASC")
	fun countAllWithJobId(jobId: String): LiveData<Int>

	/**
	 * A local photo or a session photo URL both count as checked in, as in Subject.isCheckedIn.
	 */
	@Query("SELECT COUNT(id) FROM $STUDENTS_TABLE WHERE job_id = :jobId AND (local_photo_path IS NOT NULL OR session_photo_url <> '') AND deleted != '1' ORDER BY id ASC")
	fun countCheckedInWithJobId(jobId: String): LiveData<Int>

	/**
	 * Emits null when no row matches, despite the non-null type.
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE job_id = :jobId AND id = :id LIMIT 1")
	fun studentWithId(jobId: String, id: String): LiveData<Subject>

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE job_id = :jobId AND student_id = :studentId LIMIT 1")
	fun studentWithStudentId(jobId: String, studentId: String): LiveData<Subject>

	@androidx.room.RawQuery(observedEntities = [Subject::class])
	fun filteredSubjects(query: SupportSQLiteQuery): List<Subject>

	/**
	 * observedEntities lets Room re-run the raw query when the students table changes, since it
	 * cannot infer tables from raw SQL.
	 */
	@androidx.room.RawQuery(observedEntities = [Subject::class])
	fun filteredSubjectsLive(query: SupportSQLiteQuery): LiveData<List<Subject>>

	/**
	 * Counts the subjects of the job that have a student id, unlike countNumWithStudentId.
	 */
	@Query("SELECT COUNT(student_id) FROM $STUDENTS_TABLE WHERE job_id = :jobId AND deleted != '1'")
	fun countNumStudentId(jobId: String): Int

	@Query("SELECT COUNT(student_id) FROM $STUDENTS_TABLE WHERE job_id = :jobId AND student_id = :studentId AND deleted != '1'")
	fun countNumWithStudentId(jobId: String, studentId: String): Int

    @Query("SELECT * FROM $STUDENTS_TABLE WHERE job_id = :jobId AND student_id = :studentId AND deleted != '1' LIMIT 1")
	fun getStudent(jobId: String, studentId: String): Subject?

	@Query("SELECT COUNT(student_id) FROM $STUDENTS_TABLE WHERE job_id = :jobId AND deleted != '1'")
    fun studentsCount(jobId: String): Int


    @Query("SELECT COUNT(student_id) FROM $STUDENTS_TABLE WHERE job_id = :jobId AND (local_photo_path IS NOT NULL OR session_photo_url <> '') AND deleted != '1'")
    fun checkedInStudentsCount(jobId: String): Int

	@Query("DELETE FROM $STUDENTS_TABLE")
	fun deleteAll()

	/*
	 * Auto Complete
	 */

	@androidx.room.RawQuery
	fun autoCompleteForField(query: SupportSQLiteQuery): List<String>

	/*
	 * Sync
	 */

    @Query("SELECT * FROM $STUDENTS_TABLE WHERE id = upload_marker AND deleted != '1' AND job_id = :jobId")
	fun notSyncedStudents(jobId: String): List<Subject>

	/**
	 * A row is unsynced while its id is still its upload marker, i.e. the server has not created it.
	 */
	@Query("SELECT COUNT(*) FROM $STUDENTS_TABLE WHERE id = upload_marker AND deleted != '1'")
	fun countUnsynced(): LiveData<Int>

    @Query("SELECT * FROM $STUDENTS_TABLE WHERE id = upload_marker AND deleted != '1'")
	fun notSyncedStudents(): List<Subject>

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE is_dirty != '0'")
	fun syncedStudentsDirty(): List<Subject >

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE session_photo_url != previous_session_photo_url AND cached_online_photo_path IS NOT NULL")
	fun syncedStudentsWithNewSessionPhoto(): List<Subject >

	/**
	 * Subjects with no photo waiting for upload whose online photo is not cached: NULL or empty
	 * cached path. syncedStudentsWithPhoto lists the ones waiting for upload (local_photo_name set).
	 */
	@Query("SELECT * FROM $STUDENTS_TABLE WHERE local_photo_name IS NULL AND session_photo_url IS NOT NULL AND (cached_online_photo_path IS NULL OR cached_online_photo_path = '')")
	fun syncedStudentsWithNoCachedPhoto(): List<Subject >

	@Query("SELECT * FROM $STUDENTS_TABLE WHERE local_photo_name IS NOT NULL AND local_photo_path IS NOT NULL")
	fun syncedStudentsWithPhoto(): List<Subject >

}
