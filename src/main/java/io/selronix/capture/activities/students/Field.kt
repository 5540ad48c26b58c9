/*
 * Describes the columns of a subject data sheet by string key, pairing each key with static
 * display data (title, FieldType, sortValue and, for some keys, an extra boolean) kept in one
 * shared companion map. A Field resolves its StaticInfo once when it is built, and title,
 * placeholder and sort order all come from that map. For an unknown key, info is null, the title
 * is empty and sortValue falls back to 26. buildFromSubjectList scans a list of Subject objects
 * and returns only the columns that hold data, in a fixed order. Reading a value is handed to
 * Subject.valueForField.
 */
package io.selronix.capture.activities.students

import io.selronix.capture.PDUtility
import io.selronix.capture.activities.students.filter.IHasTitle
import io.selronix.capture.database.Subject

/**
 * This class is used to represent any field you would see in the data sheet
 */
data class Field(val key: String): IHasTitle {
    /**
     * Looked up once at construction and null for any key not in keyToPlaceHolder. Equality and
     * hashCode of this data class use only key, so two Fields with the same key are always equal.
     */
    val info: StaticInfo? = keyToPlaceHolder[key]
    /**
     * Example: Field("grade").sortValue is 3, while Field("nickname") has no info and gets 26.
     */
    val sortValue = info?.sortValue ?: 26

    /**
     * Builds the JSON name of the column. Only "teacher" is special-cased, becoming
     * "teacher_name". Every other key goes through PDUtility.camelToSnake.
     */
    fun keyToJsonKey(): String {
        return when (key) {
            "teacher" -> "teacher_name"
            else -> PDUtility.camelToSnake(key)
        }
    }
    /**
     * Reads the shared map again instead of the info property, but gives the same text. An unknown
     * key yields "" rather than null.
     */
    fun placeHolder(): String {
        return keyToPlaceHolder[key]?.placeHolder ?: ""
    }
    /**
     * Satisfies IHasTitle with the placeholder, so any filter UI built on titles shows an empty
     * string for unknown keys.
     */
    override fun title(): String {
        return placeHolder()
    }
    /**
     * Delegates entirely to Subject, which decides how this key maps to a property. The result may
     * be null.
     */
    fun valueForSubject(subject: Subject): String? {
        return subject.valueForField(this)
    }

