/*
 * Room DAO over schools_table, whose rows map to Job. It fetches jobs by id set, sync flag or id,
 * and deletes them all. simpleSchoolsOld joins the students table to build per-school SimpleSchool
 * summaries. toggleSync flips the sync flag in SQL.
 */
package io.selronix.capture.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

private const val TABLE_NAME = "schools_table"

@Dao
interface SchoolsDao: IOnlineModelDao<Job> {

	@Query("SELECT * FROM $TABLE_NAME")
	override fun fetchAll(): List<Job>

	@Query("SELECT * FROM $TABLE_NAME WHERE id IN (:ids)")
	fun fetchAllInJobList(ids: Set<String>): List<Job>

	@Query("SELECT * FROM $TABLE_NAME WHERE sync_enabled = 1")
	fun fetchAllWithSyncEnabled(): List<Job>

	@Query("SELECT COUNT(*) FROM $TABLE_NAME WHERE sync_enabled = 1")
	fun countAllWithSyncEnabled(): Int

	/**
	 * Room expands the set into the IN list, so an empty set returns every row here and no rows in
	 * fetchAllInJobList.
	 */
	@Query("SELECT * FROM $TABLE_NAME WHERE id NOT IN (:ids)")
	fun fetchNotDeleted(ids: Set<String>): List<Job>

	@Query("SELECT * FROM $TABLE_NAME WHERE id = :id")
	override fun fetchWithId(id: String): Job?

	@Query("DELETE FROM $TABLE_NAME")
	fun deleteAll()

	/**
	 * count(students_table.id) ignores the NULL rows of the left join, so a school with no students
	 * reports 0 students. Only the jobs linked to the user are listed.
	 */
	@Query("SELECT ${TABLE_NAME}.id, name, students_sync_state AS studentsSyncState, count($STUDENTS_TABLE.id) AS studentsCount, " +
			"count(CASE WHEN local_photo_path IS NOT NULL OR session_photo_url <> '' THEN 1 END) AS studentsCompleted, date, sync_enabled AS syncEnabled, job_status AS jobStatus " +
				"FROM $TABLE_NAME LEFT JOIN $STUDENTS_TABLE ON ${TABLE_NAME}.id = job_id " +
					"WHERE ${TABLE_NAME}.id IN (SELECT job_id FROM user_job_relationship_table WHERE user_id = :userId) " +
					"GROUP BY ${TABLE_NAME}.id " +
						"ORDER BY date")
	/**
	 * The LiveData re-runs the query when the tables change. For example, 3 students of which 1
	 * has a local photo give studentsCount 3 and studentsCompleted 1.
	 */
	fun simpleSchoolsOld(userId: String): LiveData<List<SimpleSchool>>

	/**
	 * NOT turns 1 into 0 and 0 into 1. An unknown id changes nothing.
	 */
	@Query("UPDATE $TABLE_NAME SET sync_enabled = NOT sync_enabled WHERE id = :id")
	fun toggleSync(id: String)
}
