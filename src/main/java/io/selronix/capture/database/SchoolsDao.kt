package io.selronix.capture.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

@Dao
interface SchoolsDao: IOnlineModelDao<Job> {

	@Query("SELECT * FROM $TABLE_NAME")
	override fun fetchAll(): List<Job>

	@Query("SELECT * FROM $TABLE_NAME WHERE id IN (:ids)")
	fun fetchAllInJobList(ids: Set<String>): List<Job>

	@Query("SELECT * FROM $TABLE_NAME WHERE syncEnabled = 1")
	fun fetchAllWithSyncEnabled(): List<Job>

	@Query("SELECT COUNT(*) FROM $TABLE_NAME WHERE syncEnabled = 1")
	fun countAllWithSyncEnabled(): Int

	/**
	 * An empty set excludes nothing, so every school is returned, while fetchAllInJobList returns
	 * none for it.
	 */
	@Query("SELECT * FROM $TABLE_NAME WHERE id NOT IN (:ids)")
	fun fetchNotDeleted(ids: Set<String>): List<Job>

	@Query("SELECT * FROM $TABLE_NAME WHERE id = :id")
	fun fetchWithId(id: String): Job?

	@Query("DELETE FROM $TABLE_NAME")
	fun deleteAll()

	/**
	 * count(studid) ignores the NULL rows of the left join, so a school with no students reports 0
	 * students.
	 */
	@Query("SELECT ${TABLE_NAME}.id, name, studentsSyncState, count(studid) AS studentsCount, " +
			"count(coalesce(normalPhotoCompleted, 0)) AS studentsCompleted, enddate AS date, syncEnabled, kitStatus AS jobStatus " +
				"FROM $TABLE_NAME LEFT JOIN $STUDENTS_TABLE ON ${TABLE_NAME}.id = jobId " +
					"WHERE ${TABLE_NAME}.studioId = :studioId " +
					"GROUP BY jobId " +
						"ORDER BY orderNumber")
	fun simpleSchoolsOld(studioId: String): LiveData<List<SimpleSchool>>

	/**
	 * Flips the flag in one statement, with no read first.
	 */
	@Query("UPDATE $TABLE_NAME SET syncEnabled = NOT syncEnabled WHERE id = :id")
	fun toggleSync(id: String)
}
