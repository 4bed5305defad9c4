/*
 * Implements the amenity_category queries on a RoomDatabase. Writes bind each AmenityCategory into
 * an insert statement, and deletes run as single statements. The read wraps a query in LiveData
 * that Room runs again when the table changes. Every write runs inside its own transaction that
 * ends in finally, so a failure rolls the whole call back. The shared converter turns the title
 * and description maps into text when writing and back into maps when reading.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.prinedex.mapbox.data.model.AmenityCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Room data access for the amenity_category table. The title and description maps are stored as
 * JSON text through the converter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AmenityCategoryDao_Impl implements AmenityCategoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AmenityCategory> __insertionAdapterOfAmenityCategory;

  // A single converter serves both the insert binding and the read mapping.
  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  // The DELETE statement is compiled once and shared, so each use must acquire it and then release
  // it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AmenityCategoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAmenityCategory = new EntityInsertionAdapter<AmenityCategory>(__db) {
      @Override
      public String createQuery() {
        // A category with an id already stored replaces the stored row.
        return "INSERT OR REPLACE INTO `amenity_category` (`id`,`title`,`description`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AmenityCategory value) {
        // Null id and text fields are bound as SQL NULL. Placeholders are numbered from 1 in the
        // column order of the INSERT.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final String _tmp;
        // The converter's text for the title map goes into the title column, and a null result
        // stores NULL.
        _tmp = __converter.fromStringMap(value.getTitleI18n());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __converter.fromStringMap(value.getDescriptionI18n());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCreatedAt());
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
        final String _query = "DELETE FROM amenity_category";
        return _query;
      }
    };
  }

  @Override
  public void insertOrUpdateAll(final List<AmenityCategory> objList) {
    // Throws when called from within a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in under one transaction. If any insert throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back the rows of the list already written. An empty list
      // commits an empty transaction.
      __insertionAdapterOfAmenityCategory.insert(objList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released even when the delete throws, so the shared statement can be acquired again.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAll(final List<String> idList) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM amenity_category WHERE id IN (");
    final int _inputSize = idList.size();
    // Adds one placeholder per id. For ids a, b and c the SQL becomes DELETE FROM amenity_category
    // WHERE id IN (?,?,?), with a bound to 1, b to 2 and c to 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : idList) {
      if (_item == null) {
        // A null id is bound as NULL, which the IN test never matches, so that entry deletes
        // nothing.
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<AmenityCategory>> getAllLiveData() {
    final String _sql = "SELECT * FROM amenity_category";
    // The statement is acquired once per LiveData and released only when the Callable is
    // finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs whenever amenity_category changes while the LiveData has an active observer.
    return __db.getInvalidationTracker().createLiveData(new String[]{"amenity_category"}, false, new Callable<List<AmenityCategory>>() {
      @Override
      public List<AmenityCategory> call() throws Exception {
        // Each run queries afresh, and an empty table yields an empty list.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name. A missing column makes getColumnIndexOrThrow throw
          // IllegalArgumentException instead of reading a wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitleI18n = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescriptionI18n = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<AmenityCategory> _result = new ArrayList<AmenityCategory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AmenityCategory _item;
            _item = new AmenityCategory();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final Map<String, String> _tmpTitleI18n;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfTitleI18n);
            // The converter turns the stored text back into the title map.
            _tmpTitleI18n = __converter.toStringMap(_tmp);
            _item.setTitleI18n(_tmpTitleI18n);
            final Map<String, String> _tmpDescriptionI18n;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfDescriptionI18n);
            _tmpDescriptionI18n = __converter.toStringMap(_tmp_1);
            _item.setDescriptionI18n(_tmpDescriptionI18n);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            _item.setCreatedAt(_tmpCreatedAt);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            _item.setUpdatedAt(_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
