/*
 * Keeps GuidanceTranslation records in the SQLite table translation by way of Room, with one
 * method to write them, two ways to delete them and two ways to read them. Every write goes
 * through a transaction: the insert-or-replace adapter writes a whole list, one shared DELETE
 * clears the table, and a DELETE built per call removes chosen ids. Reads map each row back
 * through the model's constructor, either once or through LiveData that the invalidation tracker
 * re-runs after the table changes. Sixty-two text fields are copied unchanged, and two fields,
 * levels and units, pass through one converter instance in both directions. The insert's column
 * list, the bind indexes and the read-side constructor arguments must therefore stay in the same
 * order.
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

import io.prinedex.mapbox.data.model.GuidanceTranslation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements TranslationDao on top of a RoomDatabase supplied by the caller. Each method checks
 * the transaction state first, and every write method wraps its statement in begin/end transaction
 * calls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TranslationDao_Impl implements TranslationDao {
  // The database every statement and query here runs against. Transactions, compiled statements
  // and the invalidation tracker used by the LiveData query all come from it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert call. It owns the compiled INSERT OR
  // REPLACE statement and the mapping from a GuidanceTranslation to its 64 bind values.
  private final EntityInsertionAdapter<GuidanceTranslation> __insertionAdapterOfGuidanceTranslation;

  // A reusable compiled statement for clearing the whole table. acquire hands out the cached
  // instance, or compiles a new one when that instance is already in use, and release returns it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // One converter instance that the insert binder and both read paths share. It turns the levels
  // and units fields into column strings and back again.
  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  // Sets up the adapter and the shared delete statement. Neither touches the database until a DAO
  // method runs, so building this object does no I/O.
  public TranslationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter: createQuery supplies the SQL and bind fills the placeholders for one
    // entity. The base class runs the pair once for each item in a list.
    this.__insertionAdapterOfGuidanceTranslation = new EntityInsertionAdapter<GuidanceTranslation>(__db) {
      @Override
      public String createQuery() {
        // Sixty-four columns and sixty-four placeholders. A column's position in this list is the
        // index its value is bound to below, so adding or moving a column means changing both
        // places together. OR REPLACE is the SQLite conflict clause: a row that breaks a unique or
        // primary-key constraint is deleted, and the new row is written in its place.
        return "INSERT OR REPLACE INTO `translation` (`id`,`route_ready`,`update_turn`,`update_turn_confirmation`,`update_turn_left_hard`,`update_turn_left`,`update_turn_left_slight`,`update_turn_straight`,`update_turn_right_slight`,`update_turn_right`,`update_turn_right_hard`,`update_turn_around`,`update_waypoint`,`update_destination`,`update_levelchange_elevator`,`update_levelchange_escalator`,`update_levelchange_stairs`,`immediate_turn_left_hard`,`immediate_turn_left`,`immediate_turn_left_slight`,`immediate_turn_straight`,`immediate_turn_right_slight`,`immediate_turn_right`,`immediate_turn_right_hard`,`immediate_turn_around`,`immediate_waypoint`,`immediate_levelchange_elevator`,`immediate_levelchange_escalator`,`immediate_levelchange_stairs`,`direction_up`,`direction_down`,`immediate_levelchange_side_left`,`immediate_levelchange_side_right`,`immediate_levelchange_side_ahead`,`next_step_destination`,`next_step_landmarks`,`next_step_landmarks_landmark_position_left`,`next_step_landmarks_landmark_position_right`,`next_step_levelchanger_elevator`,`next_step_levelchanger_escalator`,`next_step_levelchanger_stairs`,`exit_levelchanger_elevator`,`exit_levelchanger_escalator`,`exit_levelchanger_stairs`,`passing_landmark`,`destination_arriving`,`destination_arrived`,`state_calculating`,`state_recalculating`,`state_route_not_found`,`state_route_osrm_error`,`state_canceled`,`hazard`,`hazard_side_left`,`hazard_side_right`,`hazard_side_ahead`,`decision`,`segment_enter`,`segment_leave`,`heading_correction`,`heading_start`,`heading_wrong_way`,`levels`,`units`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one entity into the shared statement before each execution. Every text field follows
      // the same pattern: a null getter result becomes SQL NULL, and anything else is bound as a
      // string at its column's index.
      @Override
      public void bind(SupportSQLiteStatement stmt, GuidanceTranslation value) {
        // The first column, id, takes its value from getLang(). On the read side the id column
        // goes back into the first constructor argument, so the value round-trips through that
        // same position.
        if (value.getLang() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLang());
        }
        // Index 2 is route_ready, the second name in the column list. Each later index likewise
        // matches the n-th column name. For example, getHazard() is bound at 53, and hazard is the
        // 53rd name.
        if (value.getRouteReady() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRouteReady());
        }
        // The null check is needed because bindString does not accept a null value. With this
        // branch, a GuidanceTranslation whose update_turn text is absent is stored as NULL, and
        // getString later reads it back as null, not as an empty string.
        if (value.getUpdateTurn() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUpdateTurn());
        }
        if (value.getUpdateTurnConfirmation() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUpdateTurnConfirmation());
        }
        if (value.getUpdateTurnLeftHard() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUpdateTurnLeftHard());
        }
        if (value.getUpdateTurnLeft() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUpdateTurnLeft());
        }
        if (value.getUpdateTurnLeftSlight() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdateTurnLeftSlight());
        }
        if (value.getUpdateTurnStraight() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUpdateTurnStraight());
        }
        if (value.getUpdateTurnRightSlight() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUpdateTurnRightSlight());
        }
        if (value.getUpdateTurnRight() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUpdateTurnRight());
        }
        if (value.getUpdateTurnRightHard() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUpdateTurnRightHard());
        }
        if (value.getUpdateTurnAround() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUpdateTurnAround());
        }
        if (value.getUpdateWaypoint() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUpdateWaypoint());
        }
        if (value.getUpdateDestination() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUpdateDestination());
        }
        // Indexes 15 to 17 hold the three update_levelchange_* texts, in the order elevator,
        // escalator, stairs. The immediate_* and next_step_levelchanger_* groups below use that
        // same order.
        if (value.getUpdateLevelchangeElevator() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getUpdateLevelchangeElevator());
        }
        if (value.getUpdateLevelchangeEscalator() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getUpdateLevelchangeEscalator());
        }
        if (value.getUpdateLevelchangeStairs() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUpdateLevelchangeStairs());
        }
        // Indexes 18 to 29 are the immediate_* texts. Their turn order, hard left through around,
        // mirrors the update_turn_* block at indexes 5 to 12.
        if (value.getImmediateTurnLeftHard() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getImmediateTurnLeftHard());
        }
        if (value.getImmediateTurnLeft() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getImmediateTurnLeft());
        }
        if (value.getImmediateTurnLeftSlight() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getImmediateTurnLeftSlight());
        }
        if (value.getImmediateTurnStraight() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getImmediateTurnStraight());
        }
        if (value.getImmediateTurnRightSlight() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getImmediateTurnRightSlight());
        }
        if (value.getImmediateTurnRight() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getImmediateTurnRight());
        }
        if (value.getImmediateTurnRightHard() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getImmediateTurnRightHard());
        }
        if (value.getImmediateTurnAround() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getImmediateTurnAround());
        }
        if (value.getImmediateWaypoint() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getImmediateWaypoint());
        }
        if (value.getImmediateLevelchangeElevator() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getImmediateLevelchangeElevator());
        }
        if (value.getImmediateLevelchangeEscalator() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getImmediateLevelchangeEscalator());
        }
        if (value.getImmediateLevelchangeStairs() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getImmediateLevelchangeStairs());
        }
        // direction_up and direction_down (30 and 31) sit between the immediate_levelchange_*
        // columns and the immediate_levelchange_side_* columns, so the getters are called in that
        // same order here.
        if (value.getDirectionUp() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getDirectionUp());
        }
        if (value.getDirectionDown() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getDirectionDown());
        }
        // Indexes 32 to 34 hold the side variants, in the order left, right, ahead. The
        // hazard_side_* columns at 54 to 56 follow the same order.
        if (value.getImmediateLevelchangeSideLeft() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getImmediateLevelchangeSideLeft());
        }
        if (value.getImmediateLevelchangeSideRight() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getImmediateLevelchangeSideRight());
        }
        if (value.getImmediateLevelchangeSideAhead() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getImmediateLevelchangeSideAhead());
        }
        // Indexes 35 to 41 are the next_step_* columns. The getters are named Levelchanger, while
        // the columns are named next_step_levelchanger_*; the bind index, not the name, decides
        // where a value lands.
        if (value.getNextStepDestination() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getNextStepDestination());
        }
        if (value.getNextStepLandmarks() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getNextStepLandmarks());
        }
        if (value.getNextStepLandmarksLandmarkPositionLeft() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getNextStepLandmarksLandmarkPositionLeft());
        }
        if (value.getNextStepLandmarksLandmarkPositionRight() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getNextStepLandmarksLandmarkPositionRight());
        }
        if (value.getNextStepLevelchangerElevator() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.getNextStepLevelchangerElevator());
        }
        if (value.getNextStepLevelchangerEscalator() == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindString(40, value.getNextStepLevelchangerEscalator());
        }
        if (value.getNextStepLevelchangerStairs() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, value.getNextStepLevelchangerStairs());
        }
        // Getters named ExitLevelChanger feed the exit_levelchanger_* columns at 42 to 44. Reads
        // use matching index variables, so renaming one side without the other breaks nothing as
        // long as the order holds.
        if (value.getExitLevelChangerElevator() == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.getExitLevelChangerElevator());
        }
        if (value.getExitLevelChangerEscalator() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.getExitLevelChangerEscalator());
        }
        if (value.getExitLevelChangerStairs() == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, value.getExitLevelChangerStairs());
        }
        if (value.getPassingLandmark() == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, value.getPassingLandmark());
        }
        if (value.getDestinationArriving() == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, value.getDestinationArriving());
        }
        if (value.getDestinationArrived() == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindString(47, value.getDestinationArrived());
        }
        // The state_* texts occupy indexes 48 to 52. Like every other plain text column, a missing
        // value is stored as NULL and is not replaced with a default.
        if (value.getStateCalculating() == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindString(48, value.getStateCalculating());
        }
        if (value.getStateRecalculating() == null) {
          stmt.bindNull(49);
        } else {
          stmt.bindString(49, value.getStateRecalculating());
        }
        if (value.getStateRouteNotFound() == null) {
          stmt.bindNull(50);
        } else {
          stmt.bindString(50, value.getStateRouteNotFound());
        }
        if (value.getStateRouteOsrmError() == null) {
          stmt.bindNull(51);
        } else {
          stmt.bindString(51, value.getStateRouteOsrmError());
        }
        if (value.getStateCanceled() == null) {
          stmt.bindNull(52);
        } else {
          stmt.bindString(52, value.getStateCanceled());
        }
        // Indexes 53 to 56 are hazard followed by its three side variants.
        if (value.getHazard() == null) {
          stmt.bindNull(53);
        } else {
          stmt.bindString(53, value.getHazard());
        }
        if (value.getHazardSideLeft() == null) {
          stmt.bindNull(54);
        } else {
          stmt.bindString(54, value.getHazardSideLeft());
        }
        if (value.getHazardSideRight() == null) {
          stmt.bindNull(55);
        } else {
          stmt.bindString(55, value.getHazardSideRight());
        }
        if (value.getHazardSideAhead() == null) {
          stmt.bindNull(56);
        } else {
          stmt.bindString(56, value.getHazardSideAhead());
        }
        // Indexes 57 to 62 are decision, the two segment texts and the three heading texts. Index
        // 62 is the last plain string column; the final two values need conversion first.
        if (value.getDecision() == null) {
          stmt.bindNull(57);
        } else {
          stmt.bindString(57, value.getDecision());
        }
        if (value.getSegmentEnter() == null) {
          stmt.bindNull(58);
        } else {
          stmt.bindString(58, value.getSegmentEnter());
        }
        if (value.getSegmentLeave() == null) {
          stmt.bindNull(59);
        } else {
          stmt.bindString(59, value.getSegmentLeave());
        }
        if (value.getHeadingCorrection() == null) {
          stmt.bindNull(60);
        } else {
          stmt.bindString(60, value.getHeadingCorrection());
        }
        if (value.getHeadingStart() == null) {
          stmt.bindNull(61);
        } else {
          stmt.bindString(61, value.getHeadingStart());
        }
        if (value.getHeadingWrongWay() == null) {
          stmt.bindNull(62);
        } else {
          stmt.bindString(62, value.getHeadingWrongWay());
        }
        // The last two columns hold objects, not strings. Each is turned into text by the shared
        // converter, and only then does the same null-or-string branching apply.
        final String _tmp;
        // fromQuantityString decides the stored text for levels. Whatever it returns, including
        // null, is what ends up in column 63.
        _tmp = __converter.fromQuantityString(value.getLevels());
        // A null result from the converter is stored as SQL NULL. On read, toQuantityString
        // receives that null back from getString.
        if (_tmp == null) {
          stmt.bindNull(63);
        } else {
          stmt.bindString(63, _tmp);
        }
        // units is a Map from string keys to QuantityString values. It is converted as one value
        // and stored in a single text column, not spread over rows.
        final String _tmp_1;
        // The converter method name says List, but the value passed is the Map returned by
        // getUnits(). The result is bound at index 64, the final column.
        _tmp_1 = __converter.fromQuantityStringList(value.getUnits());
        if (_tmp_1 == null) {
          stmt.bindNull(64);
        } else {
          stmt.bindString(64, _tmp_1);
        }
      }
    };
    // Shared statement for clearing the table. Its SQL has no placeholders, so there is nothing to
    // bind before execution.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // DELETE with no WHERE clause removes every row of translation. The table itself and its
        // schema stay in place.
        final String _query = "DELETE FROM translation";
        return _query;
      }
    };
  }

  // Writes a whole list in one transaction, so either all rows are applied or, if any insert
  // throws, none are.
  @Override
  public void insertOrUpdateAll(final List<GuidanceTranslation> translation) {
    // Room's guard against running this blocking call inside a coroutine-based transaction. If it
    // detects that situation it throws before any SQL runs.
    __db.assertNotSuspendingTransaction();
    // Wrapping the batch in one transaction avoids a separate commit per row. It also makes the
    // batch atomic.
    __db.beginTransaction();
    try {
      // The adapter executes one insert per list element, in list order. If id has a uniqueness
      // constraint, a later element with the same id replaces an earlier one from the same call.
      // An empty list inserts nothing, but the transaction still opens and commits.
      __insertionAdapterOfGuidanceTranslation.insert(translation);
      // Only marks the transaction for commit. If an insert threw, this line is skipped, and
      // endTransaction then rolls the whole batch back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is always closed, committing when it was marked
      // successful and rolling back otherwise. Leaving it open would block later transactions.
      __db.endTransaction();
    }
  }

  // Empties the translation table in a single statement.
  @Override
  public void deleteAll() {
    // The same coroutine-transaction check as the insert path, done before a statement is taken
    // from the shared slot.
    __db.assertNotSuspendingTransaction();
    // Takes the cached DELETE statement. It must be handed back with release, or each later call
    // compiles a fresh copy.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // The transaction starts after the statement is acquired and ends before it is released, so
    // the statement is never returned while its work is still uncommitted.
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of removed rows. That count is not used here, and
      // an empty table simply yields zero.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Commits the delete when setTransactionSuccessful was reached, and rolls it back when
      // executeUpdateDelete threw.
      __db.endTransaction();
      // Handing the statement back inside finally keeps the shared slot usable even when the
      // delete fails.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Loads every row on the calling thread and builds one GuidanceTranslation per row. An empty
  // table gives an empty list, never null.
  @Override
  public List<GuidanceTranslation> getAll() {
    // SELECT * returns columns by name, which is why each index is looked up below instead of
    // assumed from position.
    final String _sql = "SELECT * FROM translation";
    // Takes a pooled query object with zero bind arguments. It is returned to the pool in the
    // finally block at the end of the method.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Blocks this synchronous read when it is called from inside a coroutine transaction, the same
    // check the write methods make.
    __db.assertNotSuspendingTransaction();
    // The false flag asks for the cursor as returned, without copying it. The null argument means
    // the query cannot be cancelled through a signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is resolved once before the loop, not once per row.
      // getColumnIndexOrThrow throws if a column is missing, so a schema that lacks any of the 64
      // columns fails here, before any row is built.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRouteReady = CursorUtil.getColumnIndexOrThrow(_cursor, "route_ready");
      final int _cursorIndexOfUpdateTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn");
      final int _cursorIndexOfUpdateTurnConfirmation = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_confirmation");
      final int _cursorIndexOfUpdateTurnLeftHard = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left_hard");
      final int _cursorIndexOfUpdateTurnLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left");
      final int _cursorIndexOfUpdateTurnLeftSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left_slight");
      final int _cursorIndexOfUpdateTurnStraight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_straight");
      final int _cursorIndexOfUpdateTurnRightSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right_slight");
      final int _cursorIndexOfUpdateTurnRight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right");
      final int _cursorIndexOfUpdateTurnRightHard = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right_hard");
      final int _cursorIndexOfUpdateTurnAround = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_around");
      final int _cursorIndexOfUpdateWaypoint = CursorUtil.getColumnIndexOrThrow(_cursor, "update_waypoint");
      final int _cursorIndexOfUpdateDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "update_destination");
      final int _cursorIndexOfUpdateLevelchangeElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_elevator");
      final int _cursorIndexOfUpdateLevelchangeEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_escalator");
      final int _cursorIndexOfUpdateLevelchangeStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_stairs");
      final int _cursorIndexOfImmediateTurnLeftHard = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left_hard");
      final int _cursorIndexOfImmediateTurnLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left");
      final int _cursorIndexOfImmediateTurnLeftSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left_slight");
      final int _cursorIndexOfImmediateTurnStraight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_straight");
      final int _cursorIndexOfImmediateTurnRightSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right_slight");
      final int _cursorIndexOfImmediateTurnRight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right");
      final int _cursorIndexOfImmediateTurnRightHard = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right_hard");
      final int _cursorIndexOfImmediateTurnAround = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_around");
      final int _cursorIndexOfImmediateWaypoint = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_waypoint");
      final int _cursorIndexOfImmediateLevelchangeElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_elevator");
      final int _cursorIndexOfImmediateLevelchangeEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_escalator");
      final int _cursorIndexOfImmediateLevelchangeStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_stairs");
      final int _cursorIndexOfDirectionUp = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_up");
      final int _cursorIndexOfDirectionDown = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_down");
      final int _cursorIndexOfImmediateLevelchangeSideLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_left");
      final int _cursorIndexOfImmediateLevelchangeSideRight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_right");
      final int _cursorIndexOfImmediateLevelchangeSideAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_ahead");
      final int _cursorIndexOfNextStepDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_destination");
      final int _cursorIndexOfNextStepLandmarks = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks");
      final int _cursorIndexOfNextStepLandmarksLandmarkPositionLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks_landmark_position_left");
      final int _cursorIndexOfNextStepLandmarksLandmarkPositionRight = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks_landmark_position_right");
      final int _cursorIndexOfNextStepLevelchangerElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_elevator");
      final int _cursorIndexOfNextStepLevelchangerEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_escalator");
      final int _cursorIndexOfNextStepLevelchangerStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_stairs");
      final int _cursorIndexOfExitLevelChangerElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_elevator");
      final int _cursorIndexOfExitLevelChangerEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_escalator");
      final int _cursorIndexOfExitLevelChangerStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_stairs");
      final int _cursorIndexOfPassingLandmark = CursorUtil.getColumnIndexOrThrow(_cursor, "passing_landmark");
      final int _cursorIndexOfDestinationArriving = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_arriving");
      final int _cursorIndexOfDestinationArrived = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_arrived");
      final int _cursorIndexOfStateCalculating = CursorUtil.getColumnIndexOrThrow(_cursor, "state_calculating");
      final int _cursorIndexOfStateRecalculating = CursorUtil.getColumnIndexOrThrow(_cursor, "state_recalculating");
      final int _cursorIndexOfStateRouteNotFound = CursorUtil.getColumnIndexOrThrow(_cursor, "state_route_not_found");
      final int _cursorIndexOfStateRouteOsrmError = CursorUtil.getColumnIndexOrThrow(_cursor, "state_route_osrm_error");
      final int _cursorIndexOfStateCanceled = CursorUtil.getColumnIndexOrThrow(_cursor, "state_canceled");
      final int _cursorIndexOfHazard = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard");
      final int _cursorIndexOfHazardSideLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_left");
      final int _cursorIndexOfHazardSideRight = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_right");
      final int _cursorIndexOfHazardSideAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_ahead");
      final int _cursorIndexOfDecision = CursorUtil.getColumnIndexOrThrow(_cursor, "decision");
      final int _cursorIndexOfSegmentEnter = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_enter");
      final int _cursorIndexOfSegmentLeave = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_leave");
      final int _cursorIndexOfHeadingCorrection = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_correction");
      final int _cursorIndexOfHeadingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_start");
      final int _cursorIndexOfHeadingWrongWay = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_wrong_way");
      // levels and units are the two columns that still need conversion after they are read as
      // strings.
      final int _cursorIndexOfLevels = CursorUtil.getColumnIndexOrThrow(_cursor, "levels");
      final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "units");
      // The list is sized to the cursor's row count, so adding rows does not force the ArrayList
      // to grow.
      final List<GuidanceTranslation> _result = new ArrayList<GuidanceTranslation>(_cursor.getCount());
      // A fresh cursor sits before the first row, so the first moveToNext moves to row one. The
      // loop ends once moveToNext returns false after the last row.
      while(_cursor.moveToNext()) {
        final GuidanceTranslation _item;
        final String _tmpLang;
        // The id column is read into the variable for the first constructor argument, matching the
        // write side, where getLang() is bound to id.
        _tmpLang = _cursor.getString(_cursorIndexOfId);
        final String _tmpRouteReady;
        // Each getString call returns null for a NULL column, so fields that were stored as NULL
        // come back as null here.
        _tmpRouteReady = _cursor.getString(_cursorIndexOfRouteReady);
        final String _tmpUpdateTurn;
        _tmpUpdateTurn = _cursor.getString(_cursorIndexOfUpdateTurn);
        final String _tmpUpdateTurnConfirmation;
        _tmpUpdateTurnConfirmation = _cursor.getString(_cursorIndexOfUpdateTurnConfirmation);
        final String _tmpUpdateTurnLeftHard;
        _tmpUpdateTurnLeftHard = _cursor.getString(_cursorIndexOfUpdateTurnLeftHard);
        final String _tmpUpdateTurnLeft;
        _tmpUpdateTurnLeft = _cursor.getString(_cursorIndexOfUpdateTurnLeft);
        final String _tmpUpdateTurnLeftSlight;
        _tmpUpdateTurnLeftSlight = _cursor.getString(_cursorIndexOfUpdateTurnLeftSlight);
        final String _tmpUpdateTurnStraight;
        _tmpUpdateTurnStraight = _cursor.getString(_cursorIndexOfUpdateTurnStraight);
        final String _tmpUpdateTurnRightSlight;
        _tmpUpdateTurnRightSlight = _cursor.getString(_cursorIndexOfUpdateTurnRightSlight);
        final String _tmpUpdateTurnRight;
        _tmpUpdateTurnRight = _cursor.getString(_cursorIndexOfUpdateTurnRight);
        final String _tmpUpdateTurnRightHard;
        _tmpUpdateTurnRightHard = _cursor.getString(_cursorIndexOfUpdateTurnRightHard);
        final String _tmpUpdateTurnAround;
        _tmpUpdateTurnAround = _cursor.getString(_cursorIndexOfUpdateTurnAround);
        final String _tmpUpdateWaypoint;
        _tmpUpdateWaypoint = _cursor.getString(_cursorIndexOfUpdateWaypoint);
        final String _tmpUpdateDestination;
        _tmpUpdateDestination = _cursor.getString(_cursorIndexOfUpdateDestination);
        final String _tmpUpdateLevelchangeElevator;
        _tmpUpdateLevelchangeElevator = _cursor.getString(_cursorIndexOfUpdateLevelchangeElevator);
        final String _tmpUpdateLevelchangeEscalator;
        _tmpUpdateLevelchangeEscalator = _cursor.getString(_cursorIndexOfUpdateLevelchangeEscalator);
        final String _tmpUpdateLevelchangeStairs;
        _tmpUpdateLevelchangeStairs = _cursor.getString(_cursorIndexOfUpdateLevelchangeStairs);
        final String _tmpImmediateTurnLeftHard;
        _tmpImmediateTurnLeftHard = _cursor.getString(_cursorIndexOfImmediateTurnLeftHard);
        final String _tmpImmediateTurnLeft;
        _tmpImmediateTurnLeft = _cursor.getString(_cursorIndexOfImmediateTurnLeft);
        final String _tmpImmediateTurnLeftSlight;
        _tmpImmediateTurnLeftSlight = _cursor.getString(_cursorIndexOfImmediateTurnLeftSlight);
        final String _tmpImmediateTurnStraight;
        _tmpImmediateTurnStraight = _cursor.getString(_cursorIndexOfImmediateTurnStraight);
        final String _tmpImmediateTurnRightSlight;
        _tmpImmediateTurnRightSlight = _cursor.getString(_cursorIndexOfImmediateTurnRightSlight);
        final String _tmpImmediateTurnRight;
        _tmpImmediateTurnRight = _cursor.getString(_cursorIndexOfImmediateTurnRight);
        final String _tmpImmediateTurnRightHard;
        _tmpImmediateTurnRightHard = _cursor.getString(_cursorIndexOfImmediateTurnRightHard);
        final String _tmpImmediateTurnAround;
        _tmpImmediateTurnAround = _cursor.getString(_cursorIndexOfImmediateTurnAround);
        final String _tmpImmediateWaypoint;
        _tmpImmediateWaypoint = _cursor.getString(_cursorIndexOfImmediateWaypoint);
        final String _tmpImmediateLevelchangeElevator;
        _tmpImmediateLevelchangeElevator = _cursor.getString(_cursorIndexOfImmediateLevelchangeElevator);
        final String _tmpImmediateLevelchangeEscalator;
        _tmpImmediateLevelchangeEscalator = _cursor.getString(_cursorIndexOfImmediateLevelchangeEscalator);
        final String _tmpImmediateLevelchangeStairs;
        _tmpImmediateLevelchangeStairs = _cursor.getString(_cursorIndexOfImmediateLevelchangeStairs);
        final String _tmpDirectionUp;
        _tmpDirectionUp = _cursor.getString(_cursorIndexOfDirectionUp);
        final String _tmpDirectionDown;
        _tmpDirectionDown = _cursor.getString(_cursorIndexOfDirectionDown);
        final String _tmpImmediateLevelchangeSideLeft;
        _tmpImmediateLevelchangeSideLeft = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideLeft);
        final String _tmpImmediateLevelchangeSideRight;
        _tmpImmediateLevelchangeSideRight = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideRight);
        final String _tmpImmediateLevelchangeSideAhead;
        _tmpImmediateLevelchangeSideAhead = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideAhead);
        final String _tmpNextStepDestination;
        _tmpNextStepDestination = _cursor.getString(_cursorIndexOfNextStepDestination);
        final String _tmpNextStepLandmarks;
        _tmpNextStepLandmarks = _cursor.getString(_cursorIndexOfNextStepLandmarks);
        final String _tmpNextStepLandmarksLandmarkPositionLeft;
        _tmpNextStepLandmarksLandmarkPositionLeft = _cursor.getString(_cursorIndexOfNextStepLandmarksLandmarkPositionLeft);
        final String _tmpNextStepLandmarksLandmarkPositionRight;
        _tmpNextStepLandmarksLandmarkPositionRight = _cursor.getString(_cursorIndexOfNextStepLandmarksLandmarkPositionRight);
        final String _tmpNextStepLevelchangerElevator;
        _tmpNextStepLevelchangerElevator = _cursor.getString(_cursorIndexOfNextStepLevelchangerElevator);
        final String _tmpNextStepLevelchangerEscalator;
        _tmpNextStepLevelchangerEscalator = _cursor.getString(_cursorIndexOfNextStepLevelchangerEscalator);
        final String _tmpNextStepLevelchangerStairs;
        _tmpNextStepLevelchangerStairs = _cursor.getString(_cursorIndexOfNextStepLevelchangerStairs);
        final String _tmpExitLevelChangerElevator;
        _tmpExitLevelChangerElevator = _cursor.getString(_cursorIndexOfExitLevelChangerElevator);
        final String _tmpExitLevelChangerEscalator;
        _tmpExitLevelChangerEscalator = _cursor.getString(_cursorIndexOfExitLevelChangerEscalator);
        final String _tmpExitLevelChangerStairs;
        _tmpExitLevelChangerStairs = _cursor.getString(_cursorIndexOfExitLevelChangerStairs);
        final String _tmpPassingLandmark;
        _tmpPassingLandmark = _cursor.getString(_cursorIndexOfPassingLandmark);
        final String _tmpDestinationArriving;
        _tmpDestinationArriving = _cursor.getString(_cursorIndexOfDestinationArriving);
        final String _tmpDestinationArrived;
        _tmpDestinationArrived = _cursor.getString(_cursorIndexOfDestinationArrived);
        final String _tmpStateCalculating;
        _tmpStateCalculating = _cursor.getString(_cursorIndexOfStateCalculating);
        final String _tmpStateRecalculating;
        _tmpStateRecalculating = _cursor.getString(_cursorIndexOfStateRecalculating);
        final String _tmpStateRouteNotFound;
        _tmpStateRouteNotFound = _cursor.getString(_cursorIndexOfStateRouteNotFound);
        final String _tmpStateRouteOsrmError;
        _tmpStateRouteOsrmError = _cursor.getString(_cursorIndexOfStateRouteOsrmError);
        final String _tmpStateCanceled;
        _tmpStateCanceled = _cursor.getString(_cursorIndexOfStateCanceled);
        final String _tmpHazard;
        _tmpHazard = _cursor.getString(_cursorIndexOfHazard);
        final String _tmpHazardSideLeft;
        _tmpHazardSideLeft = _cursor.getString(_cursorIndexOfHazardSideLeft);
        final String _tmpHazardSideRight;
        _tmpHazardSideRight = _cursor.getString(_cursorIndexOfHazardSideRight);
        final String _tmpHazardSideAhead;
        _tmpHazardSideAhead = _cursor.getString(_cursorIndexOfHazardSideAhead);
        final String _tmpDecision;
        _tmpDecision = _cursor.getString(_cursorIndexOfDecision);
        final String _tmpSegmentEnter;
        _tmpSegmentEnter = _cursor.getString(_cursorIndexOfSegmentEnter);
        final String _tmpSegmentLeave;
        _tmpSegmentLeave = _cursor.getString(_cursorIndexOfSegmentLeave);
        final String _tmpHeadingCorrection;
        _tmpHeadingCorrection = _cursor.getString(_cursorIndexOfHeadingCorrection);
        final String _tmpHeadingStart;
        _tmpHeadingStart = _cursor.getString(_cursorIndexOfHeadingStart);
        final String _tmpHeadingWrongWay;
        _tmpHeadingWrongWay = _cursor.getString(_cursorIndexOfHeadingWrongWay);
        // Conversion happens only for these two columns, and it reverses the fromQuantityString
        // and fromQuantityStringList calls made when the row was written.
        final GuidanceTranslation.QuantityString _tmpLevels;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLevels);
        // A NULL levels column reaches toQuantityString as null. Whatever that method returns for
        // null becomes the field's value.
        _tmpLevels = __converter.toQuantityString(_tmp);
        final Map<String, GuidanceTranslation.QuantityString> _tmpUnits;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfUnits);
        // units is rebuilt into a Map from its single stored string, the reverse of how bind
        // produced that string.
        _tmpUnits = __converter.toQuantityStringList(_tmp_1);
        // The 64 constructor arguments follow the same order as the column list in the insert SQL.
        // If the constructor's parameter order changes, this call and the insert SQL must change
        // with it, or values will land in the wrong fields.
        _item = new GuidanceTranslation(_tmpLang,_tmpRouteReady,_tmpUpdateTurn,_tmpUpdateTurnConfirmation,_tmpUpdateTurnLeftHard,_tmpUpdateTurnLeft,_tmpUpdateTurnLeftSlight,_tmpUpdateTurnStraight,_tmpUpdateTurnRightSlight,_tmpUpdateTurnRight,_tmpUpdateTurnRightHard,_tmpUpdateTurnAround,_tmpUpdateWaypoint,_tmpUpdateDestination,_tmpUpdateLevelchangeElevator,_tmpUpdateLevelchangeEscalator,_tmpUpdateLevelchangeStairs,_tmpImmediateTurnLeftHard,_tmpImmediateTurnLeft,_tmpImmediateTurnLeftSlight,_tmpImmediateTurnStraight,_tmpImmediateTurnRightSlight,_tmpImmediateTurnRight,_tmpImmediateTurnRightHard,_tmpImmediateTurnAround,_tmpImmediateWaypoint,_tmpImmediateLevelchangeElevator,_tmpImmediateLevelchangeEscalator,_tmpImmediateLevelchangeStairs,_tmpDirectionUp,_tmpDirectionDown,_tmpImmediateLevelchangeSideLeft,_tmpImmediateLevelchangeSideRight,_tmpImmediateLevelchangeSideAhead,_tmpNextStepDestination,_tmpNextStepLandmarks,_tmpNextStepLandmarksLandmarkPositionLeft,_tmpNextStepLandmarksLandmarkPositionRight,_tmpNextStepLevelchangerElevator,_tmpNextStepLevelchangerEscalator,_tmpNextStepLevelchangerStairs,_tmpExitLevelChangerElevator,_tmpExitLevelChangerEscalator,_tmpExitLevelChangerStairs,_tmpPassingLandmark,_tmpDestinationArriving,_tmpDestinationArrived,_tmpStateCalculating,_tmpStateRecalculating,_tmpStateRouteNotFound,_tmpStateRouteOsrmError,_tmpStateCanceled,_tmpHazard,_tmpHazardSideLeft,_tmpHazardSideRight,_tmpHazardSideAhead,_tmpDecision,_tmpSegmentEnter,_tmpSegmentLeave,_tmpHeadingCorrection,_tmpHeadingStart,_tmpHeadingWrongWay,_tmpLevels,_tmpUnits);
        _result.add(_item);
      }
      // Returning from inside try still runs finally, so the cursor and the pooled query are
      // released before the caller gets the list.
      return _result;
    } finally {
      // Closing the cursor frees the underlying SQLite result window.
      _cursor.close();
      // Returns the pooled query object. It must not be used again after this point.
      _statement.release();
    }
  }

  // The same row mapping as getAll, delivered as LiveData. Room runs the query off the main thread
  // while the LiveData has observers and runs it again after the translation table is invalidated.
  @Override
  public LiveData<List<GuidanceTranslation>> getAllLiveData() {
    // Same SQL as getAll. The query text is fixed here, and the callable below uses it on every
    // rerun.
    final String _sql = "SELECT * FROM translation";
    // Acquired once and reused by every run of the callable. For that reason it is not released
    // after each query, only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells the invalidation tracker which writes trigger a rerun. Here that means
    // writes through this database to translation, including insertOrUpdateAll and both deleteAll
    // methods. The false flag means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"translation"}, false, new Callable<List<GuidanceTranslation>>() {
      @Override
      public List<GuidanceTranslation> call() throws Exception {
        // Every rerun opens a new cursor on the shared statement. Each such cursor is closed at
        // the end of that run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up again on each run because each run has its own cursor. A
          // missing column throws here, and the exception surfaces from the callable.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRouteReady = CursorUtil.getColumnIndexOrThrow(_cursor, "route_ready");
          final int _cursorIndexOfUpdateTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn");
          final int _cursorIndexOfUpdateTurnConfirmation = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_confirmation");
          final int _cursorIndexOfUpdateTurnLeftHard = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left_hard");
          final int _cursorIndexOfUpdateTurnLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left");
          final int _cursorIndexOfUpdateTurnLeftSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_left_slight");
          final int _cursorIndexOfUpdateTurnStraight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_straight");
          final int _cursorIndexOfUpdateTurnRightSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right_slight");
          final int _cursorIndexOfUpdateTurnRight = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right");
          final int _cursorIndexOfUpdateTurnRightHard = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_right_hard");
          final int _cursorIndexOfUpdateTurnAround = CursorUtil.getColumnIndexOrThrow(_cursor, "update_turn_around");
          final int _cursorIndexOfUpdateWaypoint = CursorUtil.getColumnIndexOrThrow(_cursor, "update_waypoint");
          final int _cursorIndexOfUpdateDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "update_destination");
          final int _cursorIndexOfUpdateLevelchangeElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_elevator");
          final int _cursorIndexOfUpdateLevelchangeEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_escalator");
          final int _cursorIndexOfUpdateLevelchangeStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "update_levelchange_stairs");
          final int _cursorIndexOfImmediateTurnLeftHard = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left_hard");
          final int _cursorIndexOfImmediateTurnLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left");
          final int _cursorIndexOfImmediateTurnLeftSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_left_slight");
          final int _cursorIndexOfImmediateTurnStraight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_straight");
          final int _cursorIndexOfImmediateTurnRightSlight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right_slight");
          final int _cursorIndexOfImmediateTurnRight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right");
          final int _cursorIndexOfImmediateTurnRightHard = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_right_hard");
          final int _cursorIndexOfImmediateTurnAround = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_turn_around");
          final int _cursorIndexOfImmediateWaypoint = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_waypoint");
          final int _cursorIndexOfImmediateLevelchangeElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_elevator");
          final int _cursorIndexOfImmediateLevelchangeEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_escalator");
          final int _cursorIndexOfImmediateLevelchangeStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_stairs");
          final int _cursorIndexOfDirectionUp = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_up");
          final int _cursorIndexOfDirectionDown = CursorUtil.getColumnIndexOrThrow(_cursor, "direction_down");
          final int _cursorIndexOfImmediateLevelchangeSideLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_left");
          final int _cursorIndexOfImmediateLevelchangeSideRight = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_right");
          final int _cursorIndexOfImmediateLevelchangeSideAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "immediate_levelchange_side_ahead");
          final int _cursorIndexOfNextStepDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_destination");
          final int _cursorIndexOfNextStepLandmarks = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks");
          final int _cursorIndexOfNextStepLandmarksLandmarkPositionLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks_landmark_position_left");
          final int _cursorIndexOfNextStepLandmarksLandmarkPositionRight = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_landmarks_landmark_position_right");
          final int _cursorIndexOfNextStepLevelchangerElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_elevator");
          final int _cursorIndexOfNextStepLevelchangerEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_escalator");
          final int _cursorIndexOfNextStepLevelchangerStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step_levelchanger_stairs");
          final int _cursorIndexOfExitLevelChangerElevator = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_elevator");
          final int _cursorIndexOfExitLevelChangerEscalator = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_escalator");
          final int _cursorIndexOfExitLevelChangerStairs = CursorUtil.getColumnIndexOrThrow(_cursor, "exit_levelchanger_stairs");
          final int _cursorIndexOfPassingLandmark = CursorUtil.getColumnIndexOrThrow(_cursor, "passing_landmark");
          final int _cursorIndexOfDestinationArriving = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_arriving");
          final int _cursorIndexOfDestinationArrived = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_arrived");
          final int _cursorIndexOfStateCalculating = CursorUtil.getColumnIndexOrThrow(_cursor, "state_calculating");
          final int _cursorIndexOfStateRecalculating = CursorUtil.getColumnIndexOrThrow(_cursor, "state_recalculating");
          final int _cursorIndexOfStateRouteNotFound = CursorUtil.getColumnIndexOrThrow(_cursor, "state_route_not_found");
          final int _cursorIndexOfStateRouteOsrmError = CursorUtil.getColumnIndexOrThrow(_cursor, "state_route_osrm_error");
          final int _cursorIndexOfStateCanceled = CursorUtil.getColumnIndexOrThrow(_cursor, "state_canceled");
          final int _cursorIndexOfHazard = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard");
          final int _cursorIndexOfHazardSideLeft = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_left");
          final int _cursorIndexOfHazardSideRight = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_right");
          final int _cursorIndexOfHazardSideAhead = CursorUtil.getColumnIndexOrThrow(_cursor, "hazard_side_ahead");
          final int _cursorIndexOfDecision = CursorUtil.getColumnIndexOrThrow(_cursor, "decision");
          final int _cursorIndexOfSegmentEnter = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_enter");
          final int _cursorIndexOfSegmentLeave = CursorUtil.getColumnIndexOrThrow(_cursor, "segment_leave");
          final int _cursorIndexOfHeadingCorrection = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_correction");
          final int _cursorIndexOfHeadingStart = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_start");
          final int _cursorIndexOfHeadingWrongWay = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_wrong_way");
          final int _cursorIndexOfLevels = CursorUtil.getColumnIndexOrThrow(_cursor, "levels");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "units");
          // Each run builds a fresh list. Observers therefore receive a new list object after
          // every invalidation, not a changed old one.
          final List<GuidanceTranslation> _result = new ArrayList<GuidanceTranslation>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GuidanceTranslation _item;
            final String _tmpLang;
            // As in getAll, the id column feeds the first constructor argument.
            _tmpLang = _cursor.getString(_cursorIndexOfId);
            final String _tmpRouteReady;
            _tmpRouteReady = _cursor.getString(_cursorIndexOfRouteReady);
            final String _tmpUpdateTurn;
            _tmpUpdateTurn = _cursor.getString(_cursorIndexOfUpdateTurn);
            final String _tmpUpdateTurnConfirmation;
            _tmpUpdateTurnConfirmation = _cursor.getString(_cursorIndexOfUpdateTurnConfirmation);
            final String _tmpUpdateTurnLeftHard;
            _tmpUpdateTurnLeftHard = _cursor.getString(_cursorIndexOfUpdateTurnLeftHard);
            final String _tmpUpdateTurnLeft;
            _tmpUpdateTurnLeft = _cursor.getString(_cursorIndexOfUpdateTurnLeft);
            final String _tmpUpdateTurnLeftSlight;
            _tmpUpdateTurnLeftSlight = _cursor.getString(_cursorIndexOfUpdateTurnLeftSlight);
            final String _tmpUpdateTurnStraight;
            _tmpUpdateTurnStraight = _cursor.getString(_cursorIndexOfUpdateTurnStraight);
            final String _tmpUpdateTurnRightSlight;
            _tmpUpdateTurnRightSlight = _cursor.getString(_cursorIndexOfUpdateTurnRightSlight);
            final String _tmpUpdateTurnRight;
            _tmpUpdateTurnRight = _cursor.getString(_cursorIndexOfUpdateTurnRight);
            final String _tmpUpdateTurnRightHard;
            _tmpUpdateTurnRightHard = _cursor.getString(_cursorIndexOfUpdateTurnRightHard);
            final String _tmpUpdateTurnAround;
            _tmpUpdateTurnAround = _cursor.getString(_cursorIndexOfUpdateTurnAround);
            final String _tmpUpdateWaypoint;
            _tmpUpdateWaypoint = _cursor.getString(_cursorIndexOfUpdateWaypoint);
            final String _tmpUpdateDestination;
            _tmpUpdateDestination = _cursor.getString(_cursorIndexOfUpdateDestination);
            final String _tmpUpdateLevelchangeElevator;
            _tmpUpdateLevelchangeElevator = _cursor.getString(_cursorIndexOfUpdateLevelchangeElevator);
            final String _tmpUpdateLevelchangeEscalator;
            _tmpUpdateLevelchangeEscalator = _cursor.getString(_cursorIndexOfUpdateLevelchangeEscalator);
            final String _tmpUpdateLevelchangeStairs;
            _tmpUpdateLevelchangeStairs = _cursor.getString(_cursorIndexOfUpdateLevelchangeStairs);
            final String _tmpImmediateTurnLeftHard;
            _tmpImmediateTurnLeftHard = _cursor.getString(_cursorIndexOfImmediateTurnLeftHard);
            final String _tmpImmediateTurnLeft;
            _tmpImmediateTurnLeft = _cursor.getString(_cursorIndexOfImmediateTurnLeft);
            final String _tmpImmediateTurnLeftSlight;
            _tmpImmediateTurnLeftSlight = _cursor.getString(_cursorIndexOfImmediateTurnLeftSlight);
            final String _tmpImmediateTurnStraight;
            _tmpImmediateTurnStraight = _cursor.getString(_cursorIndexOfImmediateTurnStraight);
            final String _tmpImmediateTurnRightSlight;
            _tmpImmediateTurnRightSlight = _cursor.getString(_cursorIndexOfImmediateTurnRightSlight);
            final String _tmpImmediateTurnRight;
            _tmpImmediateTurnRight = _cursor.getString(_cursorIndexOfImmediateTurnRight);
            final String _tmpImmediateTurnRightHard;
            _tmpImmediateTurnRightHard = _cursor.getString(_cursorIndexOfImmediateTurnRightHard);
            final String _tmpImmediateTurnAround;
            _tmpImmediateTurnAround = _cursor.getString(_cursorIndexOfImmediateTurnAround);
            final String _tmpImmediateWaypoint;
            _tmpImmediateWaypoint = _cursor.getString(_cursorIndexOfImmediateWaypoint);
            final String _tmpImmediateLevelchangeElevator;
            _tmpImmediateLevelchangeElevator = _cursor.getString(_cursorIndexOfImmediateLevelchangeElevator);
            final String _tmpImmediateLevelchangeEscalator;
            _tmpImmediateLevelchangeEscalator = _cursor.getString(_cursorIndexOfImmediateLevelchangeEscalator);
            final String _tmpImmediateLevelchangeStairs;
            _tmpImmediateLevelchangeStairs = _cursor.getString(_cursorIndexOfImmediateLevelchangeStairs);
            final String _tmpDirectionUp;
            _tmpDirectionUp = _cursor.getString(_cursorIndexOfDirectionUp);
            final String _tmpDirectionDown;
            _tmpDirectionDown = _cursor.getString(_cursorIndexOfDirectionDown);
            final String _tmpImmediateLevelchangeSideLeft;
            _tmpImmediateLevelchangeSideLeft = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideLeft);
            final String _tmpImmediateLevelchangeSideRight;
            _tmpImmediateLevelchangeSideRight = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideRight);
            final String _tmpImmediateLevelchangeSideAhead;
            _tmpImmediateLevelchangeSideAhead = _cursor.getString(_cursorIndexOfImmediateLevelchangeSideAhead);
            final String _tmpNextStepDestination;
            _tmpNextStepDestination = _cursor.getString(_cursorIndexOfNextStepDestination);
            final String _tmpNextStepLandmarks;
            _tmpNextStepLandmarks = _cursor.getString(_cursorIndexOfNextStepLandmarks);
            final String _tmpNextStepLandmarksLandmarkPositionLeft;
            _tmpNextStepLandmarksLandmarkPositionLeft = _cursor.getString(_cursorIndexOfNextStepLandmarksLandmarkPositionLeft);
            final String _tmpNextStepLandmarksLandmarkPositionRight;
            _tmpNextStepLandmarksLandmarkPositionRight = _cursor.getString(_cursorIndexOfNextStepLandmarksLandmarkPositionRight);
            final String _tmpNextStepLevelchangerElevator;
            _tmpNextStepLevelchangerElevator = _cursor.getString(_cursorIndexOfNextStepLevelchangerElevator);
            final String _tmpNextStepLevelchangerEscalator;
            _tmpNextStepLevelchangerEscalator = _cursor.getString(_cursorIndexOfNextStepLevelchangerEscalator);
            final String _tmpNextStepLevelchangerStairs;
            _tmpNextStepLevelchangerStairs = _cursor.getString(_cursorIndexOfNextStepLevelchangerStairs);
            final String _tmpExitLevelChangerElevator;
            _tmpExitLevelChangerElevator = _cursor.getString(_cursorIndexOfExitLevelChangerElevator);
            final String _tmpExitLevelChangerEscalator;
            _tmpExitLevelChangerEscalator = _cursor.getString(_cursorIndexOfExitLevelChangerEscalator);
            final String _tmpExitLevelChangerStairs;
            _tmpExitLevelChangerStairs = _cursor.getString(_cursorIndexOfExitLevelChangerStairs);
            final String _tmpPassingLandmark;
            _tmpPassingLandmark = _cursor.getString(_cursorIndexOfPassingLandmark);
            final String _tmpDestinationArriving;
            _tmpDestinationArriving = _cursor.getString(_cursorIndexOfDestinationArriving);
            final String _tmpDestinationArrived;
            _tmpDestinationArrived = _cursor.getString(_cursorIndexOfDestinationArrived);
            final String _tmpStateCalculating;
            _tmpStateCalculating = _cursor.getString(_cursorIndexOfStateCalculating);
            final String _tmpStateRecalculating;
            _tmpStateRecalculating = _cursor.getString(_cursorIndexOfStateRecalculating);
            final String _tmpStateRouteNotFound;
            _tmpStateRouteNotFound = _cursor.getString(_cursorIndexOfStateRouteNotFound);
            final String _tmpStateRouteOsrmError;
            _tmpStateRouteOsrmError = _cursor.getString(_cursorIndexOfStateRouteOsrmError);
            final String _tmpStateCanceled;
            _tmpStateCanceled = _cursor.getString(_cursorIndexOfStateCanceled);
            final String _tmpHazard;
            _tmpHazard = _cursor.getString(_cursorIndexOfHazard);
            final String _tmpHazardSideLeft;
            _tmpHazardSideLeft = _cursor.getString(_cursorIndexOfHazardSideLeft);
            final String _tmpHazardSideRight;
            _tmpHazardSideRight = _cursor.getString(_cursorIndexOfHazardSideRight);
            final String _tmpHazardSideAhead;
            _tmpHazardSideAhead = _cursor.getString(_cursorIndexOfHazardSideAhead);
            final String _tmpDecision;
            _tmpDecision = _cursor.getString(_cursorIndexOfDecision);
            final String _tmpSegmentEnter;
            _tmpSegmentEnter = _cursor.getString(_cursorIndexOfSegmentEnter);
            final String _tmpSegmentLeave;
            _tmpSegmentLeave = _cursor.getString(_cursorIndexOfSegmentLeave);
            final String _tmpHeadingCorrection;
            _tmpHeadingCorrection = _cursor.getString(_cursorIndexOfHeadingCorrection);
            final String _tmpHeadingStart;
            _tmpHeadingStart = _cursor.getString(_cursorIndexOfHeadingStart);
            final String _tmpHeadingWrongWay;
            _tmpHeadingWrongWay = _cursor.getString(_cursorIndexOfHeadingWrongWay);
            final GuidanceTranslation.QuantityString _tmpLevels;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfLevels);
            // The same levels conversion as the one-shot read, through the shared converter
            // instance.
            _tmpLevels = __converter.toQuantityString(_tmp);
            final Map<String, GuidanceTranslation.QuantityString> _tmpUnits;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfUnits);
            // The same units conversion, so both read paths rebuild an identical Map from the same
            // stored string.
            _tmpUnits = __converter.toQuantityStringList(_tmp_1);
            // The constructor call must stay identical to the one in getAll. Otherwise the two
            // read paths would give different objects for the same row.
            _item = new GuidanceTranslation(_tmpLang,_tmpRouteReady,_tmpUpdateTurn,_tmpUpdateTurnConfirmation,_tmpUpdateTurnLeftHard,_tmpUpdateTurnLeft,_tmpUpdateTurnLeftSlight,_tmpUpdateTurnStraight,_tmpUpdateTurnRightSlight,_tmpUpdateTurnRight,_tmpUpdateTurnRightHard,_tmpUpdateTurnAround,_tmpUpdateWaypoint,_tmpUpdateDestination,_tmpUpdateLevelchangeElevator,_tmpUpdateLevelchangeEscalator,_tmpUpdateLevelchangeStairs,_tmpImmediateTurnLeftHard,_tmpImmediateTurnLeft,_tmpImmediateTurnLeftSlight,_tmpImmediateTurnStraight,_tmpImmediateTurnRightSlight,_tmpImmediateTurnRight,_tmpImmediateTurnRightHard,_tmpImmediateTurnAround,_tmpImmediateWaypoint,_tmpImmediateLevelchangeElevator,_tmpImmediateLevelchangeEscalator,_tmpImmediateLevelchangeStairs,_tmpDirectionUp,_tmpDirectionDown,_tmpImmediateLevelchangeSideLeft,_tmpImmediateLevelchangeSideRight,_tmpImmediateLevelchangeSideAhead,_tmpNextStepDestination,_tmpNextStepLandmarks,_tmpNextStepLandmarksLandmarkPositionLeft,_tmpNextStepLandmarksLandmarkPositionRight,_tmpNextStepLevelchangerElevator,_tmpNextStepLevelchangerEscalator,_tmpNextStepLevelchangerStairs,_tmpExitLevelChangerElevator,_tmpExitLevelChangerEscalator,_tmpExitLevelChangerStairs,_tmpPassingLandmark,_tmpDestinationArriving,_tmpDestinationArrived,_tmpStateCalculating,_tmpStateRecalculating,_tmpStateRouteNotFound,_tmpStateRouteOsrmError,_tmpStateCanceled,_tmpHazard,_tmpHazardSideLeft,_tmpHazardSideRight,_tmpHazardSideAhead,_tmpDecision,_tmpSegmentEnter,_tmpSegmentLeave,_tmpHeadingCorrection,_tmpHeadingStart,_tmpHeadingWrongWay,_tmpLevels,_tmpUnits);
            _result.add(_item);
          }
          // The returned list becomes the LiveData's new value on the observer side.
          return _result;
        } finally {
          // Only the cursor is closed here. The statement has to stay valid for the next rerun.
          _cursor.close();
        }
      }

      // Runs when the garbage collector reclaims the callable, which happens after the LiveData
      // holding it is no longer reachable.
      @Override
      protected void finalize() {
        // Returns the shared query object to the pool once no further reruns can happen.
        _statement.release();
      }
    });
  }

  // Deletes only the rows whose id is in the given list, with all of them removed in one
  // transaction. A null list throws NullPointerException at ids.size() before any SQL is built.
  @Override
  public void deleteAll(final List<String> ids) {
    // The same coroutine-transaction check as the other writes. It runs before the statement is
    // compiled.
    __db.assertNotSuspendingTransaction();
    // The SQL has to be built per call because the number of placeholders depends on the size of
    // the list.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // This is the fixed prefix of the statement. The placeholders and the closing parenthesis are
    // appended next.
    _stringBuilder.append("DELETE FROM translation where id in (");
    // The size is read once, and exactly that many placeholders are appended; the loop below then
    // binds one value per element.
    final int _inputSize = ids.size();
    // For three ids this appends ?,?,?, so the finished SQL is DELETE FROM translation where id in
    // (?,?,?). For an empty list nothing is appended, leaving in (). SQLite accepts that empty
    // list, and it matches no rows.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Closes the IN list. Without it the statement would not compile.
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on every call instead of taken from a shared slot, since its text changes
    // with the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // SQLite bind positions start at 1, so the first id goes to placeholder 1.
    int _argIndex = 1;
    for (String _item : ids) {
      // A null element is bound as NULL. Because id = NULL is never true in SQL, that placeholder
      // deletes nothing, while the other ids still apply.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      // Moves to the next placeholder. After the loop the index is one past the list size, which
      // confirms every placeholder was bound.
      _argIndex++;
    }
    // Binding happens before the transaction opens. Only the execution itself runs inside it.
    __db.beginTransaction();
    try {
      // Removes every row whose id matches any bound value. Repeated ids in the list make no
      // difference, since a row is deleted once at most.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Commits when the delete succeeded and rolls back otherwise, matching how the other write
      // methods end.
      __db.endTransaction();
    }
  }
}
