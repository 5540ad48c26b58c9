/*
 * The row shape returned by simpleSchoolsOld. The query aliases each column to these property
 * names so Room can map them.
 */
package io.selronix.capture.database

data class SimpleSchool(val id: String,
                        val name: String,
                        val studentsSyncState: String,
                        var studentsCount: Int = 0,
                        var studentsCompleted: Int = 0,
                        var date: String = "",
						var syncEnabled: Boolean = false,
						var jobStatus: String = ""
                        )
{

    companion object

}
