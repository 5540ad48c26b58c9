/*
 * Writes a database file at an older schema version, restarts the app on it, and checks that Room
 * opens it at version 18 with the expected rows. restartOn first confirms a fresh install at 18
 * and closes Room. It then stops Koin and deletes the file, and writes a new one through a plain
 * SupportSQLiteOpenHelper whose onCreate runs the test's build step. Last, it calls the
 * Application's onCreate, so the app starts again and migrates that file. Every query goes through
 * bg, because Room refuses the main thread.
 */
package io.selronix.capture.database

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import io.selronix.capture.CaptureRule
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.repo.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The database-upgrade job: the app starts on a database an older version left behind and opens it
 * at version 18 through the migrations in CaptureDB.kt.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {

    @get:Rule
    val app = CaptureRule()

    /** Room refuses queries on the main thread: run [block] on another, as the app does. */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { block() }).get()

    /** Starts the app (a fresh install), then starts it again on a database of [version] made by [build]. */
    private fun restartOn(version: Int, build: (SupportSQLiteDatabase) -> Unit) {
        // The first start must have created the current schema before it is torn down.
        val db = app.koin<CaptureDB>()
        assertEquals(18, db.openHelper.readableDatabase.version)
        // Room is closed and Koin stopped before the file is deleted; otherwise the old connection
        // stays open, and the app's onCreate would start Koin a second time.
        db.close()
        stopKoin()
        val context = app.app
        context.deleteDatabase("capture_database")
        val config = SupportSQLiteOpenHelper.Configuration.builder(context).name("capture_database")
            .callback(object : SupportSQLiteOpenHelper.Callback(version) {
                override fun onCreate(db: SupportSQLiteDatabase) = build(db)
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()
        // Reading writableDatabase creates the file and runs build; close releases it before the
        // app reopens it.
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }
        // Calling the Application's onCreate starts the app again, and Room opens the file and
        // runs the migrations.
        context.onCreate()
    }

    @Test
    fun version14DatabaseOpensAt18WithItsRows() {
        // MIGRATION_10_14 lays down the version 14 schema, and the rows below are written into it.
        restartOn(14) { db ->
            MIGRATION_10_14.migrate(db)
            db.execSQL("INSERT INTO schools_table (id, studio_id, name, date, job_status, students_sync_state, deleted) VALUES ('job-1', 'studio-1', 'Maple Grove Elementary', '2026-09-14T08:00:00.000Z', 'onsale', 'COMPLETED', 0)")
            db.execSQL("INSERT INTO students_table (id, job_id, first_name, last_name, student_id, period, absent, sync_error_count, is_dirty, deleted) VALUES ('subj-1', 'job-1', 'Lily', 'Chen', '1001', 1, 0, 0, 1, 0)")
            // This user row has is_logged_in = 1, which is what lets the restart restore the
            // signed-in user.
            db.execSQL("INSERT INTO user_table (id, studio_id, accessToken, access_token, is_selronix, first_name, last_name, email, created_at, updated_at, is_logged_in) VALUES ('user-1', 'studio-1', 'token', '', 0, 'Ana', 'Moreno', 'ana@brightlens.example', '', '', 1)")
        }

        // the start restores the signed-in user from the upgraded database
        assertEquals("user-1", app.koin<UserRepository>().currentUser()?.id)
        val db = app.koin<CaptureDB>()
        assertEquals(18, db.openHelper.readableDatabase.version)
        val job = app.koin<JobsRepository>().getJob("job-1")!!
        assertEquals("Maple Grove Elementary", job.name)
        // is_dirty 1 comes back as true, and email2, never written, reads null.
        assertFalse(job.syncEnabled)
        val subject = bg { db.studentsDao().fetchWithId("subj-1") }!!
        assertEquals("Chen", subject.lastName)
        assertEquals(true, subject.isDirty)
        assertNull(subject.email2)
    }

    @Test
    fun version10DatabaseIsRebuiltAndOpensAt18() {
        restartOn(10) { db ->
            db.execSQL("CREATE TABLE students_table (id TEXT NOT NULL PRIMARY KEY, job_id TEXT, first_name TEXT, last_name TEXT, period INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE schools_table (id TEXT NOT NULL PRIMARY KEY, studio_id TEXT NOT NULL, name TEXT NOT NULL, date TEXT NOT NULL, students_sync_state TEXT NOT NULL, deleted INTEGER NOT NULL)")
            db.execSQL("INSERT INTO schools_table VALUES ('job-1', 'studio-1', 'Maple Grove Elementary', '', 'NONE', 0)")
            db.execSQL("INSERT INTO students_table VALUES ('subj-1', 'job-1', 'Lily', 'Chen', 1)")
        }

        val db = app.koin<CaptureDB>()
        assertEquals(18, db.openHelper.readableDatabase.version)
        // 10 -> 14 starts over: the old rows are gone, and the new tables take jobs and subjects
        assertEquals(emptyList<Job>(), bg { db.schoolsDao().fetchAll() })
        // The rebuilt tables take full Job and Subject rows, email2 included, and the one job
        // inserted with syncEnabled is counted.
        bg { db.schoolsDao().insert(Job(id = "job-1", studioId = "studio-1", name = "Maple Grove Elementary", syncEnabled = true)) }
        bg { db.studentsDao().insert(Subject(id = "subj-1", jobId = "job-1", lastName = "Chen", email2 = "lily@example.org")) }
        assertEquals("lily@example.org", bg { db.studentsDao().fetchWithId("subj-1") }?.email2)
        assertEquals(1, bg { db.schoolsDao().countAllWithSyncEnabled() })
    }
}
