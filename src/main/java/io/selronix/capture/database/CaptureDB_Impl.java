package io.selronix.capture.database;

import android.os.Build;

import androidx.room.n_2;
import androidx.room.r0_2;
import androidx.room.t0_2;
import androidx.room.w_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import w0.g_2;
import w0.h_2;

/**
 * Room database holding four tables: students, schools (jobs), users and user-job links. The
 * statements below must stay in step with the schema checks in onValidateSchema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CaptureDB_Impl extends CaptureDB {
  // Each DAO field is volatile so the unlocked read in its getter sees a fully built instance
  // written by another thread.
  private volatile StudentsDao _studentsDao;

  private volatile SchoolsDao _schoolsDao;

  private volatile PDUserDao _pDUserDao;

  private volatile UserJobRelationshipDao _userJobRelationshipDao;

  @Override
  protected h_2 createOpenHelper(final n_2 config) {
    final t0_2 _openCallback = new t0_2(config, new t0_2.a_2(18) {
      @Override
      public void createAllTables(final g_2 db) {
        // job_id points at schools_table(id) with NO ACTION. Once foreign keys are on (see
        // onOpen), deleting a school that students still reference fails. A null job_id is not
        // checked, so students without a job are allowed.
        db.p("CREATE TABLE IF NOT EXISTS `students_table` (`id` TEXT NOT NULL, `access_id` TEXT, `session_photo_filename` TEXT, `session_photo_url` TEXT, `job_id` TEXT, `upload_marker` TEXT, `added_by` TEXT, `first_name` TEXT, `last_name` TEXT, `student_id` TEXT, `grade` TEXT, `home_room` TEXT, `period` INTEGER NOT NULL, `teacher` TEXT, `track` TEXT, `department` TEXT, `school` TEXT, `email` TEXT, `email_2` TEXT, `email_3` TEXT, `phone` TEXT, `subject_id` TEXT, `sport_type` TEXT, `team` TEXT, `division` TEXT, `league` TEXT, `organization` TEXT, `instructor` TEXT, `coach` TEXT, `position` TEXT, `event` TEXT, `session_start` TEXT, `session_end` TEXT, `absent` INTEGER NOT NULL, `other` TEXT, `other_2` TEXT, `other_3` TEXT, `sync_error` TEXT, `sync_error_count` INTEGER NOT NULL, `local_photo_path` TEXT, `local_photo_name` TEXT, `is_dirty` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `cached_online_photo_path` TEXT, `previous_session_photo_url` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`job_id`) REFERENCES `schools_table`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Index on the foreign key column. It and the student_id index below must match the two
        // entries expected in onValidateSchema, or validation fails.
        db.p("CREATE INDEX IF NOT EXISTS `index_students_table_job_id` ON `students_table` (`job_id`)");
        db.p("CREATE INDEX IF NOT EXISTS `index_students_table_student_id` ON `students_table` (`student_id`)");
        db.p("CREATE TABLE IF NOT EXISTS `schools_table` (`id` TEXT NOT NULL, `studio_id` TEXT NOT NULL, `name` TEXT NOT NULL, `date` TEXT NOT NULL, `job_status` TEXT NOT NULL, `students_sync_state` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `sync_enabled` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.p("CREATE TABLE IF NOT EXISTS `user_table` (`id` TEXT NOT NULL, `studio_id` TEXT NOT NULL, `accessToken` TEXT NOT NULL, `access_token` TEXT NOT NULL, `is_selronix` INTEGER NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `email` TEXT, `phone` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `is_logged_in` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.p("CREATE TABLE IF NOT EXISTS `user_job_relationship_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `job_id` TEXT NOT NULL, `user_id` TEXT NOT NULL)");
        // The hash stored here is the same literal passed as the first string after the callback;
        // both must change together.
        db.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4bbf88789ce1341d9c1739b88ff1ee16')");
      }

      @Override
      public void dropAllTables(final g_2 db) {
        // Students are dropped before schools. With foreign keys on, dropping schools_table first
        // would implicitly delete school rows that students still reference.
        db.p("DROP TABLE IF EXISTS `students_table`");
        db.p("DROP TABLE IF EXISTS `schools_table`");
        db.p("DROP TABLE IF EXISTS `user_table`");
        db.p("DROP TABLE IF EXISTS `user_job_relationship_table`");
        // Callbacks are optional; a null list means nothing is notified.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(db);
          }
        }
      }

      @Override
      protected void onCreate(final g_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(db);
          }
        }
      }

      @Override
      public void onOpen(final g_2 db) {
        mDatabase = db;
        // SQLite keeps foreign keys off per connection by default, so this runs on every open.
        // Without it, the students-to-schools reference is never enforced.
        db.p("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends r0_2.b_2> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).c(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final g_2 db) {
        v0.c_2.a(db);
      }

      @Override
      protected t0_2.b_2 onValidateSchema(final g_2 db) {
        // Capacity 45 is the number of students_table columns. Each entry must agree with the
        // CREATE statement: true in the third argument lines up with NOT NULL there, and 1 in the
        // fourth with the primary key.
        final HashMap<String, v0.g_2.a_2> _columnsStudentsTable = new HashMap<String, v0.g_2.a_2>(45);
        _columnsStudentsTable.put("id", new v0.g_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsStudentsTable.put("access_id", new v0.g_2.a_2("access_id", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("session_photo_filename", new v0.g_2.a_2("session_photo_filename", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("session_photo_url", new v0.g_2.a_2("session_photo_url", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("job_id", new v0.g_2.a_2("job_id", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("upload_marker", new v0.g_2.a_2("upload_marker", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("added_by", new v0.g_2.a_2("added_by", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("first_name", new v0.g_2.a_2("first_name", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("last_name", new v0.g_2.a_2("last_name", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("student_id", new v0.g_2.a_2("student_id", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("grade", new v0.g_2.a_2("grade", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("home_room", new v0.g_2.a_2("home_room", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("period", new v0.g_2.a_2("period", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("teacher", new v0.g_2.a_2("teacher", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("track", new v0.g_2.a_2("track", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("department", new v0.g_2.a_2("department", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("school", new v0.g_2.a_2("school", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("email", new v0.g_2.a_2("email", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("email_2", new v0.g_2.a_2("email_2", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("email_3", new v0.g_2.a_2("email_3", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("phone", new v0.g_2.a_2("phone", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("subject_id", new v0.g_2.a_2("subject_id", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("sport_type", new v0.g_2.a_2("sport_type", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("team", new v0.g_2.a_2("team", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("division", new v0.g_2.a_2("division", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("league", new v0.g_2.a_2("league", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("organization", new v0.g_2.a_2("organization", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("instructor", new v0.g_2.a_2("instructor", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("coach", new v0.g_2.a_2("coach", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("position", new v0.g_2.a_2("position", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("event", new v0.g_2.a_2("event", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("session_start", new v0.g_2.a_2("session_start", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("session_end", new v0.g_2.a_2("session_end", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("absent", new v0.g_2.a_2("absent", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("other", new v0.g_2.a_2("other", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("other_2", new v0.g_2.a_2("other_2", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("other_3", new v0.g_2.a_2("other_3", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("sync_error", new v0.g_2.a_2("sync_error", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("sync_error_count", new v0.g_2.a_2("sync_error_count", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("local_photo_path", new v0.g_2.a_2("local_photo_path", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("local_photo_name", new v0.g_2.a_2("local_photo_name", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("is_dirty", new v0.g_2.a_2("is_dirty", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("deleted", new v0.g_2.a_2("deleted", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("cached_online_photo_path", new v0.g_2.a_2("cached_online_photo_path", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("previous_session_photo_url", new v0.g_2.a_2("previous_session_photo_url", "TEXT", false, 0, null, 1));
        // Must match the single foreign key in the CREATE statement, including both NO ACTION
        // clauses.
        final HashSet<v0.g_2.b_2> _foreignKeysStudentsTable = new HashSet<v0.g_2.b_2>(1);
        _foreignKeysStudentsTable.add(new v0.g_2.b_2("schools_table", "NO ACTION", "NO ACTION", Arrays.asList("job_id"), Arrays.asList("id")));
        final HashSet<v0.g_2.d_2> _indicesStudentsTable = new HashSet<v0.g_2.d_2>(2);
        _indicesStudentsTable.add(new v0.g_2.d_2("index_students_table_job_id", false, Arrays.asList("job_id"), Arrays.asList("ASC")));
        _indicesStudentsTable.add(new v0.g_2.d_2("index_students_table_student_id", false, Arrays.asList("student_id"), Arrays.asList("ASC")));
        final v0.g_2 _infoStudentsTable = new v0.g_2("students_table", _columnsStudentsTable, _foreignKeysStudentsTable, _indicesStudentsTable);
        final v0.g_2 _existingStudentsTable = v0.g_2.a(db, "students_table");
        // Checking stops at the first table that differs. Later tables are not compared, and the
        // message shows the expected and found definitions side by side.
        if (!_infoStudentsTable.equals(_existingStudentsTable)) {
          return new t0_2.b_2(false, "students_table(io.selronix.capture.database.Subject).\n"
                  + " Expected:\n" + _infoStudentsTable + "\n"
                  + " Found:\n" + _existingStudentsTable);
        }
        // Capacity 8 matches the schools_table column count. This table has no foreign keys or
        // indices, so both sets are empty.
        final HashMap<String, v0.g_2.a_2> _columnsSchoolsTable = new HashMap<String, v0.g_2.a_2>(8);
        _columnsSchoolsTable.put("id", new v0.g_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsSchoolsTable.put("studio_id", new v0.g_2.a_2("studio_id", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("name", new v0.g_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("date", new v0.g_2.a_2("date", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("job_status", new v0.g_2.a_2("job_status", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("students_sync_state", new v0.g_2.a_2("students_sync_state", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("deleted", new v0.g_2.a_2("deleted", "INTEGER", true, 0, null, 1));
        _columnsSchoolsTable.put("sync_enabled", new v0.g_2.a_2("sync_enabled", "INTEGER", true, 0, null, 1));
        final HashSet<v0.g_2.b_2> _foreignKeysSchoolsTable = new HashSet<v0.g_2.b_2>(0);
        final HashSet<v0.g_2.d_2> _indicesSchoolsTable = new HashSet<v0.g_2.d_2>(0);
        final v0.g_2 _infoSchoolsTable = new v0.g_2("schools_table", _columnsSchoolsTable, _foreignKeysSchoolsTable, _indicesSchoolsTable);
        final v0.g_2 _existingSchoolsTable = v0.g_2.a(db, "schools_table");
        if (!_infoSchoolsTable.equals(_existingSchoolsTable)) {
          return new t0_2.b_2(false, "schools_table(io.selronix.capture.database.Job).\n"
                  + " Expected:\n" + _infoSchoolsTable + "\n"
                  + " Found:\n" + _existingSchoolsTable);
        }
        // user_table has both accessToken and access_token as NOT NULL columns. Both must be
        // listed for the comparison to pass.
        final HashMap<String, v0.g_2.a_2> _columnsUserTable = new HashMap<String, v0.g_2.a_2>(12);
        _columnsUserTable.put("id", new v0.g_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsUserTable.put("studio_id", new v0.g_2.a_2("studio_id", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("accessToken", new v0.g_2.a_2("accessToken", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("access_token", new v0.g_2.a_2("access_token", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("is_selronix", new v0.g_2.a_2("is_selronix", "INTEGER", true, 0, null, 1));
        _columnsUserTable.put("first_name", new v0.g_2.a_2("first_name", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("last_name", new v0.g_2.a_2("last_name", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("email", new v0.g_2.a_2("email", "TEXT", false, 0, null, 1));
        _columnsUserTable.put("phone", new v0.g_2.a_2("phone", "TEXT", false, 0, null, 1));
        _columnsUserTable.put("created_at", new v0.g_2.a_2("created_at", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("updated_at", new v0.g_2.a_2("updated_at", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("is_logged_in", new v0.g_2.a_2("is_logged_in", "INTEGER", true, 0, null, 1));
        final HashSet<v0.g_2.b_2> _foreignKeysUserTable = new HashSet<v0.g_2.b_2>(0);
        final HashSet<v0.g_2.d_2> _indicesUserTable = new HashSet<v0.g_2.d_2>(0);
        final v0.g_2 _infoUserTable = new v0.g_2("user_table", _columnsUserTable, _foreignKeysUserTable, _indicesUserTable);
        final v0.g_2 _existingUserTable = v0.g_2.a(db, "user_table");
        if (!_infoUserTable.equals(_existingUserTable)) {
          return new t0_2.b_2(false, "user_table(io.selronix.capture.database.PDUser).\n"
                  + " Expected:\n" + _infoUserTable + "\n"
                  + " Found:\n" + _existingUserTable);
        }
        // No foreign keys are declared here. job_id and user_id are not checked against
        // schools_table or user_table, and deleting a job or user leaves its link rows in place.
        final HashMap<String, v0.g_2.a_2> _columnsUserJobRelationshipTable = new HashMap<String, v0.g_2.a_2>(3);
        _columnsUserJobRelationshipTable.put("id", new v0.g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsUserJobRelationshipTable.put("job_id", new v0.g_2.a_2("job_id", "TEXT", true, 0, null, 1));
        _columnsUserJobRelationshipTable.put("user_id", new v0.g_2.a_2("user_id", "TEXT", true, 0, null, 1));
        final HashSet<v0.g_2.b_2> _foreignKeysUserJobRelationshipTable = new HashSet<v0.g_2.b_2>(0);
        final HashSet<v0.g_2.d_2> _indicesUserJobRelationshipTable = new HashSet<v0.g_2.d_2>(0);
        final v0.g_2 _infoUserJobRelationshipTable = new v0.g_2("user_job_relationship_table", _columnsUserJobRelationshipTable, _foreignKeysUserJobRelationshipTable, _indicesUserJobRelationshipTable);
        final v0.g_2 _existingUserJobRelationshipTable = v0.g_2.a(db, "user_job_relationship_table");
        if (!_infoUserJobRelationshipTable.equals(_existingUserJobRelationshipTable)) {
          return new t0_2.b_2(false, "user_job_relationship_table(io.selronix.capture.database.UserJobRelationship).\n"
                  + " Expected:\n" + _infoUserJobRelationshipTable + "\n"
                  + " Found:\n" + _existingUserJobRelationshipTable);
        }
        // Reached only when all four tables matched.
        return new t0_2.b_2(true, null);
      }

      @Override
      public void onPostMigrate(final g_2 db) {
      }
    }, "4bbf88789ce1341d9c1739b88ff1ee16", "42102093489f85c13bd433f3b9c62237");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.b).c(config.c).b(_openCallback).a();
    final h_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected w_2 createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The four names match the tables created above. There are no views or shadow tables, so both
    // maps are empty.
    return new w_2(this, _shadowTablesMap, _viewTables, "students_table","schools_table","user_table","user_job_relationship_table");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final g_2 _db = super.getOpenHelper().m0();
    // On older releases, deferral is not used and foreign keys are switched off for the whole
    // clear instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.p("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      // defer_foreign_keys resets at the end of every transaction, so it must be set after the
      // transaction begins. Checks then run at commit, when all tables are already empty.
      if (_supportsDeferForeignKeys) {
        _db.p("PRAGMA defer_foreign_keys = TRUE");
      }
      // Students go first so each delete leaves no dangling references even when checks are not
      // deferred.
      _db.p("DELETE FROM `students_table`");
      _db.p("DELETE FROM `schools_table`");
      _db.p("DELETE FROM `user_table`");
      _db.p("DELETE FROM `user_job_relationship_table`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete throws. Without setTransactionSuccessful having run, the deletes are
      // rolled back.
      super.endTransaction();
      // Restores enforcement on the path that turned it off, including after a failure.
      if (!_supportsDeferForeignKeys) {
        _db.p("PRAGMA foreign_keys = TRUE");
      }
      _db.p0("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside an open transaction. When it runs, it rebuilds the file to
      // release the space freed by the deletes.
      if (!_db.P()) {
        _db.p("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // One entry per DAO, listing the converter classes that DAO needs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(StudentsDao.class, StudentsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SchoolsDao.class, SchoolsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PDUserDao.class, PDUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserJobRelationshipDao.class, UserJobRelationshipDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends u0.a_2>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist, so the set is always empty.
    final HashSet<Class<? extends u0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends u0.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<u0.b_2> getAutoMigrations(
      final Map<Class<? extends u0.a_2>, u0.a_2> autoMigrationSpecs) {
    // Fixed-size empty list; there are no auto-migrations to supply.
    final List<u0.b_2> _autoMigrations = Arrays.asList(new u0.b_2[0]);
    return _autoMigrations;
  }

  @Override
  public SchoolsDao schoolsDao() {
    // Fast path without locking once the DAO exists.
    if (_schoolsDao != null) {
      return _schoolsDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock so two threads racing past the first check still create only
        // one instance per database object.
        if(_schoolsDao == null) {
          _schoolsDao = new SchoolsDao_Impl(this);
        }
        return _schoolsDao;
      }
    }
  }

  @Override
  public StudentsDao studentsDao() {
    // Same double-checked creation as schoolsDao.
    if (_studentsDao != null) {
      return _studentsDao;
    } else {
      synchronized(this) {
        if(_studentsDao == null) {
          _studentsDao = new StudentsDao_Impl(this);
        }
        return _studentsDao;
      }
    }
  }

  @Override
  public PDUserDao userDao() {
    // Same double-checked creation as schoolsDao.
    if (_pDUserDao != null) {
      return _pDUserDao;
    } else {
      synchronized(this) {
        if(_pDUserDao == null) {
          _pDUserDao = new PDUserDao_Impl(this);
        }
        return _pDUserDao;
      }
    }
  }

  @Override
  public UserJobRelationshipDao userJobRelationshipDao() {
    // Same double-checked creation as schoolsDao.
    if (_userJobRelationshipDao != null) {
      return _userJobRelationshipDao;
    } else {
      synchronized(this) {
        if(_userJobRelationshipDao == null) {
          _userJobRelationshipDao = new UserJobRelationshipDao_Impl(this);
        }
        return _userJobRelationshipDao;
      }
    }
  }
}
