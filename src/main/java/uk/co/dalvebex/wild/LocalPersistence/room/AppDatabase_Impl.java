/*
 * Supplies the concrete database behind AppDatabase. It builds the SQLite open helper, whose
 * delegate creates, drops, validates and opens the schema, and it sets up the invalidation tracker
 * and hands out one shared DAO. When the database opens, onOpen stores the live connection and
 * starts change tracking. Any registered callbacks in mCallbacks are forwarded at create, open and
 * destructive-migration time. clearAllTables empties the table off the main thread and then
 * compacts the file.
 */
package uk.co.dalvebex.wild.LocalPersistence.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AppDatabase. It holds a single lazily created DAO and builds, checks and
 * clears the one NaughtyList table.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Stays null until the first getNaughtyListDao call; volatile so a DAO published under the lock
   * is seen by threads that read it without locking.
   */
  private volatile NaughtyListDao _naughtyListDao;

  @Override
  public NaughtyListDao getNaughtyListDao() {
    // Fast path: once the DAO exists, callers get it without taking the lock.
    if (_naughtyListDao != null) {
      return _naughtyListDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because two threads can both pass the first null check;
        // only the first one to enter creates the DAO.
        if(_naughtyListDao == null) {
          _naughtyListDao = new NaughtyListDao_Impl(this);
        }
        return _naughtyListDao;
      }
    }
  }

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate is built for schema version 1. The two hash strings passed after it are what
    // RoomOpenHelper compares with the hash stored in room_master_table to detect a schema that no
    // longer matches.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // uid is the only primary key column and the only TEXT column; the boolean and both dates
        // are stored as NOT NULL integers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `NaughtyList` (`uid` TEXT NOT NULL, `on_naughty_list` INTEGER NOT NULL, `date_added_database` INTEGER NOT NULL, `date_added_naughty_list` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at a single row. That row's
        // hash must equal the identity hash given to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '47f0701992e401a130cf439d99c4841d')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Registered callbacks are told about the destructive migration only after the table is
        // dropped.
        _db.execSQL("DROP TABLE IF EXISTS `NaughtyList`");
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The connection is stored and tracking is installed on it before user callbacks run, so
        // their onOpen sees a database that is ready to use.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers before a migration alters tables.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Each Column takes name, type, not-null flag, primary key position, default and origin.
        // uid has position 1 and the other three have 0, meaning they are not part of the key.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsNaughtyListEntry = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsNaughtyListEntry.put("uid", new androidx.room.util.TableInfo.Column("uid", "TEXT", true, 1, null, 1));
        _columnsNaughtyListEntry.put("on_naughty_list", new androidx.room.util.TableInfo.Column("on_naughty_list", "INTEGER", true, 0, null, 1));
        _columnsNaughtyListEntry.put("date_added_database", new androidx.room.util.TableInfo.Column("date_added_database", "INTEGER", true, 0, null, 1));
        _columnsNaughtyListEntry.put("date_added_naughty_list", new androidx.room.util.TableInfo.Column("date_added_naughty_list", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysNaughtyListEntry = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesNaughtyListEntry = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoNaughtyListEntry = new androidx.room.util.TableInfo("NaughtyList", _columnsNaughtyListEntry, _foreignKeysNaughtyListEntry, _indicesNaughtyListEntry);
        // Reads the table's actual columns, foreign keys and indices from the open database so
        // they can be compared with the expected shape above.
        final androidx.room.util.TableInfo _existingNaughtyListEntry = androidx.room.util.TableInfo.read(_db, "NaughtyList");
        // Any difference fails validation, and the message prints the expected and found table
        // descriptions side by side.
        if (! _infoNaughtyListEntry.equals(_existingNaughtyListEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "NaughtyList(uk.co.dalvebex.wild.LocalPersistence.room.NaughtyListEntry).\n"
                  + " Expected:\n" + _infoNaughtyListEntry + "\n"
                  + " Found:\n" + _existingNaughtyListEntry);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }
    }, "47f0701992e401a130cf439d99c4841d", "f58d50d6f1a0068eb1888fc4df2b1eb1");
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only NaughtyList is observed. There are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "NaughtyList");
  }

  @Override
  public void clearAllTables() {
    // Fails fast when called on the main thread, because the delete and VACUUM below block.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `NaughtyList`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, after the transaction ends, so the WAL checkpoint happens even when the
      // delete throws.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO class to the type converter classes it needs. Here the list comes from
   * NaughtyListDao_Impl.getDependencies, which is empty.
   */
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NaughtyListDao.class, NaughtyListDao_Impl.getDependencies());
    return _typeConvertersMap;
  }

  protected List<androidx.room.migration.Migration> getAutoMigrations() {
    // No automatic migrations are declared, so an empty list is returned.
    return Arrays.asList();
  }
}
