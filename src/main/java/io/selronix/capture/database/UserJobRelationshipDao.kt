/*
 * Room DAO for user–job links: bulk insert, deletes of all rows or of selected users within one
 * job, and lookups by user id or job id.
 */
package io.selronix.capture.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface UserJobRelationshipDao {
	/**
	 * The whole list is written in one transaction; REPLACE applies to conflicts on the primary
	 * key, and rows carrying id 0 get generated keys.
	 */
	@Transaction
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertList(list: List<UserJobRelationship>)

	@Query("DELETE FROM user_job_relationship_table")
	fun deleteAll()

	/**
	 * Removes this job's rows whose user is in idList. Other users and other jobs are kept.
	 */
	@Query("DELETE FROM user_job_relationship_table WHERE ${Col_UserId} IN (:idList) AND ${Col_JobId} = :jobId")
	fun deleteListWithUserId(idList: List<String>, jobId: String)

	@Query("SELECT * FROM user_job_relationship_table WHERE ${Col_UserId} = :userId")
	fun fetchAllWithUserId(userId: String) : List<UserJobRelationship>

	@Query("SELECT * FROM user_job_relationship_table WHERE ${Col_UserId} = :userId")
	fun fetchAllWithExpiredUserId(userId: String) : List<UserJobRelationship>

	/**
	 * Returns every user link for one job, whatever the user.
	 */
	@Query("SELECT * FROM user_job_relationship_table WHERE ${Col_JobId} = :jobId")
	fun fetchAllWithJobId(jobId: String) : List<UserJobRelationship>
}
