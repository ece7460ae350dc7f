/*
 * Stores RecognizedRecord rows in the recognized_records SQLite table through Room and reads them
 * back as lists. The constructor builds the write statements once and keeps them in fields: an
 * insert adapter, a delete-by-datetime adapter and a shared delete-all statement. Each of these
 * writes runs inside a transaction on the shared database. Each read acquires a pooled query,
 * binds its arguments, maps every cursor row into a new RecognizedRecord by column name, then
 * closes the cursor and releases the query. Every public method calls assertNotMainThread before
 * touching the database, so callers must run them off the main thread.
 */
package com.melsalio.host.datamodel;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method maps RecognizedRecord fields to the table's columns explicitly. Adding or renaming a
 * field means changing the insert SQL, both bind methods and every reader loop together.
 */
public final class RecognizedRecordDao_Impl implements RecognizedRecordDao {
    /**
     * Database handle shared by every adapter and query; it owns the transactions and the thread
     * check that each method uses.
     */
    private final RoomDatabase __db;
    /**
     * Holds the INSERT statement; insert() drives it with one record per call.
     */
    private final EntityInsertionAdapter<RecognizedRecord> __insertionAdapterOfRecognizedRecord;
    /**
     * Reusable DELETE-everything statement; deleteAll must pair each acquire with a release so
     * later calls can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    /**
     * Runs the DELETE keyed on datetime for delete().
     */
    private final EntityDeletionOrUpdateAdapter<RecognizedRecord> __deletionAdapterOfRecognizedRecord;
    // Built with the others but not used by any query of this DAO.
    private final EntityDeletionOrUpdateAdapter<RecognizedRecord> __updateAdapterOfRecognizedRecord;

