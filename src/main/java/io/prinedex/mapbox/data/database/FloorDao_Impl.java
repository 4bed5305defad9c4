/*
 * Carries out the floor queries against one Room database. A write binds each Floor to a
 * five-column REPLACE insert, with the anchor list turned into text by the converter; a read walks
 * the cursor, rebuilding each Floor and turning that text back into anchors. Placeholder order,
 * bind indexes and read column names describe the same table and must change together. Delete and
 * batch insert run in their own transactions, and the read is LiveData that recomputes after
 * writes to floor.
 */
package io.prinedex.mapbox.data.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.prinedex.mapbox.data.model.Anchor;
import io.prinedex.mapbox.data.model.Floor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for the floor table. The anchor list is stored as JSON text through the
 * converter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FloorDao_Impl implements FloorDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Floor> __insertionAdapterOfFloor;

  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FloorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFloor = new EntityInsertionAdapter<Floor>(__db) {
      @Override
      public String createQuery() {
        // Bind index n fills placeholder n: 1 id, 2 level, 3 floorplan_image_url, 4 anchors, 5
        // updatedAt; OR REPLACE makes a second floor with an existing id overwrite the first.
        return "INSERT OR REPLACE INTO `floor` (`id`,`level`,`floorplan_image_url`,`anchors`,`updatedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Floor value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        // level is a primitive int, so it is always bound as a number and never as NULL, matching
        // its NOT NULL column.
        stmt.bindLong(2, value.getLevel());
        if (value.getFloorplanImageUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFloorplanImageUrl());
        }
        final String _tmp;
        // The anchor list is bound as the converter's text; when the converter yields null the
        // column gets NULL.
        _tmp = __converter.fromAnchors(value.getAnchors());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUpdatedAt());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM floor";
        return _query;
      }
    };
  }

  @Override
  public void insertOrUpdateAll(final List<Floor> objList) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole list: a failing row skips setTransactionSuccessful,
    // endTransaction rolls back, and none of the batch is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFloor.insert(objList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The reusable DELETE is acquired before the transaction and released in finally after it, so
    // it returns even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Floor>> getAllLiveData() {
    final String _sql = "SELECT * FROM floor";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs the callable whenever floor is written while the LiveData has observers; false
    // keeps the read outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"floor"}, false, new Callable<List<Floor>>() {
      @Override
      public List<Floor> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfFloorplanImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "floorplan_image_url");
          final int _cursorIndexOfAnchors = CursorUtil.getColumnIndexOrThrow(_cursor, "anchors");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<Floor> _result = new ArrayList<Floor>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Floor _item;
            _item = new Floor();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmpLevel;
            // getInt returns the level as stored: a floor saved with level -2 comes back with
            // level -2.
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            _item.setLevel(_tmpLevel);
            final String _tmpFloorplanImageUrl;
            _tmpFloorplanImageUrl = _cursor.getString(_cursorIndexOfFloorplanImageUrl);
            _item.setFloorplanImageUrl(_tmpFloorplanImageUrl);
            final List<Anchor> _tmpAnchors;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAnchors);
            // Anchor text is rebuilt into the list by the converter; a NULL column reaches it as a
            // null string.
            _tmpAnchors = __converter.toAnchor(_tmp);
            _item.setAnchors(_tmpAnchors);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            _item.setUpdatedAt(_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The acquired query stays held as long as the callable, since every LiveData refresh runs
        // it again.
        _statement.release();
      }
    });
  }
}
