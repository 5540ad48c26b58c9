/*
 * Room entity and Gson model linking one user id to one job id per row, with the column names also
 * exported as constants for the DAO queries.
 */
package io.selronix.capture.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.InstanceCreator
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

@Entity(tableName = "user_job_relationship_table")
data class UserJobRelationship (
	@PrimaryKey(autoGenerate = true)
	var id: Int = 0,
	@ColumnInfo(name = "job_id")
	@SerializedName("job_id") var jobId: String = "",
	@ColumnInfo(name = "user_id")
	@SerializedName("user_id") var userId: String = ""
	)
{
	companion object {
		/**
		 * Gives Gson a creator that starts from id 0 and empty ids, so when it is registered,
		 * fields missing from the JSON keep these defaults; id 0 lets Room assign a new key on
		 * insert.
		 */
		fun instanceCreator() : InstanceCreator<UserJobRelationship> {
			return object : InstanceCreator<UserJobRelationship> {
				override fun createInstance(type: Type?): UserJobRelationship {
					return UserJobRelationship()
				}
			}
		}
	}
}

private const val TABLE_NAME = "user_job_relationship_table"

const val Col_UserId = "user_id"
const val Col_JobId = "job_id"