    /**
     * Builds each statement holder against the given database. Each holder takes its SQL from
     * createQuery, and its bind method fills the placeholders in the order the SQL lists them.
     */
    public RecognizedRecordDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfRecognizedRecord = new EntityInsertionAdapter<RecognizedRecord>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint clash, such as a duplicate key, fail this statement
                // with an exception. insert() then never reaches setTransactionSuccessful, so the
                // whole transaction rolls back.
                return "INSERT OR ABORT INTO `recognized_records` (`datetime`,`year`,`month`,`day`,`token`,`incoming`,`direction`,`distance`,`text`,`subText`,`style`,`audioPath`,`audioPos`,`audioDuration`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RecognizedRecord recognizedRecord) {
                // Placeholders are 1-based and follow the column list in the INSERT: datetime is 1
                // and audioDuration is 14. Reordering either side misbinds every later column.
                stmt.bindLong(1, recognizedRecord.datetime);
                stmt.bindLong(2, recognizedRecord.year);
                stmt.bindLong(3, recognizedRecord.month);
                stmt.bindLong(4, recognizedRecord.day);
                String token = recognizedRecord.token;
                // Nullable strings go through bindNull because bindString does not accept null. A
                // null token is stored as SQL NULL and comes back as null from getString in the
                // readers.
                if (token == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, token);
                }
                // The boolean is stored as the integer 1 or 0; the readers treat any nonzero value
                // as true.
                stmt.bindLong(6, recognizedRecord.incoming ? 1L : 0L);
                // direction and distance are written as REAL with bindDouble, while every reader
                // below restores them with getFloat.
                stmt.bindDouble(7, recognizedRecord.direction);
                stmt.bindDouble(8, recognizedRecord.distance);
                String text = recognizedRecord.text;
                if (text == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, text);
                }
                String subText = recognizedRecord.subText;
                if (subText == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, subText);
                }
                stmt.bindLong(11, recognizedRecord.style);
                String audioPath = recognizedRecord.audioPath;
                if (audioPath == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, audioPath);
                }
                stmt.bindLong(13, recognizedRecord.audioPos);
                stmt.bindLong(14, recognizedRecord.audioDuration);
            }
        };

        // The delete adapter's handle runs this statement once for the record it is given.
        this.__deletionAdapterOfRecognizedRecord = new EntityDeletionOrUpdateAdapter<RecognizedRecord>(database) {
            @Override
            public String createQuery() {
                // Only datetime picks the row to delete. The other fields of the passed record are
                // ignored, and every row sharing that datetime is removed.
                return "DELETE FROM `recognized_records` WHERE `datetime` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RecognizedRecord recognizedRecord) {
                // Binds the record's datetime to the single placeholder. A record whose datetime
                // matches no row deletes nothing and raises no error.
                stmt.bindLong(1, recognizedRecord.datetime);
            }
        };

        this.__updateAdapterOfRecognizedRecord = new EntityDeletionOrUpdateAdapter<RecognizedRecord>(database) {
            @Override
            public String createQuery() {
                // The SET list and the WHERE clause both take datetime from the same record, so
                // this statement can rewrite the other columns of the matching row but cannot move
                // it to a new datetime.
                return "UPDATE OR ABORT `recognized_records` SET `datetime` = ?,`year` = ?,`month` = ?,`day` = ?,`token` = ?,`incoming` = ?,`direction` = ?,`distance` = ?,`text` = ?,`subText` = ?,`style` = ?,`audioPath` = ?,`audioPos` = ?,`audioDuration` = ? WHERE `datetime` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RecognizedRecord recognizedRecord) {
                stmt.bindLong(1, recognizedRecord.datetime);
                stmt.bindLong(2, recognizedRecord.year);
                stmt.bindLong(3, recognizedRecord.month);
                stmt.bindLong(4, recognizedRecord.day);
                String token = recognizedRecord.token;
                if (token == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, token);
                }
                stmt.bindLong(6, recognizedRecord.incoming ? 1L : 0L);
                stmt.bindDouble(7, recognizedRecord.direction);
                stmt.bindDouble(8, recognizedRecord.distance);
                String text = recognizedRecord.text;
                if (text == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, text);
                }
                String subText = recognizedRecord.subText;
                if (subText == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, subText);
                }
                stmt.bindLong(11, recognizedRecord.style);
                String audioPath = recognizedRecord.audioPath;
                if (audioPath == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, audioPath);
                }
                stmt.bindLong(13, recognizedRecord.audioPos);
                stmt.bindLong(14, recognizedRecord.audioDuration);
                // Placeholder 15 is the WHERE key, bound from the same field as placeholder 1. For
                // example, a record with datetime 500 sets datetime = 500 on the row where
                // datetime = 500.
                stmt.bindLong(15, recognizedRecord.datetime);
            }
        };

        // The shared statement lets repeated deleteAll calls reuse one prepared statement instead
        // of compiling a new one each time.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // With no WHERE clause each call empties the table; on an already empty table it
                // simply affects zero rows.
                return "DELETE FROM recognized_records";
            }
        };
    }

    @Override
    public void insert(RecognizedRecord recognizedRecord) {
        // Room throws here on the main thread unless the database was built to allow main-thread
        // queries, so nothing is written in that case.
        this.__db.assertNotMainThread();
        // The transaction makes the insert all-or-nothing. setTransactionSuccessful is reached
        // only if the adapter did not throw, and endTransaction in finally then commits or rolls
        // back.
        this.__db.beginTransaction();
        try {
            // The adapter binds the record through the bind method above and executes the INSERT.
            this.__insertionAdapterOfRecognizedRecord.insert(recognizedRecord);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(RecognizedRecord recognizedRecord) {
        this.__db.assertNotMainThread();
        this.__db.beginTransaction();
        try {
            // handle returns how many rows were deleted, but the count is discarded, so callers
            // cannot tell a miss from a hit.
            this.__deletionAdapterOfRecognizedRecord.handle(recognizedRecord);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotMainThread();
        // The statement is acquired before the transaction opens and released in finally after it
        // ends. This way the shared statement returns to its holder even when the delete throws.
        SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            // executeUpdateDelete reports the number of rows removed; this method does not pass
            // that number on.
            stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(stmt);
        }
    }

    @Override
    public List<RecognizedRecord> getRecordsByYear(int year) {
        // The pooled query is sized for one argument; the count given to acquire must equal the
        // number of ? marks bound afterwards. Rows come back oldest datetime first.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM recognized_records WHERE year = ? ORDER BY datetime ASC", 1);
        query.bindLong(1, year);
        // The thread check comes after binding but before any database access, so a main-thread
        // call fails without running the query.
        this.__db.assertNotMainThread();
        // false skips copying the result into memory and null means no cancellation signal. The
        // returned cursor is therefore live and must be closed in finally.
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            // Columns are located by name once, before the loop, so the mapping works whatever
            // order SELECT * returns them in. A missing column throws IllegalArgumentException
            // before any row is read.
            int datetimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "datetime");
            int yearIndex = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day");
            int tokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int incomingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incoming");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int subTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subText");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int audioPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPath");
            int audioPosIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPos");
            int audioDurationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioDuration");
            // getCount presizes the list; an empty result yields an empty list, never null.
            ArrayList<RecognizedRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Each row gets its own new object, so records in the returned list never share
                // state.
                RecognizedRecord recognizedRecord = new RecognizedRecord();
                recognizedRecord.datetime = cursor.getLong(datetimeIndex);
                recognizedRecord.year = cursor.getInt(yearIndex);
                recognizedRecord.month = cursor.getInt(monthIndex);
                recognizedRecord.day = cursor.getInt(dayIndex);
                // getString returns null for a NULL column, mirroring the bindNull calls on the
                // write side.
                recognizedRecord.token = cursor.getString(tokenIndex);
                // Reads the stored 1 or 0 flag; any nonzero value maps to true.
                recognizedRecord.incoming = cursor.getInt(incomingIndex) != 0;
                // getFloat narrows the stored REAL to float precision before assignment.
                recognizedRecord.direction = cursor.getFloat(directionIndex);
                recognizedRecord.distance = cursor.getFloat(distanceIndex);
                recognizedRecord.text = cursor.getString(textIndex);
                recognizedRecord.subText = cursor.getString(subTextIndex);
                recognizedRecord.style = cursor.getInt(styleIndex);
                recognizedRecord.audioPath = cursor.getString(audioPathIndex);
                recognizedRecord.audioPos = cursor.getLong(audioPosIndex);
                recognizedRecord.audioDuration = cursor.getLong(audioDurationIndex);
                arrayList.add(recognizedRecord);
            }
            return arrayList;
        } finally {
            // Closing the cursor and releasing the query run even if mapping throws. The query
            // goes back to Room's pool and must not be used after release.
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<RecognizedRecord> getRecordsByDay(int year, int month, int day) {
        // Three placeholders are filled in order: year, month, day. For example, two rows on the
        // chosen day with datetimes 900 and 300 come back as [300, 900].
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM recognized_records WHERE year = ? AND month = ? AND day = ? ORDER BY datetime ASC", 3);
        query.bindLong(1, year);
        query.bindLong(2, month);
        query.bindLong(3, day);
        this.__db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int datetimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "datetime");
            int yearIndex = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day");
            int tokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int incomingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incoming");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int subTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subText");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int audioPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPath");
            int audioPosIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPos");
            int audioDurationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioDuration");
            ArrayList<RecognizedRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                RecognizedRecord recognizedRecord = new RecognizedRecord();
                recognizedRecord.datetime = cursor.getLong(datetimeIndex);
                recognizedRecord.year = cursor.getInt(yearIndex);
                recognizedRecord.month = cursor.getInt(monthIndex);
                recognizedRecord.day = cursor.getInt(dayIndex);
                recognizedRecord.token = cursor.getString(tokenIndex);
                recognizedRecord.incoming = cursor.getInt(incomingIndex) != 0;
                recognizedRecord.direction = cursor.getFloat(directionIndex);
                recognizedRecord.distance = cursor.getFloat(distanceIndex);
                recognizedRecord.text = cursor.getString(textIndex);
                recognizedRecord.subText = cursor.getString(subTextIndex);
                recognizedRecord.style = cursor.getInt(styleIndex);
                recognizedRecord.audioPath = cursor.getString(audioPathIndex);
                recognizedRecord.audioPos = cursor.getLong(audioPosIndex);
                recognizedRecord.audioDuration = cursor.getLong(audioDurationIndex);
                arrayList.add(recognizedRecord);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<RecognizedRecord> getMonths(int year) {
        // SELECT * with GROUP BY month gives one row per distinct month in the year. SQLite takes
        // the other columns from one arbitrary row of each group, so the record stands for its
        // month and its datetime need not be that month's latest. For example, three rows in month
        // 3 and two in month 5 return two records, sorted by those representative datetimes,
        // largest first.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM recognized_records WHERE year = ? GROUP BY month ORDER BY datetime DESC", 1);
        query.bindLong(1, year);
        this.__db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int datetimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "datetime");
            int yearIndex = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day");
            int tokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int incomingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incoming");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int subTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subText");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int audioPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPath");
            int audioPosIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPos");
            int audioDurationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioDuration");
            ArrayList<RecognizedRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                RecognizedRecord recognizedRecord = new RecognizedRecord();
                recognizedRecord.datetime = cursor.getLong(datetimeIndex);
                recognizedRecord.year = cursor.getInt(yearIndex);
                recognizedRecord.month = cursor.getInt(monthIndex);
                recognizedRecord.day = cursor.getInt(dayIndex);
                recognizedRecord.token = cursor.getString(tokenIndex);
                recognizedRecord.incoming = cursor.getInt(incomingIndex) != 0;
                recognizedRecord.direction = cursor.getFloat(directionIndex);
                recognizedRecord.distance = cursor.getFloat(distanceIndex);
                recognizedRecord.text = cursor.getString(textIndex);
                recognizedRecord.subText = cursor.getString(subTextIndex);
                recognizedRecord.style = cursor.getInt(styleIndex);
                recognizedRecord.audioPath = cursor.getString(audioPathIndex);
                recognizedRecord.audioPos = cursor.getLong(audioPosIndex);
                recognizedRecord.audioDuration = cursor.getLong(audioDurationIndex);
                arrayList.add(recognizedRecord);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<RecognizedRecord> getDays(int year, int month) {
        // Same grouping as getMonths, one level down: one representative row per distinct day
        // within the given year and month. For example, rows on days 1, 1 and 9 give two records.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM recognized_records WHERE year = ? AND month = ? GROUP BY day ORDER BY datetime DESC", 2);
        query.bindLong(1, year);
        query.bindLong(2, month);
        this.__db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int datetimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "datetime");
            int yearIndex = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day");
            int tokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int incomingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incoming");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int subTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subText");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int audioPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPath");
            int audioPosIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPos");
            int audioDurationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioDuration");
            ArrayList<RecognizedRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                RecognizedRecord recognizedRecord = new RecognizedRecord();
                recognizedRecord.datetime = cursor.getLong(datetimeIndex);
                recognizedRecord.year = cursor.getInt(yearIndex);
                recognizedRecord.month = cursor.getInt(monthIndex);
                recognizedRecord.day = cursor.getInt(dayIndex);
                recognizedRecord.token = cursor.getString(tokenIndex);
                recognizedRecord.incoming = cursor.getInt(incomingIndex) != 0;
                recognizedRecord.direction = cursor.getFloat(directionIndex);
                recognizedRecord.distance = cursor.getFloat(distanceIndex);
                recognizedRecord.text = cursor.getString(textIndex);
                recognizedRecord.subText = cursor.getString(subTextIndex);
                recognizedRecord.style = cursor.getInt(styleIndex);
                recognizedRecord.audioPath = cursor.getString(audioPathIndex);
                recognizedRecord.audioPos = cursor.getLong(audioPosIndex);
                recognizedRecord.audioDuration = cursor.getLong(audioDurationIndex);
                arrayList.add(recognizedRecord);
            }
            // The list holds one record per day that has rows, largest representative datetime
            // first.
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<RecognizedRecord> getYears() {
        // With no arguments the pool is asked for zero bindings. Grouping on year yields one
        // representative record per distinct year across the whole table.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM recognized_records GROUP BY year ORDER BY datetime DESC", 0);
        this.__db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int datetimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "datetime");
            int yearIndex = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day");
            int tokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int incomingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incoming");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int subTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subText");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int audioPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPath");
            int audioPosIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPos");
            int audioDurationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioDuration");
            ArrayList<RecognizedRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                RecognizedRecord recognizedRecord = new RecognizedRecord();
                recognizedRecord.datetime = cursor.getLong(datetimeIndex);
                recognizedRecord.year = cursor.getInt(yearIndex);
                recognizedRecord.month = cursor.getInt(monthIndex);
                recognizedRecord.day = cursor.getInt(dayIndex);
                recognizedRecord.token = cursor.getString(tokenIndex);
                recognizedRecord.incoming = cursor.getInt(incomingIndex) != 0;
                recognizedRecord.direction = cursor.getFloat(directionIndex);
                recognizedRecord.distance = cursor.getFloat(distanceIndex);
                recognizedRecord.text = cursor.getString(textIndex);
                recognizedRecord.subText = cursor.getString(subTextIndex);
                recognizedRecord.style = cursor.getInt(styleIndex);
                recognizedRecord.audioPath = cursor.getString(audioPathIndex);
                recognizedRecord.audioPos = cursor.getLong(audioPosIndex);
                recognizedRecord.audioDuration = cursor.getLong(audioDurationIndex);
                arrayList.add(recognizedRecord);
            }
            // An empty table gives an empty list; otherwise there is exactly one record per stored
            // year value.
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<RecognizedRecord> getRecordsByMonth(int year, int month) {
        // Unlike getMonths, this returns every row of the month rather than one per group, ordered
        // oldest first.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM recognized_records WHERE year = ? AND month = ? ORDER BY datetime ASC", 2);
        query.bindLong(1, year);
        query.bindLong(2, month);
        this.__db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int datetimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "datetime");
            int yearIndex = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day");
            int tokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int incomingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incoming");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int subTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subText");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int audioPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPath");
            int audioPosIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPos");
            int audioDurationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioDuration");
            ArrayList<RecognizedRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                RecognizedRecord recognizedRecord = new RecognizedRecord();
                recognizedRecord.datetime = cursor.getLong(datetimeIndex);
                recognizedRecord.year = cursor.getInt(yearIndex);
                recognizedRecord.month = cursor.getInt(monthIndex);
                recognizedRecord.day = cursor.getInt(dayIndex);
                recognizedRecord.token = cursor.getString(tokenIndex);
                recognizedRecord.incoming = cursor.getInt(incomingIndex) != 0;
                recognizedRecord.direction = cursor.getFloat(directionIndex);
                recognizedRecord.distance = cursor.getFloat(distanceIndex);
                recognizedRecord.text = cursor.getString(textIndex);
                recognizedRecord.subText = cursor.getString(subTextIndex);
                recognizedRecord.style = cursor.getInt(styleIndex);
                recognizedRecord.audioPath = cursor.getString(audioPathIndex);
                recognizedRecord.audioPos = cursor.getLong(audioPosIndex);
                recognizedRecord.audioDuration = cursor.getLong(audioDurationIndex);
                arrayList.add(recognizedRecord);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<RecognizedRecord> queryRecent(long minDateTime, int limit) {
        // Keeps rows at or after minDateTime and returns the newest first, capped at limit. For
        // rows with datetime 100, 200 and 300, minDateTime 150 with limit 1 returns only the 300
        // row. SQLite treats a negative LIMIT as no limit, and LIMIT 0 returns nothing.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM recognized_records WHERE datetime >= ? ORDER BY datetime DESC LIMIT ?", 2);
        query.bindLong(1, minDateTime);
        query.bindLong(2, limit);
        this.__db.assertNotMainThread();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            int datetimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "datetime");
            int yearIndex = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day");
            int tokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int incomingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "incoming");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int subTextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subText");
            int styleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "style");
            int audioPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPath");
            int audioPosIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioPos");
            int audioDurationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audioDuration");
            ArrayList<RecognizedRecord> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                RecognizedRecord recognizedRecord = new RecognizedRecord();
                recognizedRecord.datetime = cursor.getLong(datetimeIndex);
                recognizedRecord.year = cursor.getInt(yearIndex);
                recognizedRecord.month = cursor.getInt(monthIndex);
                recognizedRecord.day = cursor.getInt(dayIndex);
                recognizedRecord.token = cursor.getString(tokenIndex);
                recognizedRecord.incoming = cursor.getInt(incomingIndex) != 0;
                recognizedRecord.direction = cursor.getFloat(directionIndex);
                recognizedRecord.distance = cursor.getFloat(distanceIndex);
                recognizedRecord.text = cursor.getString(textIndex);
                recognizedRecord.subText = cursor.getString(subTextIndex);
                recognizedRecord.style = cursor.getInt(styleIndex);
                recognizedRecord.audioPath = cursor.getString(audioPathIndex);
                recognizedRecord.audioPos = cursor.getLong(audioPosIndex);
                recognizedRecord.audioDuration = cursor.getLong(audioDurationIndex);
                arrayList.add(recognizedRecord);
            }
            // The list comes back newest first, the reverse of the order used by the year, month
            // and day record readers.
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
