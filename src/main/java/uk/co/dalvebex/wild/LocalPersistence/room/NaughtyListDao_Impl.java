/*
 * Reads and writes NaughtyList rows as NaughtyListEntry objects. The constructor builds two
 * statement adapters over the database: one binds all four columns for insert, and one binds only
 * uid for delete. Each write method wraps its adapter call in a transaction on the shared
 * database. DateTime fields pass through DateConverter to Long values when written and back when
 * read, and the boolean is stored as 1 or 0. getAll returns every row, ordered by
 * date_added_naughty_list, mapped back into entries.
 */
package uk.co.dalvebex.wild.LocalPersistence.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

@SuppressWarnings("unchecked")
public final class NaughtyListDao_Impl implements NaughtyListDao {
  /**
   * The AppDatabase_Impl passes itself in, so all DAO work runs on that database's connection and
   * transactions.
   */
  private final RoomDatabase database;

  /**
   * One converter instance is shared by the insert binding and by getAll.
   */
  private final DateConverter converters = new DateConverter();

  private final EntityInsertionAdapter<NaughtyListEntry> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<NaughtyListEntry> deletionAdapter;

  public NaughtyListDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<NaughtyListEntry>(database) {
      @Override
      public String createQuery() {
        // OR ABORT, the DAO's default: an entry whose uid already exists fails.
        return "INSERT OR ABORT INTO `NaughtyList` (`uid`,`on_naughty_list`,`date_added_database`,`date_added_naughty_list`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, NaughtyListEntry entity) {
        // A null uid is bound as SQL NULL. Because the column is NOT NULL, the insert then raises
        // a constraint error.
        if (entity.getUid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUid());
        }
        final int _onNaughtyListValue;
        // Example: true binds 1 and false binds 0.
        _onNaughtyListValue = entity.getOnNaughtyList() ? 1 : 0;
        statement.bindLong(2, _onNaughtyListValue);
        final Long _dateAddedDatabaseMillis;
        // When the converter yields null, NULL is bound; the NOT NULL column then rejects the row.
        _dateAddedDatabaseMillis = converters.toTimestamp(entity.getDateAddedDatabase());
        if (_dateAddedDatabaseMillis == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _dateAddedDatabaseMillis);
        }
        final Long _dateAddedNaughtyListMillis;
        _dateAddedNaughtyListMillis = converters.toTimestamp(entity.getDateAddedNaughtyList());
        if (_dateAddedNaughtyListMillis == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _dateAddedNaughtyListMillis);
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<NaughtyListEntry>(database) {
      @Override
      public String createQuery() {
        // Rows are matched on uid alone, so the other fields of the passed entry do not affect
        // which row is removed.
        return "DELETE FROM `NaughtyList` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, NaughtyListEntry entity) {
        if (entity.getUid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getUid());
        }
      }
    };
  }

  @Override
  public void insert(NaughtyListEntry naughtyListEntry) {
    // Opens a transaction so the insert either commits fully or rolls back when the adapter
    // throws.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(naughtyListEntry);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertAll(NaughtyListEntry... entries) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All entries share one transaction. Example: with three entries where the second has a
      // duplicate uid, the exception skips setTransactionSuccessful and none of the three is
      // saved.
      insertionAdapter.insert(entries);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  public void delete(NaughtyListEntry naughtyListEntry) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The count of affected rows is discarded, so an entry whose uid is absent deletes nothing
      // and raises no error.
      deletionAdapter.handle(naughtyListEntry);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<NaughtyListEntry> getAll() {
    // Oldest naughty-list date comes first; rows with equal dates have no defined order among
    // themselves.
    final String _sql = "SELECT * FROM NaughtyList ORDER BY date_added_naughty_list ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    // No cursor copy and no cancellation signal are used.
    final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
    try {
      // Column indices are looked up once by name before the loop; a missing column throws here.
      final int _cursorIndexOfUid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfOnNaughtyList = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "on_naughty_list");
      final int _cursorIndexOfDateAddedDatabase = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "date_added_database");
      final int _cursorIndexOfDateAddedNaughtyList = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "date_added_naughty_list");
      // Sized from the row count; an empty table yields an empty list, not null.
      final List<NaughtyListEntry> _result = new ArrayList<NaughtyListEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NaughtyListEntry _item;
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final boolean _tmpOnNaughtyList;
        final int _onNaughtyListValue;
        _onNaughtyListValue = _cursor.getInt(_cursorIndexOfOnNaughtyList);
        // Any nonzero stored value reads as true.
        _tmpOnNaughtyList = _onNaughtyListValue != 0;
        final DateTime _tmpDateAddedDatabase;
        final Long _dateAddedDatabaseMillis;
        if (_cursor.isNull(_cursorIndexOfDateAddedDatabase)) {
          _dateAddedDatabaseMillis = null;
        } else {
          _dateAddedDatabaseMillis = _cursor.getLong(_cursorIndexOfDateAddedDatabase);
        }
        // A NULL column reaches the converter as a null Long.
        _tmpDateAddedDatabase = converters.fromTimestamp(_dateAddedDatabaseMillis);
        final DateTime _tmpDateAddedNaughtyList;
        final Long _dateAddedNaughtyListMillis;
        if (_cursor.isNull(_cursorIndexOfDateAddedNaughtyList)) {
          _dateAddedNaughtyListMillis = null;
        } else {
          _dateAddedNaughtyListMillis = _cursor.getLong(_cursorIndexOfDateAddedNaughtyList);
        }
        _tmpDateAddedNaughtyList = converters.fromTimestamp(_dateAddedNaughtyListMillis);
        // Arguments follow the table's column order: uid, flag, database date, naughty-list date.
        _item = new NaughtyListEntry(_tmpUid,_tmpOnNaughtyList,_tmpDateAddedDatabase,_tmpDateAddedNaughtyList);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even on an exception: the cursor is closed and the query is released back to its
      // pool, so it must not be used after this.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Read by AppDatabase_Impl.getRequiredTypeConverters; it returns no classes for this DAO.
   */
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
