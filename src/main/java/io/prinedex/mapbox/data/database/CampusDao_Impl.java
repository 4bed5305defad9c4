/*
 * Carries out the campus queries against one Room database. Writes bind six fields to a REPLACE
 * insert, turning the polygon into text with the converter, and reads walk a cursor and rebuild
 * each Campus, turning that text back into a geometry. The insert's placeholder order, the bind
 * indexes and the column names in the read all describe one table and must change together. The
 * delete and the batch insert each run in their own transaction, and the read is served as
 * LiveData that recomputes after writes to campus.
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

import io.prinedex.mapbox.data.model.Campus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for the campus table. The polygon is stored as GeoJSON text through the
 * converter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CampusDao_Impl implements CampusDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Campus> __insertionAdapterOfCampus;

  // One converter instance serves both directions, so a polygon written through fromGeometry is
  // read back through toGeometry of the same class.
  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CampusDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCampus = new EntityInsertionAdapter<Campus>(__db) {
      @Override
      public String createQuery() {
        // Placeholder n is filled by bind index n below: 1 id, 2 address, 3 createdAt, 4 name, 5
        // polygon, 6 updatedAt. OR REPLACE removes a stored row with the same id first, so
        // upserting id A twice leaves one row holding the second values.
        return "INSERT OR REPLACE INTO `campus` (`id`,`address`,`createdAt`,`name`,`polygon`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Campus value) {
        // Each nullable field binds SQL NULL explicitly; a null id reaches the id column, which is
        // TEXT NOT NULL, so that insert fails.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreatedAt());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        final String _tmp;
        _tmp = __converter.fromGeometry(value.getPolygon());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUpdatedAt());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM campus";
        return _query;
      }
    };
  }

  @Override
  public void insertOrUpdateAll(final List<Campus> objList) {
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction: if any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back, so of three campuses where the second lacks an id,
    // none is stored. An empty list commits with no change.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCampus.insert(objList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and released in finally after it ends,
    // so it goes back even when the delete throws.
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
  public LiveData<List<Campus>> getAllLiveData() {
    final String _sql = "SELECT * FROM campus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs when the LiveData becomes active and again whenever the invalidation
    // tracker reports a write to campus while it is observed; false keeps the read outside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"campus"}, false, new Callable<List<Campus>>() {
      @Override
      public List<Campus> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPolygon = CursorUtil.getColumnIndexOrThrow(_cursor, "polygon");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // An empty table yields an empty list, never null.
          final List<Campus> _result = new ArrayList<Campus>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Campus _item;
            _item = new Campus();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _item.setAddress(_tmpAddress);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            _item.setCreatedAt(_tmpCreatedAt);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpPolygon;
            _tmpPolygon = _cursor.getString(_cursorIndexOfPolygon);
            // Stored polygon text is rebuilt into a geometry by the converter; a NULL column
            // reaches it as a null string.
            _item.setPolygon(__converter.toGeometry(_tmpPolygon));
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
        // The acquired query stays held as long as this callable exists, since every refresh of
        // the LiveData runs it again.
        _statement.release();
      }
    });
  }
}
