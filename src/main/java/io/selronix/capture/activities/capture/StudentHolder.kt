/*
 * Exposes the student id stored in the argument bundle, or an empty string when it is missing.
 */
package io.selronix.capture.activities.capture

import io.selronix.capture.common.BaseArgsHolder

interface StudentHolder : BaseArgsHolder {
    val studentId: String
        get() = with(data) { getString(StudentInfoArgs.STUDENT_ID) ?: "" }
}
