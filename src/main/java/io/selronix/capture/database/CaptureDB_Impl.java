/*
 * Opens and checks a local SQLite database with four tables (students_table, schools_table,
 * user_table and user_job_relationship_table) and hands out one data-access object per table.
 * createOpenHelper builds a RoomOpenHelper delegate that creates the tables in a new file,
 * validates an existing file's columns, indices and foreign keys against the expected shape, and
 * on every open turns on foreign keys and starts invalidation tracking before user callbacks run.
 * createInvalidationTracker watches the same four tables so observers learn of writes, and
 * clearAllTables empties them in one transaction. Each DAO getter builds its DAO once on first use
 * and returns that shared instance afterwards.
 */
package io.selronix.capture.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CaptureDB_Impl extends CaptureDB {
  // The four DAO fields start null and are filled lazily by their getters; volatile lets the
  // unsynchronized first null check see a fully built DAO published by another thread.
  private volatile StudentsDao _studentsDao;

  private volatile SchoolsDao _schoolsDao;

  private volatile PDUserDao _pDUserDao;

  private volatile UserJobRelationshipDao _userJobRelationshipDao;

  // Builds the SQLite open helper for the configured file; a null config.name gives an in-memory
  // database, and the callback below drives table creation, validation and per-open setup at
  // schema version 18.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(18) {
      // Runs only for a new database file; the order matters because students_table declares a
      // foreign key to schools_table, and the final insert stamps the identity hash that later
      // opens compare.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // job_id is nullable, so a student may have no job; a non-null job_id must match an
        // existing schools_table id once foreign keys are on, e.g. inserting job_id 'A' with no
        // school 'A' fails the insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `students_table` (`id` TEXT NOT NULL, `access_id` TEXT, `session_photo_filename` TEXT, `session_photo_url` TEXT, `job_id` TEXT, `upload_marker` TEXT, `added_by` TEXT, `first_name` TEXT, `last_name` TEXT, `student_id` TEXT, `grade` TEXT, `home_room` TEXT, `period` INTEGER NOT NULL, `teacher` TEXT, `track` TEXT, `department` TEXT, `school` TEXT, `email` TEXT, `email_2` TEXT, `email_3` TEXT, `phone` TEXT, `subject_id` TEXT, `sport_type` TEXT, `team` TEXT, `division` TEXT, `league` TEXT, `organization` TEXT, `instructor` TEXT, `coach` TEXT, `position` TEXT, `event` TEXT, `session_start` TEXT, `session_end` TEXT, `absent` INTEGER NOT NULL, `other` TEXT, `other_2` TEXT, `other_3` TEXT, `sync_error` TEXT, `sync_error_count` INTEGER NOT NULL, `local_photo_path` TEXT, `local_photo_name` TEXT, `is_dirty` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `cached_online_photo_path` TEXT, `previous_session_photo_url` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`job_id`) REFERENCES `schools_table`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Both indices are non-unique, so duplicate job_id or student_id values are allowed; they
        // speed lookups by job and by student number.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_students_table_job_id` ON `students_table` (`job_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_students_table_student_id` ON `students_table` (`student_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `schools_table` (`id` TEXT NOT NULL, `studio_id` TEXT NOT NULL, `name` TEXT NOT NULL, `date` TEXT NOT NULL, `job_status` TEXT NOT NULL, `students_sync_state` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `sync_enabled` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_table` (`id` TEXT NOT NULL, `studio_id` TEXT NOT NULL, `accessToken` TEXT NOT NULL, `access_token` TEXT NOT NULL, `is_selronix` INTEGER NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `email` TEXT, `phone` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `is_logged_in` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT means SQLite assigns a new id that never reuses one from a deleted row, so
        // callers insert with id 0 or null and read the generated key back.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_job_relationship_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `job_id` TEXT NOT NULL, `user_id` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This value must equal the identity hash passed to RoomOpenHelper at the end of this
        // delegate; when they differ, Room will not open the file.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4bbf88789ce1341d9c1739b88ff1ee16')");
      }

      // Used for destructive migration: drops every app table, then tells each registered callback
      // so it can react to the lost data; room_master_table is left in place.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `students_table`");
        db.execSQL("DROP TABLE IF EXISTS `schools_table`");
        db.execSQL("DROP TABLE IF EXISTS `user_table`");
        db.execSQL("DROP TABLE IF EXISTS `user_job_relationship_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Called after createAllTables on a fresh file only, so callbacks can seed data; existing
      // files skip this.
      @Override
      protected void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs on every open, after creation or migration.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database is stored before the tracker is initialized because the tracker and DAO
        // queries depend on it.
        mDatabase = db;
        // SQLite leaves foreign key enforcement off per connection, so without this the
        // students_table reference to schools_table would never be checked.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection before user callbacks run, so writes those
        // callbacks make are still reported to observers.
        internalInitInvalidationTracker(db);
        // The callback list is read into a local once so a concurrent replacement of mCallbacks
        // cannot change the list mid-loop.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before any migration step; it removes FTS sync triggers so migrations can alter
      // tables freely.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Builds the expected shape of each table, reads the real shape from the file and compares
      // them in fixed order; the first mismatch returns a failure and the remaining tables are not
      // checked.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The capacity of 45 equals the number of columns put below, so the map never resizes.
        final HashMap<String, TableInfo.Column> _columnsStudentsTable = new HashMap<String, TableInfo.Column>(45);
        // Arguments are name, declared type, not-null flag, primary-key position (1 for the sole
        // key column, 0 for others), default value and origin; each entry must mirror the CREATE
        // statement, e.g. period is INTEGER with not-null true because the DDL says INTEGER NOT
        // NULL.
        _columnsStudentsTable.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsStudentsTable.put("access_id", new TableInfo.Column("access_id", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("session_photo_filename", new TableInfo.Column("session_photo_filename", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("session_photo_url", new TableInfo.Column("session_photo_url", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("job_id", new TableInfo.Column("job_id", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("upload_marker", new TableInfo.Column("upload_marker", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("added_by", new TableInfo.Column("added_by", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("student_id", new TableInfo.Column("student_id", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("grade", new TableInfo.Column("grade", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("home_room", new TableInfo.Column("home_room", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("period", new TableInfo.Column("period", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("teacher", new TableInfo.Column("teacher", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("track", new TableInfo.Column("track", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("department", new TableInfo.Column("department", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("school", new TableInfo.Column("school", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("email_2", new TableInfo.Column("email_2", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("email_3", new TableInfo.Column("email_3", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("subject_id", new TableInfo.Column("subject_id", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("sport_type", new TableInfo.Column("sport_type", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("team", new TableInfo.Column("team", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("division", new TableInfo.Column("division", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("league", new TableInfo.Column("league", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("organization", new TableInfo.Column("organization", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("instructor", new TableInfo.Column("instructor", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("coach", new TableInfo.Column("coach", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("position", new TableInfo.Column("position", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("event", new TableInfo.Column("event", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("session_start", new TableInfo.Column("session_start", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("session_end", new TableInfo.Column("session_end", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("absent", new TableInfo.Column("absent", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("other", new TableInfo.Column("other", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("other_2", new TableInfo.Column("other_2", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("other_3", new TableInfo.Column("other_3", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("sync_error", new TableInfo.Column("sync_error", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("sync_error_count", new TableInfo.Column("sync_error_count", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("local_photo_path", new TableInfo.Column("local_photo_path", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("local_photo_name", new TableInfo.Column("local_photo_name", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("is_dirty", new TableInfo.Column("is_dirty", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
        _columnsStudentsTable.put("cached_online_photo_path", new TableInfo.Column("cached_online_photo_path", "TEXT", false, 0, null, 1));
        _columnsStudentsTable.put("previous_session_photo_url", new TableInfo.Column("previous_session_photo_url", "TEXT", false, 0, null, 1));
        // students_table has exactly one foreign key and two indices; adding one to the CREATE
        // statement without adding it here makes validation fail on a new file.
        final HashSet<TableInfo.ForeignKey> _foreignKeysStudentsTable = new HashSet<TableInfo.ForeignKey>(1);
        // The job_id to id column lists pair by position, and both actions are NO ACTION as in the
        // DDL.
        _foreignKeysStudentsTable.add(new TableInfo.ForeignKey("schools_table", "NO ACTION", "NO ACTION", Arrays.asList("job_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesStudentsTable = new HashSet<TableInfo.Index>(2);
        // Indices are described by name, uniqueness flag, columns and sort order; the DDL gives no
        // order, so SQLite reports ASC, which is what this expects.
        _indicesStudentsTable.add(new TableInfo.Index("index_students_table_job_id", false, Arrays.asList("job_id"), Arrays.asList("ASC")));
        _indicesStudentsTable.add(new TableInfo.Index("index_students_table_student_id", false, Arrays.asList("student_id"), Arrays.asList("ASC")));
        final TableInfo _infoStudentsTable = new TableInfo("students_table", _columnsStudentsTable, _foreignKeysStudentsTable, _indicesStudentsTable);
        // Reads the live columns, foreign keys and indices of students_table from the opened file.
        final TableInfo _existingStudentsTable = TableInfo.read(db, "students_table");
        // TableInfo equality compares table name, columns, foreign keys and indices, so a renamed
        // column, changed nullability or missing index each produce a mismatch.
        if (!_infoStudentsTable.equals(_existingStudentsTable)) {
          // The message names the entity class and prints expected and found descriptions so the
          // differing column or index can be spotted.
          return new RoomOpenHelper.ValidationResult(false, "students_table(io.selronix.capture.database.Subject).\n"
                  + " Expected:\n" + _infoStudentsTable + "\n"
                  + " Found:\n" + _existingStudentsTable);
        }
        // schools_table has no foreign keys or indices, so the empty sets must stay empty; every
        // column is not null, unlike most of students_table.
        final HashMap<String, TableInfo.Column> _columnsSchoolsTable = new HashMap<String, TableInfo.Column>(8);
        _columnsSchoolsTable.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsSchoolsTable.put("studio_id", new TableInfo.Column("studio_id", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("job_status", new TableInfo.Column("job_status", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("students_sync_state", new TableInfo.Column("students_sync_state", "TEXT", true, 0, null, 1));
        _columnsSchoolsTable.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
        _columnsSchoolsTable.put("sync_enabled", new TableInfo.Column("sync_enabled", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSchoolsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSchoolsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSchoolsTable = new TableInfo("schools_table", _columnsSchoolsTable, _foreignKeysSchoolsTable, _indicesSchoolsTable);
        final TableInfo _existingSchoolsTable = TableInfo.read(db, "schools_table");
        if (!_infoSchoolsTable.equals(_existingSchoolsTable)) {
          return new RoomOpenHelper.ValidationResult(false, "schools_table(io.selronix.capture.database.Job).\n"
                  + " Expected:\n" + _infoSchoolsTable + "\n"
                  + " Found:\n" + _existingSchoolsTable);
        }
        // user_table keeps two token columns, accessToken and access_token, both not null; either
        // must stay in both the DDL and this map.
        final HashMap<String, TableInfo.Column> _columnsUserTable = new HashMap<String, TableInfo.Column>(12);
        _columnsUserTable.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsUserTable.put("studio_id", new TableInfo.Column("studio_id", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("accessToken", new TableInfo.Column("accessToken", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("access_token", new TableInfo.Column("access_token", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("is_selronix", new TableInfo.Column("is_selronix", "INTEGER", true, 0, null, 1));
        _columnsUserTable.put("first_name", new TableInfo.Column("first_name", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("last_name", new TableInfo.Column("last_name", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsUserTable.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
        _columnsUserTable.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, 1));
        _columnsUserTable.put("is_logged_in", new TableInfo.Column("is_logged_in", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserTable = new TableInfo("user_table", _columnsUserTable, _foreignKeysUserTable, _indicesUserTable);
        final TableInfo _existingUserTable = TableInfo.read(db, "user_table");
        if (!_infoUserTable.equals(_existingUserTable)) {
          return new RoomOpenHelper.ValidationResult(false, "user_table(io.selronix.capture.database.PDUser).\n"
                  + " Expected:\n" + _infoUserTable + "\n"
                  + " Found:\n" + _existingUserTable);
        }
        // The id column is checked as INTEGER with primary-key position 1; AUTOINCREMENT itself is
        // not part of the comparison.
        final HashMap<String, TableInfo.Column> _columnsUserJobRelationshipTable = new HashMap<String, TableInfo.Column>(3);
        _columnsUserJobRelationshipTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsUserJobRelationshipTable.put("job_id", new TableInfo.Column("job_id", "TEXT", true, 0, null, 1));
        _columnsUserJobRelationshipTable.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserJobRelationshipTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserJobRelationshipTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserJobRelationshipTable = new TableInfo("user_job_relationship_table", _columnsUserJobRelationshipTable, _foreignKeysUserJobRelationshipTable, _indicesUserJobRelationshipTable);
        final TableInfo _existingUserJobRelationshipTable = TableInfo.read(db, "user_job_relationship_table");
        if (!_infoUserJobRelationshipTable.equals(_existingUserJobRelationshipTable)) {
          return new RoomOpenHelper.ValidationResult(false, "user_job_relationship_table(io.selronix.capture.database.UserJobRelationship).\n"
                  + " Expected:\n" + _infoUserJobRelationshipTable + "\n"
                  + " Found:\n" + _existingUserJobRelationshipTable);
        }
        // Reached only when all four tables matched; a null message means no error.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Left empty because nothing needs restoring after a migration here.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }
    }, "4bbf88789ce1341d9c1739b88ff1ee16", "42102093489f85c13bd433f3b9c62237");
    // The helper's file name and context come from the Room configuration, and the callback routes
    // SQLite open events into the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration builds the actual helper, so a custom factory set on the
    // builder is honoured here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the four tables whose writes notify observers; the shadow-table and view maps are empty,
  // since no FTS tables or views are declared.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "students_table","schools_table","user_table","user_job_relationship_table");
  }

  // Deletes every row from all four tables in one transaction, then checkpoints and vacuums to
  // shrink the file; it must not be called on the main thread.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // LOLLIPOP is API 21; older devices cannot defer foreign key checks, so they switch checks off
    // instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      // Must happen before the transaction starts, because SQLite ignores foreign_keys changes
      // inside a transaction.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      // Deferring checks until commit lets students_table and schools_table rows be deleted in any
      // order without a mid-transaction constraint error.
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting students first also removes the rows that reference schools_table before the
      // schools are cleared.
      _db.execSQL("DELETE FROM `students_table`");
      _db.execSQL("DELETE FROM `schools_table`");
      _db.execSQL("DELETE FROM `user_table`");
      _db.execSQL("DELETE FROM `user_job_relationship_table`");
      // Without this mark, endTransaction rolls back and every table keeps its rows.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, so the transaction never stays open and older devices get
      // foreign keys turned back on.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint copies logged pages into the main file so VACUUM can reclaim the
      // freed space; the cursor is closed at once since its result is unused.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller already had one
      // open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type converter classes its implementation needs, so Room can
  // check the converters supplied when the database is built.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(StudentsDao.class, StudentsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SchoolsDao.class, SchoolsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PDUserDao.class, PDUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserJobRelationshipDao.class, UserJobRelationshipDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are declared, so the returned set is empty and Room has no spec
  // classes to create.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so upgrades get no automatic migration steps from this class.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  // Double-checked locking: the unlocked read serves the common case, and the locked recheck stops
  // two threads from each building a DAO, so every caller receives the same instance.
  @Override
  public SchoolsDao schoolsDao() {
    if (_schoolsDao != null) {
      return _schoolsDao;
    } else {
      synchronized(this) {
        if(_schoolsDao == null) {
          _schoolsDao = new SchoolsDao_Impl(this);
        }
        return _schoolsDao;
      }
    }
  }

  // Same lazy, locked creation as schoolsDao, for students_table.
  @Override
  public StudentsDao studentsDao() {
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

  // Same lazy, locked creation, for the user_table DAO.
  @Override
  public PDUserDao userDao() {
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

  // Same lazy, locked creation, for the user-job relationship DAO.
  @Override
  public UserJobRelationshipDao userJobRelationshipDao() {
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
