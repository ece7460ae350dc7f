/*
 * Implements the database class on top of Room's open helper. It declares the version-1 schema for
 * hot_words and recognized_records, creates or validates those tables when the file is opened, and
 * lazily builds one DAO of each kind bound to this database. createOpenHelper wires a
 * RoomOpenHelper delegate whose onCreate and onOpen hooks forward to the callbacks registered on
 * the builder, which is how the seeding callback in HearBySeeDatabase gets run. The invalidation
 * tracker watches both tables, and clearAllTables empties them and compacts the file.
 */
package com.melsalio.host.datamodel;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HearBySeeDatabase_Impl extends HearBySeeDatabase {
  // Volatile, so the unlocked first read in hotWordDao sees a fully built DAO that another thread
  // has published.
  private volatile HotWordDao _hotWordDao;

  private volatile RecognizedRecordDao _recognizedRecordDao;

  @Override
  public HotWordDao hotWordDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check under the lock stops two racing threads from each creating one.
    if (_hotWordDao != null) {
      return _hotWordDao;
    } else {
      synchronized(this) {
        if(_hotWordDao == null) {
          _hotWordDao = new HotWordDao_Impl(this);
        }
        return _hotWordDao;
      }
    }
  }

  @Override
  public RecognizedRecordDao recognizedRecordDao() {
    // Same lazy double-checked pattern as hotWordDao, applied to the record DAO.
    if (_recognizedRecordDao != null) {
      return _recognizedRecordDao;
    } else {
      synchronized(this) {
        if(_recognizedRecordDao == null) {
          _recognizedRecordDao = new RecognizedRecordDao_Impl(this);
        }
        return _recognizedRecordDao;
      }
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // The delegate's argument 1 is the schema version. The two strings after the delegate are
    // handed to RoomOpenHelper as the identity hash and the legacy hash, and the first one equals
    // the value written into room_master_table below.
    final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // AUTOINCREMENT keeps ids of deleted rows from being reused, and the index on number
        // supports the ORDER BY number DESC lookup in HotWordDao_Impl.
        db.execSQL("CREATE TABLE IF NOT EXISTS `hot_words` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `word` TEXT, `number` INTEGER NOT NULL, `country` TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_hot_words_number` ON `hot_words` (`number`)");
        // datetime alone is the primary key, so each record needs a distinct millisecond
        // timestamp; year, month and day repeat parts of that timestamp and follow it in a
        // composite index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `recognized_records` (`datetime` INTEGER NOT NULL, `year` INTEGER NOT NULL, `month` INTEGER NOT NULL, `day` INTEGER NOT NULL, `token` TEXT, `incoming` INTEGER NOT NULL, `direction` REAL NOT NULL, `distance` REAL NOT NULL, `text` TEXT, `subText` TEXT, `style` INTEGER NOT NULL, `audioPath` TEXT, `audioPos` INTEGER NOT NULL, `audioDuration` INTEGER NOT NULL, PRIMARY KEY(`datetime`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_recognized_records_datetime_year_month_day_token` ON `recognized_records` (`datetime`, `year`, `month`, `day`, `token`)");
        // room_master_table keeps the identity hash in the single row with id 42, and INSERT OR
        // REPLACE overwrites that row rather than adding another.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8d5867e9b673c6d1318ff3dd4a6d679')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `hot_words`");
        db.execSQL("DROP TABLE IF EXISTS `recognized_records`");
        // After both tables are dropped, each registered callback is told of the destructive
        // migration and given the same db handle.
        if (mCallbacks != null) {
          final int size = mCallbacks.size();
          for (int i = 0; i < size; i++) {
            mCallbacks.get(i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase db) {
        // Runs only when the file is first created; forwarding to the builder callbacks here is
        // what triggers the hot-word seeding.
        if (mCallbacks != null) {
          final int size = mCallbacks.size();
          for (int i = 0; i < size; i++) {
            mCallbacks.get(i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database field and the invalidation tracker are set before the callbacks run, so
        // both are in place by the time any callback sees the opened database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          final int size = mCallbacks.size();
          for (int i = 0; i < size; i++) {
            mCallbacks.get(i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Full-text-search sync triggers are dropped before a migration runs, although this schema
        // defines no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each expected column gives its name, SQL type, not-null flag and primary-key position,
        // where 0 means the column is not part of the key; for example id is INTEGER, not null, at
        // key position 1, while word is TEXT, nullable, at 0.
        final HashMap<String, TableInfo.Column> _columnsHotWords = new HashMap<String, TableInfo.Column>(4);
        _columnsHotWords.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHotWords.put("word", new TableInfo.Column("word", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHotWords.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHotWords.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHotWords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHotWords = new HashSet<TableInfo.Index>(1);
        _indicesHotWords.add(new TableInfo.Index("index_hot_words_number", false, Arrays.asList("number")));
        final TableInfo _infoHotWords = new TableInfo("hot_words", _columnsHotWords, _foreignKeysHotWords, _indicesHotWords);
        final TableInfo _existingHotWords = TableInfo.read(db, "hot_words");
        // TableInfo.read describes the table actually on disk, and any difference in columns,
        // foreign keys or indices fails validation with a message that shows the expected form
        // against the one found.
        if (! _infoHotWords.equals(_existingHotWords)) {
          return new RoomOpenHelper.ValidationResult(false, "hot_words(com.melsalio.host.datamodel.HotWord).\n"
                  + " Expected:\n" + _infoHotWords + "\n"
                  + " Found:\n" + _existingHotWords);
        }
        final HashMap<String, TableInfo.Column> _columnsRecognizedRecords = new HashMap<String, TableInfo.Column>(14);
        _columnsRecognizedRecords.put("datetime", new TableInfo.Column("datetime", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("year", new TableInfo.Column("year", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("month", new TableInfo.Column("month", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("day", new TableInfo.Column("day", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("incoming", new TableInfo.Column("incoming", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("direction", new TableInfo.Column("direction", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("distance", new TableInfo.Column("distance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("subText", new TableInfo.Column("subText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("style", new TableInfo.Column("style", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("audioPath", new TableInfo.Column("audioPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("audioPos", new TableInfo.Column("audioPos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecognizedRecords.put("audioDuration", new TableInfo.Column("audioDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecognizedRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecognizedRecords = new HashSet<TableInfo.Index>(1);
        _indicesRecognizedRecords.add(new TableInfo.Index("index_recognized_records_datetime_year_month_day_token", false, Arrays.asList("datetime", "year", "month", "day", "token")));
        final TableInfo _infoRecognizedRecords = new TableInfo("recognized_records", _columnsRecognizedRecords, _foreignKeysRecognizedRecords, _indicesRecognizedRecords);
        final TableInfo _existingRecognizedRecords = TableInfo.read(db, "recognized_records");
        if (! _infoRecognizedRecords.equals(_existingRecognizedRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "recognized_records(com.melsalio.host.datamodel.RecognizedRecord).\n"
                  + " Expected:\n" + _infoRecognizedRecords + "\n"
                  + " Found:\n" + _existingRecognizedRecords);
        }
        // Validation passes only when both tables match their expected form.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f8d5867e9b673c6d1318ff3dd4a6d679", "566f0ffd0dfa3520ff725762b7c660a1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(callback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty and only the two named tables
    // are tracked for change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "hot_words","recognized_records");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // DELETE removes the rows but keeps the AUTOINCREMENT counter, so new hot_words ids continue
      // above the old maximum.
      _db.execSQL("DELETE FROM `hot_words`");
      _db.execSQL("DELETE FROM `recognized_records`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs whether or not the deletes committed and flushes the write-ahead log.
      // VACUUM is skipped while an outer transaction is still open, because SQLite cannot vacuum
      // inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
