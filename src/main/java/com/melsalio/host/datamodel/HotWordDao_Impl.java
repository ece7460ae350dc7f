/*
 * Backs HotWordDao with SQL on hot_words. The constructor builds three prepared-statement adapters
 * once, for insert, update and delete, and getWordsByCountry maps query rows back into HotWord
 * objects. Each method refuses to run on the main thread, and each write runs inside its own
 * transaction, which joins an enclosing transaction if the caller has already opened one.
 */
package com.melsalio.host.datamodel;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HotWordDao_Impl implements HotWordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HotWord> __insertionAdapterOfHotWord;

  private final EntityDeletionOrUpdateAdapter<HotWord> __deletionAdapterOfHotWord;

  private final EntityDeletionOrUpdateAdapter<HotWord> __updateAdapterOfHotWord;

  public HotWordDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHotWord = new EntityInsertionAdapter<HotWord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next AUTOINCREMENT id; for
        // example, a fresh HotWord with id 0 gets the next free id. A nonzero id is inserted as
        // given, and OR ABORT fails the statement if a row with that id already exists.
        return "INSERT OR ABORT INTO `hot_words` (`id`,`word`,`number`,`country`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final HotWord entity) {
        statement.bindLong(1, entity.id);
        // word and country are nullable columns, so a null field is bound as SQL NULL instead of
        // going through bindString.
        if (entity.word == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.word);
        }
        statement.bindLong(3, entity.number);
        if (entity.country == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.country);
        }
      }
    };
    this.__deletionAdapterOfHotWord = new EntityDeletionOrUpdateAdapter<HotWord>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone: the other fields of the passed object are ignored, and an
        // id with no matching row deletes nothing.
        return "DELETE FROM `hot_words` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final HotWord entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfHotWord = new EntityDeletionOrUpdateAdapter<HotWord>(__db) {
      @Override
      public String createQuery() {
        // id is bound both as the new value and as the match key, so the row keeps its id; an id
        // with no matching row updates nothing.
        return "UPDATE OR ABORT `hot_words` SET `id` = ?,`word` = ?,`number` = ?,`country` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final HotWord entity) {
        statement.bindLong(1, entity.id);
        if (entity.word == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.word);
        }
        statement.bindLong(3, entity.number);
        if (entity.country == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.country);
        }
        statement.bindLong(5, entity.id);
      }
    };
  }

  @Override
  public long insert(final HotWord hotWord) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the new rowid, which for this INTEGER PRIMARY KEY is the id. The
      // transaction is marked successful only after the insert returns, so an exception rolls it
      // back.
      long _result = __insertionAdapterOfHotWord.insertAndReturnId(hotWord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final HotWord hotWord) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __updateAdapterOfHotWord.handle(hotWord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final HotWord hotWord) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __deletionAdapterOfHotWord.handle(hotWord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<HotWord> getWordsByCountry(final String country) {
    // Returns the highest number first. With a null country the WHERE clause becomes country =
    // NULL, which SQL never treats as true, so the list is empty.
    final String _sql = "SELECT * FROM hot_words WHERE country = ? ORDER BY number DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (country == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, country);
    }
    __db.assertNotMainThread();
    // Column indexes are looked up by name once before the loop, and getColumnIndexOrThrow fails
    // at once if a column is missing.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfWord = CursorUtil.getColumnIndexOrThrow(_cursor, "word");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final List<HotWord> _result = new ArrayList<HotWord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HotWord _item;
        _item = new HotWord();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.word = _cursor.getString(_cursorIndexOfWord);
        _item.number = _cursor.getLong(_cursorIndexOfNumber);
        _item.country = _cursor.getString(_cursorIndexOfCountry);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query statement released even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
