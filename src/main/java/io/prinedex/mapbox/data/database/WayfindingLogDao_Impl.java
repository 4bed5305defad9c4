/*
 * Writes and reads wayfinding log rows in the wayfinding_log table of the supplied Room database.
 * An insert maps each field of a WayfindingLog to one of twenty statement parameters, turning
 * coordinate arrays and the route list into strings with a shared converter and booleans into 1 or
 * 0. getAll reverses that mapping row by row, and deleteByIdList builds an IN clause sized to the
 * list it is given. Insert and delete each run in their own transaction, which commits only if the
 * statement completes without throwing.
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
import java.util.List;

/**
 * Each public method calls assertNotSuspendingTransaction before it touches __db, and any
 * statement or cursor it opens is released before the method returns.
 */
public final class WayfindingLogDao_Impl implements WayfindingLogDao {
  /**
   * Database that every statement runs against; it is set once in the constructor and never
   * replaced.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by each insert call; it supplies both the INSERT text
   * and the per-field binding.
   */
  private final EntityInsertionAdapter<WayfindingLog> __insertionAdapterOfWayfindingLog;

  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  public WayfindingLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWayfindingLog = new EntityInsertionAdapter<WayfindingLog>(__db) {
      @Override
      public String createQuery() {
        // Parameter positions follow this column order: 1 is start_lnglat, 18 is route, 19 is id
        // and 20 is created_at. nullif(?, 0) stores NULL instead of 0 when the bound id is 0. With
        // OR ABORT, a constraint conflict fails the statement with an exception rather than
        // replacing the existing row.
        return "INSERT OR ABORT INTO `wayfinding_log` (`start_lnglat`,`start_level`,`start_segment_id`,`start_segment_name`,`destination_feature_id`,`destination_feature_name`,`destination_lnglat`,`destination_level`,`path_found`,`path_option_avoid_barrier`,`path_option_avoid_elevators`,`path_option_avoid_escalators`,`path_option_avoid_narrow_paths`,`path_option_avoid_ramps`,`path_option_avoid_staircases`,`path_option_avoid_ticket_gates`,`rerouted`,`route`,`id`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WayfindingLog value) {
        // The converter result is checked before binding, so a null result is stored as SQL NULL
        // instead of being passed to bindString.
        final String _tmp;
        _tmp = __converter.fromDoubleArray(value.getStartLngLat());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // Levels are bound with bindLong and read back with getInt in getAll, so only values that
        // fit in an int survive the round trip.
        stmt.bindLong(2, value.getStartLevel());
        if (value.getStartSegmentId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStartSegmentId());
        }
        if (value.getStartSegmentName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStartSegmentName());
        }
        if (value.getDestinationFeatureId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDestinationFeatureId());
        }
        if (value.getDestinationName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDestinationName());
        }
        final String _tmp_1;
        _tmp_1 = __converter.fromDoubleArray(value.getDestinationLngLat());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        stmt.bindLong(8, value.getDestinationLevel());
        final int _tmp_2;
        // Booleans are stored as 1 or 0; getAll treats any nonzero value as true.
        _tmp_2 = value.getFoundPath() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getOptionAvoidBarrier() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getOptionAvoidElevators() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getOptionAvoidEscalators() ? 1 : 0;
        stmt.bindLong(12, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getOptionAvoidNarrowPaths() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getOptionAvoidRamps() ? 1 : 0;
        stmt.bindLong(14, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.getOptionAvoidStaircases() ? 1 : 0;
        stmt.bindLong(15, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.getOptionAvoidTicketGates() ? 1 : 0;
        stmt.bindLong(16, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getRerouted() ? 1 : 0;
        stmt.bindLong(17, _tmp_10);
        final String _tmp_11;
        // The whole route list is stored as a single string column, and a null result becomes
        // NULL.
        _tmp_11 = __converter.fromLongLatLevelArray(value.getRouteLngLatLevelList());
        if (_tmp_11 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_11);
        }
        // Bound to position 19, which the query passes through nullif, so an id of 0 is written as
        // NULL.
        stmt.bindLong(19, value.getId());
        if (value.getCreatedAt() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getCreatedAt());
        }
      }
    };
  }

  @Override
  public void insert(final WayfindingLog wayfindingLog) {
    // Guards against running this blocking write from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, for example on an OR ABORT conflict, setTransactionSuccessful is
    // skipped and endTransaction rolls the transaction back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWayfindingLog.insert(wayfindingLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WayfindingLog> getAll() {
    final String _sql = "SELECT * FROM wayfinding_log";
    // acquire hands out a pooled query object for zero bound arguments; the finally block must
    // return it with release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed, so the query runs to completion on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are resolved by name once, before the loop. A missing column throws here
      // rather than letting a value be read from the wrong column.
      final int _cursorIndexOfStartLngLat = CursorUtil.getColumnIndexOrThrow(_cursor, "start_lnglat");
      final int _cursorIndexOfStartLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "start_level");
      final int _cursorIndexOfStartSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "start_segment_id");
      final int _cursorIndexOfStartSegmentName = CursorUtil.getColumnIndexOrThrow(_cursor, "start_segment_name");
      final int _cursorIndexOfDestinationFeatureId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_feature_id");
      final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_feature_name");
      final int _cursorIndexOfDestinationLngLat = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_lnglat");
      final int _cursorIndexOfDestinationLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_level");
      final int _cursorIndexOfFoundPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path_found");
      final int _cursorIndexOfOptionAvoidBarrier = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_barrier");
      final int _cursorIndexOfOptionAvoidElevators = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_elevators");
      final int _cursorIndexOfOptionAvoidEscalators = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_escalators");
      final int _cursorIndexOfOptionAvoidNarrowPaths = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_narrow_paths");
      final int _cursorIndexOfOptionAvoidRamps = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_ramps");
      final int _cursorIndexOfOptionAvoidStaircases = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_staircases");
      final int _cursorIndexOfOptionAvoidTicketGates = CursorUtil.getColumnIndexOrThrow(_cursor, "path_option_avoid_ticket_gates");
      final int _cursorIndexOfRerouted = CursorUtil.getColumnIndexOrThrow(_cursor, "rerouted");
      final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "route");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      // The list is presized from the cursor's row count, so it does not need to grow while rows
      // are added.
      final List<WayfindingLog> _result = new ArrayList<WayfindingLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WayfindingLog _item;
        // Each row is rebuilt in the same field order that bind writes, and each string column
        // passes through the matching converter method.
        final Double[] _tmpStartLngLat;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfStartLngLat);
        _tmpStartLngLat = __converter.toDoubleArray(_tmp);
        final int _tmpStartLevel;
        _tmpStartLevel = _cursor.getInt(_cursorIndexOfStartLevel);
        final String _tmpStartSegmentId;
        _tmpStartSegmentId = _cursor.getString(_cursorIndexOfStartSegmentId);
        final String _tmpStartSegmentName;
        _tmpStartSegmentName = _cursor.getString(_cursorIndexOfStartSegmentName);
        final String _tmpDestinationFeatureId;
        _tmpDestinationFeatureId = _cursor.getString(_cursorIndexOfDestinationFeatureId);
        final String _tmpDestinationName;
        _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
        final Double[] _tmpDestinationLngLat;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfDestinationLngLat);
        _tmpDestinationLngLat = __converter.toDoubleArray(_tmp_1);
        final int _tmpDestinationLevel;
        _tmpDestinationLevel = _cursor.getInt(_cursorIndexOfDestinationLevel);
        final boolean _tmpFoundPath;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFoundPath);
        // Any nonzero value reads as true, so the 1 written by bind comes back as true and 0 comes
        // back as false.
        _tmpFoundPath = _tmp_2 != 0;
        final boolean _tmpOptionAvoidBarrier;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfOptionAvoidBarrier);
        _tmpOptionAvoidBarrier = _tmp_3 != 0;
        final boolean _tmpOptionAvoidElevators;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfOptionAvoidElevators);
        _tmpOptionAvoidElevators = _tmp_4 != 0;
        final boolean _tmpOptionAvoidEscalators;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfOptionAvoidEscalators);
        _tmpOptionAvoidEscalators = _tmp_5 != 0;
        final boolean _tmpOptionAvoidNarrowPaths;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfOptionAvoidNarrowPaths);
        _tmpOptionAvoidNarrowPaths = _tmp_6 != 0;
        final boolean _tmpOptionAvoidRamps;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfOptionAvoidRamps);
        _tmpOptionAvoidRamps = _tmp_7 != 0;
        final boolean _tmpOptionAvoidStaircases;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfOptionAvoidStaircases);
        _tmpOptionAvoidStaircases = _tmp_8 != 0;
        final boolean _tmpOptionAvoidTicketGates;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfOptionAvoidTicketGates);
        _tmpOptionAvoidTicketGates = _tmp_9 != 0;
        final boolean _tmpRerouted;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfRerouted);
        _tmpRerouted = _tmp_10 != 0;
        // Declared as a raw List, so this line does not check the element type; the list holds
        // whatever toLongLatLevelArray returns.
        final List _tmpRouteLngLatLevelList;
        final String _tmp_11;
        _tmp_11 = _cursor.getString(_cursorIndexOfRoute);
        _tmpRouteLngLatLevelList = __converter.toLongLatLevelArray(_tmp_11);
        // The constructor takes every column except id and created_at, which are set afterwards
        // through setters.
        _item = new WayfindingLog(_tmpStartLngLat,_tmpStartLevel,_tmpStartSegmentId,_tmpStartSegmentName,_tmpDestinationFeatureId,_tmpDestinationName,_tmpDestinationLngLat,_tmpDestinationLevel,_tmpFoundPath,_tmpOptionAvoidBarrier,_tmpOptionAvoidElevators,_tmpOptionAvoidEscalators,_tmpOptionAvoidNarrowPaths,_tmpOptionAvoidRamps,_tmpOptionAvoidStaircases,_tmpOptionAvoidTicketGates,_tmpRerouted,_tmpRouteLngLatLevelList);
        final int _tmpId;
        // id is read with getInt, so a stored value outside the 32-bit range does not come back
        // unchanged.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.setCreatedAt(_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when converting a row throws
      // part way through the loop.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIdList(final List<Integer> idList) {
    __db.assertNotSuspendingTransaction();
    // One placeholder is added per list entry. For [4, 9, 12] the SQL ends with "in (?,?,?)", and
    // 4, 9 and 12 are bound to positions 1, 2 and 3.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM wayfinding_log where id in (");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled for this exact placeholder count, so a list of a different size
    // builds a new SQL string.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : idList) {
      // A null entry is bound as NULL. In SQL, id IN (NULL) is never true, so such an entry
      // removes no row.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Compiling and binding happen before the transaction starts; only the execution is wrapped,
    // and a failure during it rolls back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
