/*
 * Stores one subject row of a job, combining fields exchanged with the server and local sync and
 * photo state, for both Room and Gson. The shared Gson instance skips local-only fields, so isDiff
 * compares what gets serialized plus the deleted flag. The photo helpers try a local capture
 * first, then a cached download, then the session URL, and the status checks build on that same
 * order. merge folds another copy of the same subject into this one: it repairs photo paths,
 * handles a changed photo URL and fills blank fields from the other copy, marking the record
 * dirty.
 */
package io.selronix.capture.database

import android.widget.ImageView
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import io.selronix.capture.IOnlineModel
import io.selronix.capture.R
import io.selronix.capture.activities.students.mergedName
import io.selronix.capture.common.logErrorSilent
import io.selronix.capture.common.urlStringWithSizeConstraintsRounded
import io.selronix.capture.uihelpers.load
import java.io.File
import java.util.Locale

/**
 * Room table keyed by id, with a foreign key from job_id to Job.id, so a non-null job_id must name
 * an existing Job row; job_id and student_id are indexed for lookups by job and by student number.
 */
@Entity(tableName = STUDENTS_TABLE,
        foreignKeys = [ForeignKey(entity = Job::class, parentColumns = ["id"], childColumns = ["job_id"])],
        indices = [Index("job_id"), Index("student_id")])
/**
 * Every property with SerializedName is read from and written to JSON under that key, while the
 * block starting at syncError has none and lives only on the device. Properties without ColumnInfo
 * use their Kotlin name as the column name. id defaults to the empty string, which hasServerId
 * treats as having no server id.
 */
