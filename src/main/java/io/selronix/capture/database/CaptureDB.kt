/*
 * Declares the Room database over four entity tables, plus the migrations that bring older
 * on-device databases up to version 18. Steps from 11 to 18 add columns or tables in place and
 * keep existing rows. MIGRATION_10_14 instead drops all four tables and rebuilds them at the
 * version 14 layout, then writes Room's identity hash itself. Each Migration is a standalone value
 * and has no effect until it is passed to the Room builder.
 */
package io.selronix.capture.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 18 must equal the end of the newest migration below, so raising it needs a new Migration
 * that ends at the new number.
 */
@Database(entities = arrayOf(Subject::class, Job::class, PDUser::class, UserJobRelationship::class), version = 18, exportSchema = true)
abstract class CaptureDB : RoomDatabase() {
    /**
     * Room generates the implementations of these abstract accessors.
     */
    abstract fun studentsDao(): StudentsDao
    abstract fun schoolsDao(): SchoolsDao
    abstract fun userDao(): PDUserDao
    abstract fun userJobRelationshipDao(): UserJobRelationshipDao
}

/**
 * Columns added this way are nullable and have no default, so existing student rows read them as
 * null.
 */
val MIGRATION_11_12 = object : Migration(11, 12){
        override fun migrate(database: SupportSQLiteDatabase){
            database.execSQL("ALTER TABLE students_table ADD other TEXT")
            database.execSQL("ALTER TABLE students_table ADD other_2 TEXT")
            database.execSQL("ALTER TABLE students_table ADD other_3 TEXT")
        }
}

val MIGRATION_12_13 = object : Migration(12, 13){
    override fun migrate(database: SupportSQLiteDatabase){
        // This is the same SQL as the user_table statement in MIGRATION_10_14, so both upgrade
        // paths produce the same layout.
        database.execSQL("CREATE TABLE IF NOT EXISTS `user_table` (`id` TEXT NOT NULL, `studio_id` TEXT NOT NULL, `accessToken` TEXT NOT NULL, `access_token` TEXT NOT NULL, `is_selronix` INTEGER NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `email` TEXT, `phone` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `is_logged_in` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        database.execSQL("CREATE TABLE IF NOT EXISTS `user_job_relationship_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `job_id` TEXT NOT NULL, `user_id` TEXT NOT NULL)")
    }
}


val MIGRATION_13_14 = object : Migration(13, 14){
    override fun migrate(database: SupportSQLiteDatabase){
        // SQLite rejects ALTER TABLE ADD of a NOT NULL column without a default, so existing jobs
        // get '', which matches Job's Kotlin default.
        database.execSQL("ALTER TABLE schools_table ADD job_status TEXT NOT NULL DEFAULT ''")
    }
}

val MIGRATION_14_15 = object : Migration(14, 15){
    override fun migrate(database: SupportSQLiteDatabase){
        database.execSQL("ALTER TABLE students_table ADD sport_type TEXT")
        database.execSQL("ALTER TABLE students_table ADD team TEXT")
        database.execSQL("ALTER TABLE students_table ADD division TEXT")
    }
}

/**
 * Room takes this jump from version 10 and then continues with 14_15 onward; it discards every
 * student, job, user and relationship row on the device.
 */
val MIGRATION_10_14 = object : Migration(10, 14){
    override fun migrate(database: SupportSQLiteDatabase) {
        // students_table is dropped before schools_table, which its job_id foreign key references.
        database.execSQL("DROP TABLE IF EXISTS `students_table`")
        database.execSQL("DROP TABLE IF EXISTS `schools_table`")
        database.execSQL("DROP TABLE IF EXISTS `user_table`")
        database.execSQL("DROP TABLE IF EXISTS `user_job_relationship_table`")

        // This is the version 14 layout. It already has other, other_2 and other_3 from 11_12, but
        // not sport_type, team, division, added_by or the extra email columns, which later steps
        // add.
        database.execSQL("CREATE TABLE IF NOT EXISTS `students_table` (`id` TEXT NOT NULL, `access_id` TEXT, `session_photo_filename` TEXT, `session_photo_url` TEXT, `job_id` TEXT, `upload_marker` TEXT, `first_name` TEXT, `last_name` TEXT, `student_id` TEXT, `grade` TEXT, `home_room` TEXT, `period` INTEGER NOT NULL, `teacher` TEXT, `track` TEXT, `department` TEXT, `school` TEXT, `email` TEXT, `phone` TEXT, `subject_id` TEXT, `league` TEXT, `organization` TEXT, `instructor` TEXT, `coach` TEXT, `position` TEXT, `event` TEXT, `session_start` TEXT, `session_end` TEXT, `absent` INTEGER NOT NULL, `other` TEXT, `other_2` TEXT, `other_3` TEXT, `sync_error` TEXT, `sync_error_count` INTEGER NOT NULL, `local_photo_path` TEXT, `local_photo_name` TEXT, `is_dirty` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `cached_online_photo_path` TEXT, `previous_session_photo_url` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`job_id`) REFERENCES `schools_table`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // A plain CREATE INDEX works here because dropping students_table above also removed its
        // indexes.
        database.execSQL("CREATE  INDEX `index_students_table_job_id` ON `students_table` (`job_id`)")
        database.execSQL("CREATE  INDEX `index_students_table_student_id` ON `students_table` (`student_id`)")
        // There is no sync_enabled column yet; MIGRATION_17_18 adds it.
        database.execSQL("CREATE TABLE IF NOT EXISTS `schools_table` (`id` TEXT NOT NULL, `studio_id` TEXT NOT NULL, `name` TEXT NOT NULL, `date` TEXT NOT NULL, `job_status` TEXT NOT NULL, `students_sync_state` TEXT NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        database.execSQL("CREATE TABLE IF NOT EXISTS `user_table` (`id` TEXT NOT NULL, `studio_id` TEXT NOT NULL, `accessToken` TEXT NOT NULL, `access_token` TEXT NOT NULL, `is_selronix` INTEGER NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `email` TEXT, `phone` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `is_logged_in` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        database.execSQL("CREATE TABLE IF NOT EXISTS `user_job_relationship_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `job_id` TEXT NOT NULL, `user_id` TEXT NOT NULL)")

        // Store the schema identity hash Room checks when opening the database
        database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites any row that already has this id, so no stale hash is left
        // behind.
        database.execSQL("""INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, "ca596ce4c31647486cd42e144e4a055a")""")
    }
}

val MIGRATION_15_16 = object : Migration(15, 16){
    override fun migrate(database: SupportSQLiteDatabase){
        database.execSQL("ALTER TABLE students_table ADD added_by TEXT")
    }
}

val MIGRATION_16_17 = object : Migration(16, 17){
    override fun migrate(database: SupportSQLiteDatabase){
        database.execSQL("ALTER TABLE students_table ADD email_2 TEXT")
        database.execSQL("ALTER TABLE students_table ADD email_3 TEXT")
    }
}

val MIGRATION_17_18 = object : Migration(17, 18){
    override fun migrate(database: SupportSQLiteDatabase){
        // Existing jobs start with sync disabled, the same as Job's default syncEnabled = false.
        database.execSQL("ALTER TABLE schools_table ADD sync_enabled INTEGER NOT NULL DEFAULT 0")
    }
}
