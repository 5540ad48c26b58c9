@file:JvmName("UserJobRelationshipKt")

package io.selronix.capture.database

/**
 * Private, so it does not clash with the TABLE_NAME in Students.kt.
 */
private const val TABLE_NAME = "user_job_relationship_table"

const val Col_UserId = "user_id"
const val Col_JobId = "job_id"
