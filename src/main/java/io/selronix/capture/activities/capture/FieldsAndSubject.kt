/*
 * Pairs an optional field list with an optional subject.
 */
package io.selronix.capture.activities.capture

import io.selronix.capture.activities.students.Field
import io.selronix.capture.database.Subject

class FieldsAndSubject(val fieldList: Array<Field>?, val subject: Subject?)
