/*
 * Builds raw SQLite queries against the students table for autocomplete lists and filtered subject
 * lists, and adds small null-tolerant string helpers. filteredSubjectsQuery turns a job id, a list
 * of FilterTypeItem and optional search text into one SimpleSQLiteQuery. filteredSubjects and
 * filteredSubjectsLive hand that same query to the DAO, for a one-off list or a LiveData stream.
 * Each FilterTypeItem becomes a condition through toQuery, and filters on the same field key are
 * grouped before all parts are joined with AND.
 */
package io.selronix.capture.database

import android.database.DatabaseUtils
import androidx.lifecycle.LiveData
import io.selronix.capture.activities.students.Field
import io.selronix.capture.activities.students.FieldType
import io.selronix.capture.activities.students.filter.FilterTypeItem
import androidx.sqlite.db.SimpleSQLiteQuery

const val Field_AccessId = "access_id"

const val Field_StudentId = "student_id"

const val Field_Department = "department"

const val Field_Team = "team"

const val Field_Grade = "grade"

const val Field_HomeRoom = "home_room"

const val Field_School = "school"

const val Field_Teacher = "teacher"

const val Field_Organization = "organization"

const val Field_Event = "event"

const val Field_FirstName = "first_name"

const val Field_LastName = "last_name"

const val Field_Email = "email"

const val Field_Email_2 = "email_2"

const val Field_Email_3 = "email_3"

const val Field_Phone = "phone"

const val Field_Division = "division"

const val Field_Instructor = "instructor"

const val Field_Coach = "coach"

const val Field_League = "league"

const val Field_SessionStart = "session_start"

const val Field_SessionEnd = "session_end"

const val Field_Position = "position"

const val Field_SportType = "sport_type"

const val Field_Period = "period"

const val Field_Absent = "absent"

const val Field_Track = "track"

const val Field_SubjectId = "subject_id"

const val Field_Other = "other"

const val Field_Other2 = "other_2"

const val Field_Other3 = "other_3"

/**
 * Kept private because a private top-level name is scoped to its file, so UserJobRelationship.kt
 * can declare its own TABLE_NAME in the same package; STUDENTS_TABLE exposes the value outside
 * this file.
 */
private const val TABLE_NAME = "students_table"

const val STUDENTS_TABLE = TABLE_NAME

/**
 * Autocompleter functions
 **/

fun StudentsDao.autoCompleteForField(jobId: String, field: String): List<String> {
	// Returns each distinct value of the given column once, for non-deleted rows of one job,
	// sorted ascending; the job id is quoted and escaped, while the column name is inserted as
	// given.
	val query = "SELECT DISTINCT $field FROM $TABLE_NAME WHERE job_id == ${DatabaseUtils.sqlEscapeString(jobId)} AND deleted = 0 ORDER BY $field ASC"

	return autoCompleteForField(SimpleSQLiteQuery(query))
}

/**
 * Fetch
**/

fun StudentsDao.filteredSubjects(
	jobId: String,
	filters: List<FilterTypeItem>,
	searchText: String?
): List<Subject> = filteredSubjects(filteredSubjectsQuery(jobId, filters, searchText))

fun StudentsDao.filteredSubjectsLive(
	jobId: String,
	filters: List<FilterTypeItem>,
	searchText: String?
): LiveData<List<Subject>>
{
	val query = filteredSubjectsQuery(jobId, filters, searchText)

	return filteredSubjectsLive(query)
}

/// Query helpers

fun FilterTypeItem.toQuery(): String? {
	// A filter with no current value yields no condition, and mapNotNull in filteredSubjectsQuery
	// drops it.
	val current = this.current ?: return null

	val escapedValue = DatabaseUtils.sqlEscapeString(current)

	val fieldKey = this.field.key

	val field = Field.info(fieldKey)

	// Flag fields store 1 or 0, so the text is converted: "true" in any case gives key = '1', and
	// any other text gives '0'. Other fields compare to the escaped text, e.g. O'Neil becomes
	// 'O''Neil'.
	return if (field?.type == FieldType.Flag)
				"$fieldKey = '${if (current.toBoolean()) "1" else "0"}'"
           else "$fieldKey = $escapedValue"
}

fun StudentsDao.filteredSubjectsQuery(
	jobId: String,
	filters: List<FilterTypeItem>,
	searchText: String?
) : SimpleSQLiteQuery
{
	var query = "SELECT * FROM $TABLE_NAME WHERE"

	// mutableMapOf keeps insertion order, so condition groups appear in the order their field was
	// first seen in filters.
	val fieldToFilters = mutableMapOf<String, MutableList<FilterTypeItem>>()

	filters.forEach {
		val key = it.field.key

		fieldToFilters.getOrPut(
			key,
			{ mutableListOf() }
		).add(it)
	}

	// The job condition is always the first part, so the AND join never starts with an empty part.
	val parts: MutableList<String> = mutableListOf("job_id == ${DatabaseUtils.sqlEscapeString(jobId)}")

	fieldToFilters.forEach {
		val queries: List<String> = it.value.mapNotNull { it.toQuery() }

		if (queries.isEmpty())
			return@forEach

		// only one for a specific key, append to AND parts
		if (queries.size == 1)
			parts.add(queries.single())

		// add the group as an OR part
		parts.add(queries.joinToString(" OR ", "(", ")"))
	}

	parts.add("deleted = 0")

	// Prefix match on either name, case-insensitive because both sides are upper-cased: "sm"
	// becomes the pattern 'SM%', matching Smith or Small.
	if (searchText != null && String.isNotEmpty(searchText)) {
		val pattern = searchText.toUpperCase() + "%"
		val pattern2 = DatabaseUtils.sqlEscapeString(pattern)

		parts.add("(UPPER(last_name) LIKE $pattern2 OR UPPER(first_name) LIKE $pattern2)")
	}

	// The leading space separates the parts from WHERE, e.g. "SELECT * FROM students_table WHERE
	// job_id == 'j1' AND deleted = 0".
	query += parts.joinToString(" AND ", " ")

	query += " ORDER BY " + "last_name, first_name" + " ASC"

	return SimpleSQLiteQuery(query)
}

/**
 * Null-tolerant checks called as String.isEmpty(s); null counts as empty.
 */
fun String.Companion.isEmpty(s: String?): Boolean {
	return s == null || s.isEmpty()
}

fun String.Companion.isNotEmpty(s: String?): Boolean {
	return if (s == null)  false
               else s.isNotEmpty()
}

/**
 * Keeps the receiver unless it is empty and s has text: "".MergeOnEmpty("A") is "A",
 * "B".MergeOnEmpty("A") is "B", and "".MergeOnEmpty(null) is "".
 */
fun String.MergeOnEmpty(s: String?): String {
	return if (this.isEmpty() && String.isNotEmpty(s))
		           s!!
			   else this
}

/**
 * Returns s1 when s is null or empty, otherwise s; the result is null only when s is null or empty
 * and s1 is null.
 */
fun String.Companion.MergeOnEmpty(s: String?, s1: String?): String? {
	return if (isEmpty(s)) s1
           else s
}
