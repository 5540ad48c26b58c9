package io.selronix.capture.database

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Raising version needs a Migration ending at that number, as MIGRATION_17_18 ends at 18.
 */
@Database(entities = arrayOf(Subject::class, Job::class, PDUser::class, UserJobRelationship::class), version = 18, exportSchema = true)
abstract class CaptureDB : RoomDatabase() {
    abstract fun studentsDao(): StudentsDao
    abstract fun schoolsDao(): SchoolsDao
    abstract fun userDao(): PDUserDao
    abstract fun userJobRelationshipDao(): UserJobRelationshipDao
}