data class Subject (
    @PrimaryKey
    @SerializedName("id")
    var id: String = "",
    @ColumnInfo(name = "access_id")
    @SerializedName("access_id")
    var accessId: String? = null,
    @ColumnInfo(name = "session_photo_filename")
    @SerializedName("session_photo_filename")
    var sessionPhotoFilename: String? = null,
    @ColumnInfo(name = "session_photo_url")
    @SerializedName("session_photo_url")
    var sessionPhotoUrl: String? = null,
    @ColumnInfo(name = "job_id")
    @SerializedName("job_id")
    var jobId: String? = null,

    @ColumnInfo(name = "upload_marker")
    @SerializedName("upload_marker")
    var uploadMarker: String? = null,

    @ColumnInfo(name = "added_by")
    @SerializedName("added_by")
    var addedBy: String? = null,
    @ColumnInfo(name = "first_name")
    @SerializedName("first_name")
    var firstName: String? = null,
    @ColumnInfo(name = "last_name")
    @SerializedName("last_name")
    var lastName: String? = null,
    @ColumnInfo(name = "student_id")
    @SerializedName("student_id")
    var studentId: String? = null,
    @SerializedName("grade")
    var grade: String? = null,
    @ColumnInfo(name = "home_room")
    @SerializedName("home_room")
    var homeRoom: String? = null,
    @SerializedName("period")
    var period: Int = 0,
    @SerializedName("teacher_name")
    var teacher: String? = null,
    @SerializedName("track")
    var track: String? = null,
    @SerializedName("department")
    var department: String? = null,
    @SerializedName("school")
    var school: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @ColumnInfo(name = "email_2")
    @SerializedName("email_2")
    var email2: String? = null,
    @ColumnInfo(name = "email_3")
    @SerializedName("email_3")
    var email3: String? = null,
    @SerializedName("phone")
    var phone: String? = null,
    @ColumnInfo(name = "subject_id")
    @SerializedName("subject_id")
    var subjectId: String? = null,
    @ColumnInfo(name = "sport_type")
    @SerializedName("sport_type")
    var sportType: String? = null,
    @SerializedName("team")
    var team: String? = null,
    @SerializedName("division")
    var division: String? = null,
    @SerializedName("league")
    var league: String? = null,
    @SerializedName("organization")
    var organization: String? = null,
    @SerializedName("instructor")
    var instructor: String? = null,
    @SerializedName("coach")
    var coach: String? = null,
    @SerializedName("position")
    var position: String? = null,
    @SerializedName("event")
    var event: String? = null,
    @ColumnInfo(name = "session_start")
    @SerializedName("session_start")
    var sessionStart: String? = null,
    @ColumnInfo(name = "session_end")
    @SerializedName("session_end")
    var sessionEnd: String? = null,
    @SerializedName("absent")
    var absent: Boolean = false,
    @ColumnInfo(name = "other")
    @SerializedName("other")
    var other1: String? = null,
    @ColumnInfo(name = "other_2")
    @SerializedName("other_2")
    var other2: String? = null,
    @ColumnInfo(name = "other_3")
    @SerializedName("other_3")
    var other3: String? = null,

    @ColumnInfo(name = "sync_error")
    var syncError : String? = null,
    @ColumnInfo(name = "sync_error_count")
    var syncErrorCount: Int = 0,
    @ColumnInfo(name = "local_photo_path")
    var localPhotoPath: String? = null,
    @ColumnInfo(name = "local_photo_name")
    var localPhotoName: String? = null,
    @ColumnInfo(name = "is_dirty")
    var isDirty: Boolean = false,
    var deleted: Boolean = false,
    @ColumnInfo(name = "cached_online_photo_path")
    var cachedOnlinePhotoPath: String? = null,
    @ColumnInfo(name = "previous_session_photo_url")
    var previousSessionPhotoUrl: String? = null
) : IOnlineModel<Subject> {

    companion object {
        /**
         * A single shared instance with the exclusion strategy below; the strategy is registered
         * for serialization only, so excluded fields are still filled when JSON is parsed with
         * this instance.
         */
        val gson: Gson = GsonBuilder().addSerializationExclusionStrategy(
                buildExclusionStrat())
                .create()

        // local-only fields that are left out of the serialized form
        fun buildExclusionStrat(): ExclusionStrategy {
            val ignoreFieldStrat = object: ExclusionStrategy{
                // Matched against the Java field name, not the SerializedName key, so entries must
                // follow the Kotlin property names. sessionStart and sessionEnd are listed even
                // though they carry SerializedName, so they are never written out and never affect
                // isDiff.
                val fieldsToIgnore = listOf("syncError", "syncErrorCount", "localPhotoPath", "localPhotoName",
                        "isDirty", "deleted", "cachedOnlinePhotoPath", "previousSessionPhotoUrl"
                , "sessionStart", "sessionEnd")

                // Skips a field only when its name is in the list above; a null attribute or null
                // name is kept.
                override fun shouldSkipField(attributes: FieldAttributes?): Boolean {
                    attributes?.name?.let {
                        if (fieldsToIgnore.contains(it)) {
                            return true
                        }
                    }
                    return false
                }

                // No class is excluded as a whole.
                override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                    return false
                }

            }
            return ignoreFieldStrat
        }
    }

    // False when id is empty or equals uploadMarker. For example, id "m1" with uploadMarker "m1"
    // gives false, and id "s9" with uploadMarker "m1" gives true.
    fun hasServerId(): Boolean {
        return !(id.isEmpty() || id == uploadMarker)
    }

    // Uppercase first character of mergedName() for the default locale, or "" when that name is
    // empty; for "smith, ann" the result is "S".
    fun header(): String {
        return mergedName().let {
            if (it.isNotEmpty()) {
                it.substring(0, 1).uppercase(Locale.getDefault())
            } else {
                ""
            }
        }
    }

    // A local path counts even if it is an empty string, but the URL must be non-empty; a null or
    // "" URL with no local path gives false.
    fun isCheckedIn(): Boolean {
        return localPhotoPath  != null || (sessionPhotoUrl?.isNotEmpty() ?: false)
    }

    // True whenever no local capture is pending, even if sessionPhotoUrl is also null.
    fun isPhotoOnline() : Boolean {
        return localPhotoPath == null
    }

    // A pending local path means not synced. With checkCached, a non-empty URL also needs a cached
    // copy: URL set and cache null gives false, URL set and cache set gives true. A null or empty
    // URL, or checkCached false, gives true.
    fun isPhotoSynced(checkCached: Boolean): Boolean {
        if (localPhotoPath != null) {
            return false
        }
        if (checkCached && sessionPhotoUrl?.isNotEmpty() ?: false) {
            // an online photo also has to be cached locally
            return cachedOnlinePhotoPath != null
        }
        return true
    }

    // overrideSize, when given, replaces targetSize as the second size argument of the URL helper;
    // it has no effect on file loads.
    fun loadPhotoInto(view: ImageView, targetSize: Int, overrideSize: Int? = null) {
        val diameterToUse = overrideSize ?: targetSize
        // A file is used only if the path from savedPhotoPath (local capture, then cache) exists
        // on disk; a stale path falls through to the URL.
        savedPhotoPath()?.let {
            if (it.exists()) {
                view.load(it, R.drawable.ic_account_circle_template, 0)
                return
            }
        }
        //if neither of those scenarios happened use the lazy network load
        val urlToUse = sessionPhotoUrl?.urlStringWithSizeConstraintsRounded(targetSize, diameterToUse)
        view.load(urlToUse, R.drawable.ic_account_circle_template)
    }

    // Checks only that a non-empty path string or a non-null URL is present; it does not test
    // whether the file exists, and an empty URL still counts.
    fun photoExists(): Boolean {
        return savedPhotoPath() != null || sessionPhotoUrl != null
    }

    // The local capture wins over the cached download when both are set; empty strings are treated
    // like null, so "" for both returns null.
    fun savedPhotoPath(): File? {
        localPhotoPath?.let {lPhoto ->
            if (lPhoto.isNotEmpty()) {
                return File(lPhoto)
            }
        }
        cachedOnlinePhotoPath?.let {
            if (it.isNotEmpty()) {
                return File(it)
            }
        }
        return null
    }

    // True while unsynced work remains (photo not synced, no server id, or dirty) and no syncError
    // is recorded; once syncError is set this returns false whatever else is pending.
    fun syncInProgress(checkCached: Boolean): Boolean {
        return (!isPhotoSynced(checkCached) || !hasServerId() || isDirty) && syncError == null
    }

    // The data-class copy is shallow, but every property is a String, Int or Boolean, so the copy
    // changes independently of this one.
    override fun copyModel(): Subject {
        return this.copy()
    }

    // deleted is excluded from the JSON, so it is compared first. The rest is compared as
    // serialized text, so excluded local fields such as localPhotoPath or isDirty never make two
    // subjects differ.
    override fun isDiff(otherSub: Subject): Boolean {
        if (this.deleted != otherSub.deleted) {
            return true
        }
        val meStringified = gson.toJson(this)
        val themStringified = gson.toJson(otherSub)
        return meStringified != themStringified
    }

    //return true if this subject represents the same entity
    override fun isSameInstanceAs(other: Subject): Boolean {
        // Only id is compared; unlike merge, a shared uploadMarker does not make two subjects the
        // same here.
        return id == other.id
    }

    override fun merge(other: Subject) {
        // subjects match by id, or by upload marker while the other one has no server id yet
        val idsMatch = this.id == other.id
        val markersMatch = this.uploadMarker == other.uploadMarker && this.uploadMarker != null
        // Example: this (id "s9", marker "m1") and other (id "m1", marker "m1") merge because the
        // other has no server id and the markers match; other (id "s8", marker "m1") is rejected
        // and only logged.
        if (!idsMatch && !(other.id == other.uploadMarker && markersMatch)) {
            logErrorSilent("Trying to merge subjects that don't match: ($id, $uploadMarker) with (${other.id}, ${other.uploadMarker})")
            return
        }
        // This subject's local photo is kept when set; otherwise the other's path and name are
        // adopted together.
        if (String.isEmpty(localPhotoPath)) {
            localPhotoPath = other.localPhotoPath
            localPhotoName = other.localPhotoName
        }
        // Runs after adoption, so a path that points to no file is cleared along with its name,
        // whichever copy it came from.
        if (!File("$localPhotoPath").exists()) {
            localPhotoPath = null
            localPhotoName = null
        }
        if (String.isEmpty(cachedOnlinePhotoPath)) {
            cachedOnlinePhotoPath = other.cachedOnlinePhotoPath
        }
        if (!File("$cachedOnlinePhotoPath").exists()) {
            cachedOnlinePhotoPath = null
        }
        // Runs after the cache adoption above, so a cached file just taken from the other copy is
        // also deleted when the URLs differ. On equal URLs, the other's previous URL is carried
        // over instead.
        if (sessionPhotoUrl != other.sessionPhotoUrl) {
            //keep the other url and drop the now stale cached photo
            previousSessionPhotoUrl = other.sessionPhotoUrl
            val cachedFile = File("$cachedOnlinePhotoPath")
            if (cachedFile.exists()) {
                cachedFile.delete()
                cachedOnlinePhotoPath = null
            }
        } else {
            previousSessionPhotoUrl = other.previousSessionPhotoUrl
        }
        // Only a change from present to absent is taken over, never the reverse. Example: other
        // absent and this has no photo, so absent becomes true and isDirty is set; if this is
        // checked in, absent stays false.
        if (!absent && other.absent) {
            // absent is taken over only when this subject is not checked in (has no photo); it is
            // marked dirty only if it actually flips.
            absent = !isCheckedIn()
            if (absent) {
                isDirty = true
            }
        }
        // Each field below follows the same rule: this subject's non-empty value wins, and a value
        // taken from the other copy sets isDirty.
        if (String.isEmpty(addedBy) && String.isNotEmpty(other.addedBy)) {
            addedBy = other.addedBy
            isDirty = true
        }
        if (String.isEmpty(lastName) && String.isNotEmpty(other.lastName)) {
            lastName = other.lastName
            isDirty = true
        }
        if (String.isEmpty(firstName) && String.isNotEmpty(other.firstName)) {
            firstName = other.firstName
            isDirty = true
        }
        if (String.isEmpty(grade) && String.isNotEmpty(other.grade)) {
            grade = other.grade
            isDirty = true
        }
        if (String.isEmpty(teacher) && String.isNotEmpty(other.teacher)) {
            teacher = other.teacher
            isDirty = true
        }
        // Period 0 counts as unset, so period 3 in the other copy replaces 0 here, but never
        // replaces 2.
        if (period == 0 && other.period != 0) {
            period = other.period
            isDirty = true
        }
        if (String.isEmpty(studentId) && String.isNotEmpty(other.studentId)) {
            studentId = other.studentId
            isDirty = true
        }
        if (String.isEmpty(homeRoom) && String.isNotEmpty(other.homeRoom)) {
            homeRoom = other.homeRoom
            isDirty = true
        }
        if (String.isEmpty(track) && String.isNotEmpty(other.track)) {
            track = other.track
            isDirty = true
        }
        if (String.isEmpty(department) && String.isNotEmpty(other.department)) {
            department = other.department
            isDirty = true
        }
        if (String.isEmpty(school) && String.isNotEmpty(other.school)) {
            school = other.school
            isDirty = true
        }
        if (String.isEmpty(email) && String.isNotEmpty(other.email)) {
            email = other.email
            isDirty = true
        }
        if (String.isEmpty(email2) && String.isNotEmpty(other.email2)) {
            email2 = other.email2
            isDirty = true
        }
        if (String.isEmpty(email3) && String.isNotEmpty(other.email3)) {
            email3 = other.email3
            isDirty = true
        }
        if (String.isEmpty(phone) && String.isNotEmpty(other.phone)) {
            phone = other.phone
            isDirty = true
        }
        if (String.isEmpty(subjectId) && String.isNotEmpty(other.subjectId)) {
            subjectId = other.subjectId
            isDirty = true
        }
        if (String.isEmpty(sportType) && String.isNotEmpty(other.sportType)) {
            sportType = other.sportType
            isDirty = true
        }
        if (String.isEmpty(team) && String.isNotEmpty(other.team)) {
            team = other.team
            isDirty = true
        }
        if (String.isEmpty(division) && String.isNotEmpty(other.division)) {
            division = other.division
            isDirty = true
        }
        if (String.isEmpty(league) && String.isNotEmpty(other.league)) {
            league = other.league
            isDirty = true
        }
        if (String.isEmpty(organization) && String.isNotEmpty(other.organization)) {
            organization = other.organization
            isDirty = true
        }
        if (String.isEmpty(instructor) && String.isNotEmpty(other.instructor)) {
            instructor = other.instructor
            isDirty = true
        }
        if (String.isEmpty(coach) && String.isNotEmpty(other.coach)) {
            coach = other.coach
            isDirty = true
        }
        if (String.isEmpty(position) && String.isNotEmpty(other.position)) {
            position = other.position
            isDirty = true
        }
        if (String.isEmpty(event) && String.isNotEmpty(other.event)) {
            event = other.event
            isDirty = true
        }
        if (String.isEmpty(sessionStart) && String.isNotEmpty(other.sessionStart)) {
            sessionStart = other.sessionStart
            isDirty = true
        }
        if (String.isEmpty(sessionEnd) && String.isNotEmpty(other.sessionEnd)) {
            sessionEnd = other.sessionEnd
            isDirty = true
        }
        if (String.isEmpty(other1) && String.isNotEmpty(other.other1)) {
            other1 = other.other1
            isDirty = true
        }
        if (String.isEmpty(other2) && String.isNotEmpty(other.other2)) {
            other2 = other.other2
            isDirty = true
        }
        if (String.isEmpty(other3) && String.isNotEmpty(other.other3)) {
            other3 = other.other3
            isDirty = true
        }
        // Filled the same way as the fields above, but taking jobId does not set isDirty.
        if (String.isEmpty(jobId) && String.isNotEmpty(other.jobId)) {
            jobId = other.jobId
        }
    }


}