    companion object {

        /**
         * Each key holds the display title, the value kind, a sortValue from 0 to 30 with no
         * repeats, and, for some keys, a fourth true argument. Only period is a Number,
         * session_start and session_end are Dates, and absent is the only Flag. A HashMap keeps no
         * insertion order, so column order must come from sortValue or from allFields, never from
         * iterating this map.
         */
        val keyToPlaceHolder = hashMapOf(
            "last_name" to StaticInfo("Last Name", FieldType.String, 0, true),
            "first_name" to StaticInfo("First Name", FieldType.String, 1, true),
            "student_id" to StaticInfo("Student ID", FieldType.String, 2),
            "grade" to StaticInfo("Grade", FieldType.String, 3),
            "home_room" to StaticInfo("Home Room",FieldType.String, 4),
            "period" to StaticInfo("Period", FieldType.Number, 5),
            "teacher" to StaticInfo("Teacher Name", FieldType.String, 6, true),
            "track" to StaticInfo("Track", FieldType.String, 7),
            "department" to StaticInfo("Department", FieldType.String, 8),
            "school" to StaticInfo("School", FieldType.String, 9, true),
            "email" to StaticInfo("Email", FieldType.String, 10),
            "email_2" to StaticInfo("Email 2", FieldType.String, 11),
            "email_3" to StaticInfo("Email 3", FieldType.String, 12),
            "phone" to StaticInfo("Phone", FieldType.String, 13),
            "subject_id" to StaticInfo("Subject ID", FieldType.String, 14),
            "sport_type" to StaticInfo("Sport Type", FieldType.String, 15, true),
            "team" to StaticInfo("Team", FieldType.String, 16, true),
            "division" to StaticInfo("Division",FieldType.String, 17, true),
            "league" to StaticInfo("League", FieldType.String, 18, true),
            "organization" to StaticInfo("Organization", FieldType.String, 19, true),
            "instructor" to StaticInfo("Instructor", FieldType.String, 20, true),
            "coach" to StaticInfo("Coach", FieldType.String,21, true),
            "position" to StaticInfo("Position", FieldType.String, 22),
            "event" to StaticInfo("Event", FieldType.String, 23, true),
            "session_start" to StaticInfo("Session Start", FieldType.Date, 24),
            "session_end" to StaticInfo("Session End", FieldType.Date, 25),
            "absent" to StaticInfo("Absent", FieldType.Flag, 26),
            "access_id" to StaticInfo("Access ID", FieldType.String, 27),
            "other" to StaticInfo("Other", FieldType.String, 28),
            "other_2" to StaticInfo("Other 2", FieldType.String, 29),
            "other_3" to StaticInfo("Other 3", FieldType.String, 30)
        )
        /**
         * Lists 30 columns. The list order is not the sortValue order: first_name comes before
         * last_name, and absent comes last, after other_3.
         */
        val allFields = listOf(
            Field("first_name"),
            Field("last_name"),
            Field("student_id"),
            Field("grade"),
            Field("home_room"),
            Field("period"),
            Field("teacher"),
            Field("track"),
            Field("department"),
            Field("school"),
            Field("email"),
            Field("email_2"),
            Field("email_3"),
            Field("phone"),
            Field("subject_id"),
            Field("sport_type"),
            Field("team"),
            Field("division"),
            Field("league"),
            Field("organization"),
            Field("instructor"),
            Field("coach"),
            Field("position"),
            Field("event"),
            Field("session_start"),
            Field("session_end"),
            Field("other"),
            Field("other_2"),
            Field("other_3"),
            Field("absent"))

        /**
         * Returns the fields that hold a value for at least one subject.
         * When [includeNamesAndAbsent] is true, first name, last name and absent are always included.
         */
        fun buildFromSubjectList(allStudents: List<Subject>, includeNamesAndAbsent: Boolean = true): List<Field> {
            // Declared without initializers so that each branch below assigns every flag exactly
            // once. Kotlin refuses to compile if either branch leaves one unassigned.
            val hasFirst: Boolean
            val hasLast: Boolean
            val hasAbsent: Boolean

            // With includeNamesAndAbsent set, an empty subject list still yields first_name, last_name and
            // absent. Without it, an empty list yields no fields at all.
            if(includeNamesAndAbsent){
                hasFirst = true
                hasLast = true
                hasAbsent = true
            }else {
                // Each flag is true only when at least one subject passes the String.notBlank
                // check for that property.
                hasFirst = allStudents.any { String.notBlank(it.firstName) }
                hasLast = allStudents.any { String.notBlank(it.lastName) }
                hasAbsent = allStudents.any { it.absent }
            }

            // Each any call walks the list until it finds a match, so the 27 scans below cost up
            // to 27 passes over the subjects. On an empty list every one of them is false.
            val hasStudentId = allStudents.any { String.notBlank(it.studentId) }
            val hasGrade = allStudents.any { String.notBlank(it.grade) }
            val hasHomeRoom = allStudents.any { String.notBlank(it.homeRoom) }
            // Period is numeric, so 0 counts as no value. If every subject has period 0, the
            // period column is left out.
            val hasPeriod = allStudents.any { it.period != 0 }
            val hasTeacher = allStudents.any { String.notBlank(it.teacher) }
            val hasTrack = allStudents.any { String.notBlank(it.track) }
            val hasDepartment = allStudents.any { String.notBlank(it.department) }
            val hasSchool = allStudents.any { String.notBlank(it.school) }
            val hasEmail = allStudents.any { String.notBlank(it.email) }
            val hasEmail2 = allStudents.any { String.notBlank(it.email2) }
            val hasEmail3 = allStudents.any { String.notBlank(it.email3) }
            val hasPhone = allStudents.any { String.notBlank(it.phone) }
            val hasSubjectId = allStudents.any { String.notBlank(it.subjectId) }
            val hasSportType = allStudents.any { String.notBlank(it.sportType) }
            val hasTeam = allStudents.any { String.notBlank(it.team) }
            val hasDivision = allStudents.any { String.notBlank(it.division) }
            val hasLeague = allStudents.any { String.notBlank(it.league) }
            val hasOrganization = allStudents.any { String.notBlank(it.organization) }
            val hasInstructor = allStudents.any { String.notBlank(it.instructor) }
            val hasCoach = allStudents.any { String.notBlank(it.coach) }
            val hasPosition = allStudents.any { String.notBlank(it.position) }
            val hasEvent = allStudents.any { String.notBlank(it.event) }
            val hasSessionStart = allStudents.any { String.notBlank(it.sessionStart) }
            val hasSessionEnd = allStudents.any { String.notBlank(it.sessionEnd) }
            val hasOther = allStudents.any { String.notBlank(it.other1) }
            val hasOther2 = allStudents.any { String.notBlank(it.other2) }
            val hasOther3 = allStudents.any { String.notBlank(it.other3) }

            // The order of the adds below fixes the column order, which matches allFields with
            // absent at the end. The Fields are new objects, but they compare equal to the entries
            // in allFields.
            val fields = ArrayList<Field>()
            if (hasFirst) {
                fields.add(Field("first_name"))
            }
            if (hasLast) {
                fields.add(Field("last_name"))
            }
            if (hasStudentId) {
                fields.add(Field("student_id"))
            }
            if (hasGrade) {
                fields.add(Field("grade"))
            }
            if (hasHomeRoom) {
                fields.add(Field("home_room"))
            }
            if (hasPeriod) {
                fields.add(Field("period"))
            }
            if (hasTeacher) {
                fields.add(Field("teacher"))
            }
            if (hasTrack) {
                fields.add(Field("track"))
            }
            if (hasDepartment) {
                fields.add(Field("department"))
            }
            if (hasSchool) {
                fields.add(Field("school"))
            }
            if (hasEmail) {
                fields.add(Field("email"))
            }
            if (hasEmail2) {
                fields.add(Field("email_2"))
            }
            if (hasEmail3) {
                fields.add(Field("email_3"))
            }
            if (hasPhone) {
                fields.add(Field("phone"))
            }
            if (hasSubjectId) {
                fields.add(Field("subject_id"))
            }
            if (hasSportType) {
                fields.add(Field("sport_type"))
            }
            if (hasTeam) {
                fields.add(Field("team"))
            }
            if (hasDivision) {
                fields.add(Field("division"))
            }
            if (hasLeague) {
                fields.add(Field("league"))
            }
            if (hasOrganization) {
                fields.add(Field("organization"))
            }
            if (hasInstructor) {
                fields.add(Field("instructor"))
            }
            if (hasCoach) {
                fields.add(Field("coach"))
            }
            if (hasPosition) {
                fields.add(Field("position"))
            }
            if (hasEvent) {
                fields.add(Field("event"))
            }
            if (hasSessionStart) {
                fields.add(Field("session_start"))
            }
            if (hasSessionEnd) {
                fields.add(Field("session_end"))
            }
            if (hasOther) {
                fields.add(Field("other"))
            }
            if (hasOther2) {
                fields.add(Field("other_2"))
            }
            if (hasOther3) {
                fields.add(Field("other_3"))
            }
            // Absent is added last, after the other columns, whether or not includeNamesAndAbsent forced it in.
            if (hasAbsent) {
                fields.add(Field("absent"))
            }
            // Example: with includeNamesAndAbsent true, one subject whose grade passes notBlank
            // and another whose team does gives first_name, last_name, grade, team, absent.
            return fields
        }

        /**
         * Being infix, it can be written as Field info "grade" to get the grade StaticInfo without
         * building a Field.
         */
        infix fun info(field: String?): StaticInfo? {
            // A null key returns null instead of reaching the map, which is the same result an
            // unknown key gives.
            field ?: return null
            return keyToPlaceHolder[field]
        }
    }

}
