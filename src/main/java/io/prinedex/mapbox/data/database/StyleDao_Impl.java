/*
 * Runs the style table's SQL for StyleDao. updateStyle writes through INSERT OR REPLACE, delete
 * clears the table, and getStyleAsLiveData exposes the first row as observable data. Each write
 * runs in its own transaction. The LiveData watches the style table through Room's invalidation
 * tracker, so a completed updateStyle or delete makes the query run again for active observers.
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

import io.prinedex.mapbox.data.model.Style;

import java.util.concurrent.Callable;

/**
 * Room data access for the style table, which holds at most one style row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StyleDao_Impl implements StyleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Style> __insertionAdapterOfStyle;

  // Kept as a field so the compiled DELETE is acquired and released on each call instead of being
  // rebuilt.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public StyleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStyle = new EntityInsertionAdapter<Style>(__db) {
      @Override
      public String createQuery() {
        // Every style has the same id, so a new style replaces the stored one.
        return "INSERT OR REPLACE INTO `style` (`id`,`style`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Style value) {
        stmt.bindLong(1, value.getId());
        // A null style string is stored as SQL NULL.
        if (value.getStyle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStyle());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM style";
        return _query;
      }
    };
  }

  @Override
  public void updateStyle(final Style style) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStyle.insert(style);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction in the finally block, so the shared statement goes back even
      // when the delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<Style> getStyleAsLiveData() {
    final String _sql = "SELECT * FROM style LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // With false, the query is not wrapped in a transaction, and the callable runs again each time
    // the style table changes while the LiveData is active.
    return __db.getInvalidationTracker().createLiveData(new String[]{"style"}, false, new Callable<Style>() {
      @Override
      public Style call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "style");
          // An empty table gives null.
          final Style _result;
          // LIMIT 1 together with moveToFirst means only the first row is ever read.
          if(_cursor.moveToFirst()) {
            _result = new Style();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpStyle;
            _tmpStyle = _cursor.getString(_cursorIndexOfStyle);
            _result.setStyle(_tmpStyle);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is reused on every re-run of the callable, so it is released only when
        // the callable itself is finalized.
        _statement.release();
      }
    });
  }
}
