/*
 * Maps a job to a schools_table row that Gson can also build from JSON, using the SerializedName
 * keys on the first five fields. As an IOnlineModel, a Job can be matched to another copy by id,
 * compared field by field, and merged with it.
 */
package io.selronix.capture.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.InstanceCreator
import com.google.gson.annotations.SerializedName
import io.selronix.capture.IOnlineModel
import java.lang.reflect.Type

/**
 * Every constructor parameter has a default, so Job() builds the empty instance that
 * instanceCreator returns.
 */
@Entity(tableName = "schools_table")
data class Job(
        @PrimaryKey(autoGenerate = false)
        @ColumnInfo(name = "id")
        @SerializedName("id") var id: String = "",
        @ColumnInfo(name = "studio_id")
        @SerializedName("studio_id") var studioId: String = "",
        @ColumnInfo(name = "name")
        @SerializedName("name") var name: String = "",
        @ColumnInfo(name = "date")
        @SerializedName("date") var date: String = "",
        @ColumnInfo(name = "job_status")
        @SerializedName("job_status") var jobStatus: String = "",

        @ColumnInfo(name = "students_sync_state")
        var studentsSyncState: String = SYNC_STATE_NONE,
        @ColumnInfo(name = "deleted")
        var deleted: Boolean = false,
        @ColumnInfo(name = "sync_enabled")
        var syncEnabled: Boolean = false
) : IOnlineModel<Job> {

    companion object {
        /**
         * Gson fills in only the fields present in the JSON, so absent ones keep "",
         * SYNC_STATE_NONE or false.
         */
        fun instanceCreator(): InstanceCreator<Job> = object : InstanceCreator<Job> {
            override fun createInstance(type: Type?): Job {
                return Job()
            }
        }
    }

    override fun copyModel(): Job {
        return copy()
    }

    /**
     * id and syncEnabled are not compared, so two jobs that differ only in syncEnabled return
     * false.
     */
    override fun isDiff(other: Job): Boolean {
        if(studioId != other.studioId) return true
        if(name != other.name) return true
        if(date != other.date) return true
        if(deleted != other.deleted) return true
        if(studentsSyncState != other.studentsSyncState) return true
        if(jobStatus != other.jobStatus) return true

        return false
    }

    override fun isSameInstanceAs(other: Job): Boolean {
        return id == other.id
    }

    /**
     * id and studentsSyncState are left as they are, and syncEnabled always takes the other's
     * value. deleted is cleared when other is not deleted; if other.deleted is true, this job
     * keeps its own flag.
     */
    override fun merge(other: Job){
        studioId    = studioId.MergeOnEmpty(other.studioId)
        name        = name.MergeOnEmpty(other.name)
        date        = date.MergeOnEmpty(other.date)
        deleted     = if (!other.deleted) false else deleted
        jobStatus   = jobStatus.MergeOnEmpty(other.jobStatus)
        syncEnabled = other.syncEnabled
    }
}

private const val TABLE_NAME = "schools_table"
/**
 * These are the values stored in students_sync_state, and new jobs start at NONE.
 */
const val SYNC_STATE_NONE = "NONE"
const val SYNC_STATE_COMPLETED = "COMPLETED"
