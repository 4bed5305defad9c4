/*
 * Runs the SQL behind SearchLogDao against a RoomDatabase, with each write in its own transaction
 * and reads mapping cursor rows back into SearchLog objects. The inputs map goes through one
 * shared ProximiioDatabase.Converter when written and when read, so its stored text form is set by
 * that converter. Each method first runs Room's check against this blocking call being made inside
 * a suspending transaction. Every cursor and statement taken here is closed or released in a
 * finally block, even when the query throws.
 */
package io.prinedex.mapbox.data.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Room data access for the search_log table: inserting one log, reading every row, and deleting
 * rows by id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchLogDao_Impl implements SearchLogDao {
  private final RoomDatabase __db;

  // Built once per DAO, it binds a SearchLog's fields to the five placeholders in the column order
  // of the INSERT.
  private final EntityInsertionAdapter<SearchLog> __insertionAdapterOfSearchLog;

  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  public SearchLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchLog = new EntityInsertionAdapter<SearchLog>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is written as NULL through nullif, so SQLite assigns the next id.
        return "INSERT OR ABORT INTO `search_log` (`query_type`,`inputs`,`result_found`,`id`,`created_at`) VALUES (?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchLog value) {
        // A null query type is stored as SQL NULL rather than failing the bind.
        if (value.getQueryType() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getQueryType());
        }
        final String _tmp;
        // The inputs map is turned into text by the converter, and a null result is stored as
        // NULL.
        _tmp = __converter.from(value.getInputs());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // The resultsFound property is written to the result_found column.
        stmt.bindLong(3, value.getResultsFound());
        stmt.bindLong(4, value.getId());
        if (value.getCreatedAt() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCreatedAt());
        }
      }
    };
  }

  @Override
  public void insert(final SearchLog searchLog) {
    __db.assertNotSuspendingTransaction();
    // With INSERT OR ABORT, a constraint conflict throws before setTransactionSuccessful, so
    // endTransaction rolls back and the exception reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSearchLog.insert(searchLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SearchLog> getAll() {
    final String _sql = "SELECT * FROM search_log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // These lookups throw if any column is missing, and the finally block still closes the
      // cursor.
      final int _cursorIndexOfQueryType = CursorUtil.getColumnIndexOrThrow(_cursor, "query_type");
      final int _cursorIndexOfInputs = CursorUtil.getColumnIndexOrThrow(_cursor, "inputs");
      final int _cursorIndexOfResultsFound = CursorUtil.getColumnIndexOrThrow(_cursor, "result_found");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      // Sized to the row count, so an empty table returns an empty list and never null.
      final List<SearchLog> _result = new ArrayList<SearchLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SearchLog _item;
        final String _tmpQueryType;
        _tmpQueryType = _cursor.getString(_cursorIndexOfQueryType);
        final HashMap<String, String> _tmpInputs;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfInputs);
        _tmpInputs = __converter.to(_tmp);
        final int _tmpResultsFound;
        _tmpResultsFound = _cursor.getInt(_cursorIndexOfResultsFound);
        _item = new SearchLog(_tmpQueryType,_tmpInputs,_tmpResultsFound);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        // The stored id and created_at are set after construction, so they replace whatever the
        // constructor assigned.
        _item.setId(_tmpId);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.setCreatedAt(_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIdList(final List<Integer> idList) {
    __db.assertNotSuspendingTransaction();
    // One placeholder is added per list element. For example, [3, 7, 7] gives "DELETE FROM
    // search_log where id in (?,?,?)", binding 3, 7 and 7, and row 7 is deleted once.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM search_log where id in (");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : idList) {
      // A null element is bound as NULL, and because id IN (NULL) is never true, that slot matches
      // no row.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the execution is inside the transaction, because the statement is compiled and bound
    // before it begins.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
