/*
 * createOpenHelper hands Room a delegate whose methods run at fixed points of opening the file:
 * building tables on a new file, dropping them on a destructive migration, comparing each table
 * with the expected shape, and notifying registered callbacks. The invalidation tracker is given
 * the same table names, and it is what lets DAO LiveData queries refresh after writes.
 * clearAllTables empties every table in one transaction, then checkpoints and compacts the file.
 * DAO accessors create each DAO on first request under a lock and return that same instance
 * afterward.
 */
package io.prinedex.mapbox.data.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room database for schema version 10: it creates, drops, validates and clears the nine
 * tables, and hands out one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProximiioDatabase_Impl extends ProximiioDatabase {
  // Each DAO field starts null and is filled on first request by its accessor; volatile lets a
  // thread that skips the lock see a fully built instance set by another thread.
  private volatile FeatureDao _featureDao;

  private volatile FloorDao _floorDao;

  private volatile StyleDao _styleDao;

  private volatile AmenityDao _amenityDao;

  private volatile AmenityCategoryDao _amenityCategoryDao;

  private volatile TranslationDao _translationDao;

  private volatile SearchLogDao _searchLogDao;

  private volatile WayfindingLogDao _wayfindingLogDao;

  private volatile CampusDao _campusDao;

  // Room calls this while building the database; the returned helper opens the file when a
  // database is first requested and runs the delegate's steps against it.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The version 10 given here is compared with the version stored in the file; an older file
    // goes through migration before its tables are validated.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The text-keyed tables declare id TEXT NOT NULL as their primary key, so every insert
        // must supply an id; no table declares foreign keys, so an amenity's category_id or a
        // feature's amenity_id may name a row that does not exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS `feature` (`id` TEXT NOT NULL, `type` TEXT, `geometry` TEXT, `properties` TEXT, `amenity_id` TEXT, PRIMARY KEY(`id`))");
        // floor keeps its anchor list as text in anchors and requires level, which FloorDao_Impl
        // always binds.
        db.execSQL("CREATE TABLE IF NOT EXISTS `floor` (`id` TEXT NOT NULL, `level` INTEGER NOT NULL, `floorplan_image_url` TEXT, `anchors` TEXT, `updatedAt` TEXT, PRIMARY KEY(`id`))");
        // style is keyed by an INTEGER id, unlike the other content tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `style` (`id` INTEGER NOT NULL, `style` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `amenity` (`id` TEXT NOT NULL, `category_id` TEXT, `title` TEXT, `description` TEXT, `icon` TEXT, `createdAt` TEXT, `updatedAt` TEXT, PRIMARY KEY(`id`))");
        // With no foreign key between amenity and amenity_category, deleting a category leaves
        // amenities pointing at it, and the relation in AmenityWithAmenityCategory then loads a
        // null category.
        db.execSQL("CREATE TABLE IF NOT EXISTS `amenity_category` (`id` TEXT NOT NULL, `title` TEXT, `description` TEXT, `createdAt` TEXT, `updatedAt` TEXT, PRIMARY KEY(`id`))");
        // Of the translation columns only id, route_ready, update_turn_confirmation and
        // state_route_osrm_error are NOT NULL; a row lacking any of these is rejected by SQLite.
        db.execSQL("CREATE TABLE IF NOT EXISTS `translation` (`id` TEXT NOT NULL, `route_ready` TEXT NOT NULL, `update_turn` TEXT, `update_turn_confirmation` TEXT NOT NULL, `update_turn_left_hard` TEXT, `update_turn_left` TEXT, `update_turn_left_slight` TEXT, `update_turn_straight` TEXT, `update_turn_right_slight` TEXT, `update_turn_right` TEXT, `update_turn_right_hard` TEXT, `update_turn_around` TEXT, `update_waypoint` TEXT, `update_destination` TEXT, `update_levelchange_elevator` TEXT, `update_levelchange_escalator` TEXT, `update_levelchange_stairs` TEXT, `immediate_turn_left_hard` TEXT, `immediate_turn_left` TEXT, `immediate_turn_left_slight` TEXT, `immediate_turn_straight` TEXT, `immediate_turn_right_slight` TEXT, `immediate_turn_right` TEXT, `immediate_turn_right_hard` TEXT, `immediate_turn_around` TEXT, `immediate_waypoint` TEXT, `immediate_levelchange_elevator` TEXT, `immediate_levelchange_escalator` TEXT, `immediate_levelchange_stairs` TEXT, `direction_up` TEXT, `direction_down` TEXT, `immediate_levelchange_side_left` TEXT, `immediate_levelchange_side_right` TEXT, `immediate_levelchange_side_ahead` TEXT, `next_step_destination` TEXT, `next_step_landmarks` TEXT, `next_step_landmarks_landmark_position_left` TEXT, `next_step_landmarks_landmark_position_right` TEXT, `next_step_levelchanger_elevator` TEXT, `next_step_levelchanger_escalator` TEXT, `next_step_levelchanger_stairs` TEXT, `exit_levelchanger_elevator` TEXT, `exit_levelchanger_escalator` TEXT, `exit_levelchanger_stairs` TEXT, `passing_landmark` TEXT, `destination_arriving` TEXT, `destination_arrived` TEXT, `state_calculating` TEXT, `state_recalculating` TEXT, `state_route_not_found` TEXT, `state_route_osrm_error` TEXT NOT NULL, `state_canceled` TEXT, `hazard` TEXT, `hazard_side_left` TEXT, `hazard_side_right` TEXT, `hazard_side_ahead` TEXT, `decision` TEXT, `segment_enter` TEXT, `segment_leave` TEXT, `heading_correction` TEXT, `heading_start` TEXT, `heading_wrong_way` TEXT, `levels` TEXT, `units` TEXT, PRIMARY KEY(`id`))");
        // search_log and wayfinding_log use INTEGER PRIMARY KEY AUTOINCREMENT ids, so SQLite gives
        // each new row an id larger than any used before in that table, even after deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `search_log` (`query_type` TEXT NOT NULL, `inputs` TEXT NOT NULL, `result_found` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` TEXT NOT NULL)");
        // Every wayfinding_log column except the start segment and destination feature ids and
        // names is NOT NULL, including the seven path_option columns and rerouted stored as
        // INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wayfinding_log` (`start_lnglat` TEXT NOT NULL, `start_level` INTEGER NOT NULL, `start_segment_id` TEXT, `start_segment_name` TEXT, `destination_feature_id` TEXT, `destination_feature_name` TEXT, `destination_lnglat` TEXT NOT NULL, `destination_level` INTEGER NOT NULL, `path_found` INTEGER NOT NULL, `path_option_avoid_barrier` INTEGER NOT NULL, `path_option_avoid_elevators` INTEGER NOT NULL, `path_option_avoid_escalators` INTEGER NOT NULL, `path_option_avoid_narrow_paths` INTEGER NOT NULL, `path_option_avoid_ramps` INTEGER NOT NULL, `path_option_avoid_staircases` INTEGER NOT NULL, `path_option_avoid_ticket_gates` INTEGER NOT NULL, `rerouted` INTEGER NOT NULL, `route` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` TEXT NOT NULL)");
        // campus keeps its polygon as converter text in the polygon column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `campus` (`id` TEXT NOT NULL, `address` TEXT, `createdAt` TEXT, `name` TEXT, `polygon` TEXT, `updatedAt` TEXT, PRIMARY KEY(`id`))");
        // Room's own bookkeeping table holds the identity hash this helper is built with; on later
        // opens Room compares the stored hash with it and refuses a file whose hash differs.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The string written here is the same one passed to RoomOpenHelper, so both must change
        // together whenever the schema changes.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '727191f71d5a850d198ae0db1cf8a904')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // No foreign keys tie the tables together, so the drop order has no effect.
        db.execSQL("DROP TABLE IF EXISTS `feature`");
        db.execSQL("DROP TABLE IF EXISTS `floor`");
        db.execSQL("DROP TABLE IF EXISTS `style`");
        db.execSQL("DROP TABLE IF EXISTS `amenity`");
        db.execSQL("DROP TABLE IF EXISTS `amenity_category`");
        db.execSQL("DROP TABLE IF EXISTS `translation`");
        db.execSQL("DROP TABLE IF EXISTS `search_log`");
        db.execSQL("DROP TABLE IF EXISTS `wayfinding_log`");
        db.execSQL("DROP TABLE IF EXISTS `campus`");
        // mCallbacks is copied to a local once and may be null when no callback was registered.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open database is stored and the tracker set up before callbacks run, so a callback
        // that queries or observes tables finds both ready.
        mDatabase = db;
        // Binds the invalidation tracker to this connection, before any DAO LiveData starts
        // observing a table.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Clears Room's full-text sync triggers before migrations run; none of the nine tables
        // here is a full-text table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Each table read from the file must match the one the entities describe, or the open
      // fails; after a migration this catches a column it left out or typed differently.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each expected table starts as a column map sized to its column count, five for feature.
        final HashMap<String, TableInfo.Column> _columnsFeature = new HashMap<String, TableInfo.Column>(5);
        // Column arguments are name, SQL type, NOT NULL flag, position in the primary key (0 for
        // none, 1 for the first key column), default value and origin; id is thus NOT NULL and the
        // only key column.
        _columnsFeature.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("geometry", new TableInfo.Column("geometry", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("properties", new TableInfo.Column("properties", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("amenity_id", new TableInfo.Column("amenity_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets state that the expected table has no foreign keys and no indexes.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeature = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeature = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeature = new TableInfo("feature", _columnsFeature, _foreignKeysFeature, _indicesFeature);
        // Reads the table's actual columns, keys and indexes from the open file for comparison.
        final TableInfo _existingFeature = TableInfo.read(db, "feature");
        // Checking stops at the first mismatching table; the message names the table and entity
        // class and prints both shapes, and the remaining tables are not checked.
        if (!_infoFeature.equals(_existingFeature)) {
          return new RoomOpenHelper.ValidationResult(false, "feature(io.prinedex.mapbox.data.model.Feature).\n"
                  + " Expected:\n" + _infoFeature + "\n"
                  + " Found:\n" + _existingFeature);
        }
        final HashMap<String, TableInfo.Column> _columnsFloor = new HashMap<String, TableInfo.Column>(5);
        _columnsFloor.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // level is floor's only NOT NULL column besides id, matching the int that FloorDao_Impl
        // always binds.
        _columnsFloor.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("floorplan_image_url", new TableInfo.Column("floorplan_image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("anchors", new TableInfo.Column("anchors", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFloor.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFloor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFloor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFloor = new TableInfo("floor", _columnsFloor, _foreignKeysFloor, _indicesFloor);
        final TableInfo _existingFloor = TableInfo.read(db, "floor");
        if (!_infoFloor.equals(_existingFloor)) {
          return new RoomOpenHelper.ValidationResult(false, "floor(io.prinedex.mapbox.data.model.Floor).\n"
                  + " Expected:\n" + _infoFloor + "\n"
                  + " Found:\n" + _existingFloor);
        }
        final HashMap<String, TableInfo.Column> _columnsStyle = new HashMap<String, TableInfo.Column>(2);
        // style's key is INTEGER rather than TEXT; a file where it is TEXT fails here.
        _columnsStyle.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyle.put("style", new TableInfo.Column("style", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStyle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStyle = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStyle = new TableInfo("style", _columnsStyle, _foreignKeysStyle, _indicesStyle);
        final TableInfo _existingStyle = TableInfo.read(db, "style");
        if (!_infoStyle.equals(_existingStyle)) {
          return new RoomOpenHelper.ValidationResult(false, "style(io.prinedex.mapbox.data.model.Style).\n"
                  + " Expected:\n" + _infoStyle + "\n"
                  + " Found:\n" + _existingStyle);
        }
        final HashMap<String, TableInfo.Column> _columnsAmenity = new HashMap<String, TableInfo.Column>(7);
        _columnsAmenity.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // category_id is the column AmenityWithAmenityCategory joins on; it is nullable, so an
        // amenity may have no category.
        _columnsAmenity.put("category_id", new TableInfo.Column("category_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenity.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAmenity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAmenity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAmenity = new TableInfo("amenity", _columnsAmenity, _foreignKeysAmenity, _indicesAmenity);
        final TableInfo _existingAmenity = TableInfo.read(db, "amenity");
        if (!_infoAmenity.equals(_existingAmenity)) {
          return new RoomOpenHelper.ValidationResult(false, "amenity(io.prinedex.mapbox.data.model.Amenity).\n"
                  + " Expected:\n" + _infoAmenity + "\n"
                  + " Found:\n" + _existingAmenity);
        }
        final HashMap<String, TableInfo.Column> _columnsAmenityCategory = new HashMap<String, TableInfo.Column>(5);
        // amenity_category uses the same TEXT id key, which is what category_id values are matched
        // against.
        _columnsAmenityCategory.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenityCategory.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenityCategory.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenityCategory.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAmenityCategory.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAmenityCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAmenityCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAmenityCategory = new TableInfo("amenity_category", _columnsAmenityCategory, _foreignKeysAmenityCategory, _indicesAmenityCategory);
        final TableInfo _existingAmenityCategory = TableInfo.read(db, "amenity_category");
        if (!_infoAmenityCategory.equals(_existingAmenityCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "amenity_category(io.prinedex.mapbox.data.model.AmenityCategory).\n"
                  + " Expected:\n" + _infoAmenityCategory + "\n"
                  + " Found:\n" + _existingAmenityCategory);
        }
        // Sized to translation's 64 columns: id plus 63 TEXT columns.
        final HashMap<String, TableInfo.Column> _columnsTranslation = new HashMap<String, TableInfo.Column>(64);
        _columnsTranslation.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // The NOT NULL flags are part of what is compared; route_ready is NOT NULL here, so a file
        // whose route_ready allows NULL fails.
        _columnsTranslation.put("route_ready", new TableInfo.Column("route_ready", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn", new TableInfo.Column("update_turn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_confirmation", new TableInfo.Column("update_turn_confirmation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_left_hard", new TableInfo.Column("update_turn_left_hard", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_left", new TableInfo.Column("update_turn_left", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_left_slight", new TableInfo.Column("update_turn_left_slight", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_straight", new TableInfo.Column("update_turn_straight", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_right_slight", new TableInfo.Column("update_turn_right_slight", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_right", new TableInfo.Column("update_turn_right", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_right_hard", new TableInfo.Column("update_turn_right_hard", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_turn_around", new TableInfo.Column("update_turn_around", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_waypoint", new TableInfo.Column("update_waypoint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_destination", new TableInfo.Column("update_destination", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_levelchange_elevator", new TableInfo.Column("update_levelchange_elevator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_levelchange_escalator", new TableInfo.Column("update_levelchange_escalator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("update_levelchange_stairs", new TableInfo.Column("update_levelchange_stairs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_left_hard", new TableInfo.Column("immediate_turn_left_hard", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_left", new TableInfo.Column("immediate_turn_left", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_left_slight", new TableInfo.Column("immediate_turn_left_slight", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_straight", new TableInfo.Column("immediate_turn_straight", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_right_slight", new TableInfo.Column("immediate_turn_right_slight", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_right", new TableInfo.Column("immediate_turn_right", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_right_hard", new TableInfo.Column("immediate_turn_right_hard", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_turn_around", new TableInfo.Column("immediate_turn_around", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_waypoint", new TableInfo.Column("immediate_waypoint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_elevator", new TableInfo.Column("immediate_levelchange_elevator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_escalator", new TableInfo.Column("immediate_levelchange_escalator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_stairs", new TableInfo.Column("immediate_levelchange_stairs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("direction_up", new TableInfo.Column("direction_up", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("direction_down", new TableInfo.Column("direction_down", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_side_left", new TableInfo.Column("immediate_levelchange_side_left", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_side_right", new TableInfo.Column("immediate_levelchange_side_right", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("immediate_levelchange_side_ahead", new TableInfo.Column("immediate_levelchange_side_ahead", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_destination", new TableInfo.Column("next_step_destination", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_landmarks", new TableInfo.Column("next_step_landmarks", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_landmarks_landmark_position_left", new TableInfo.Column("next_step_landmarks_landmark_position_left", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_landmarks_landmark_position_right", new TableInfo.Column("next_step_landmarks_landmark_position_right", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_levelchanger_elevator", new TableInfo.Column("next_step_levelchanger_elevator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_levelchanger_escalator", new TableInfo.Column("next_step_levelchanger_escalator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("next_step_levelchanger_stairs", new TableInfo.Column("next_step_levelchanger_stairs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("exit_levelchanger_elevator", new TableInfo.Column("exit_levelchanger_elevator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("exit_levelchanger_escalator", new TableInfo.Column("exit_levelchanger_escalator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("exit_levelchanger_stairs", new TableInfo.Column("exit_levelchanger_stairs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("passing_landmark", new TableInfo.Column("passing_landmark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("destination_arriving", new TableInfo.Column("destination_arriving", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("destination_arrived", new TableInfo.Column("destination_arrived", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_calculating", new TableInfo.Column("state_calculating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_recalculating", new TableInfo.Column("state_recalculating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_route_not_found", new TableInfo.Column("state_route_not_found", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // state_route_osrm_error is NOT NULL, unlike the states around it; a file that allows NULL
        // here is rejected.
        _columnsTranslation.put("state_route_osrm_error", new TableInfo.Column("state_route_osrm_error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("state_canceled", new TableInfo.Column("state_canceled", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("hazard", new TableInfo.Column("hazard", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("hazard_side_left", new TableInfo.Column("hazard_side_left", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("hazard_side_right", new TableInfo.Column("hazard_side_right", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("hazard_side_ahead", new TableInfo.Column("hazard_side_ahead", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("decision", new TableInfo.Column("decision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("segment_enter", new TableInfo.Column("segment_enter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("segment_leave", new TableInfo.Column("segment_leave", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("heading_correction", new TableInfo.Column("heading_correction", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("heading_start", new TableInfo.Column("heading_start", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("heading_wrong_way", new TableInfo.Column("heading_wrong_way", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("levels", new TableInfo.Column("levels", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTranslation.put("units", new TableInfo.Column("units", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTranslation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTranslation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTranslation = new TableInfo("translation", _columnsTranslation, _foreignKeysTranslation, _indicesTranslation);
        final TableInfo _existingTranslation = TableInfo.read(db, "translation");
        if (!_infoTranslation.equals(_existingTranslation)) {
          // The message names GuidanceTranslation, the entity behind the translation table.
          return new RoomOpenHelper.ValidationResult(false, "translation(io.prinedex.mapbox.data.model.GuidanceTranslation).\n"
                  + " Expected:\n" + _infoTranslation + "\n"
                  + " Found:\n" + _existingTranslation);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchLog = new HashMap<String, TableInfo.Column>(5);
        // query_type, inputs and created_at are all NOT NULL, so every search log row carries
        // them.
        _columnsSearchLog.put("query_type", new TableInfo.Column("query_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchLog.put("inputs", new TableInfo.Column("inputs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchLog.put("result_found", new TableInfo.Column("result_found", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Columns are compared by name, so their order in the file does not matter; id comes
        // fourth in the table yet is still key position 1.
        _columnsSearchLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchLog.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchLog = new TableInfo("search_log", _columnsSearchLog, _foreignKeysSearchLog, _indicesSearchLog);
        final TableInfo _existingSearchLog = TableInfo.read(db, "search_log");
        if (!_infoSearchLog.equals(_existingSearchLog)) {
          return new RoomOpenHelper.ValidationResult(false, "search_log(io.prinedex.mapbox.data.database.SearchLog).\n"
                  + " Expected:\n" + _infoSearchLog + "\n"
                  + " Found:\n" + _existingSearchLog);
        }
        // Sized to the 20 wayfinding_log columns; only the start segment and destination feature
        // id and name columns may be NULL.
        final HashMap<String, TableInfo.Column> _columnsWayfindingLog = new HashMap<String, TableInfo.Column>(20);
        _columnsWayfindingLog.put("start_lnglat", new TableInfo.Column("start_lnglat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("start_level", new TableInfo.Column("start_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("start_segment_id", new TableInfo.Column("start_segment_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("start_segment_name", new TableInfo.Column("start_segment_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("destination_feature_id", new TableInfo.Column("destination_feature_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("destination_feature_name", new TableInfo.Column("destination_feature_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("destination_lnglat", new TableInfo.Column("destination_lnglat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("destination_level", new TableInfo.Column("destination_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_found", new TableInfo.Column("path_found", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Each path_option column is INTEGER NOT NULL; a file where one of them is nullable or of
        // another type fails the check.
        _columnsWayfindingLog.put("path_option_avoid_barrier", new TableInfo.Column("path_option_avoid_barrier", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_elevators", new TableInfo.Column("path_option_avoid_elevators", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_escalators", new TableInfo.Column("path_option_avoid_escalators", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_narrow_paths", new TableInfo.Column("path_option_avoid_narrow_paths", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_ramps", new TableInfo.Column("path_option_avoid_ramps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_staircases", new TableInfo.Column("path_option_avoid_staircases", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("path_option_avoid_ticket_gates", new TableInfo.Column("path_option_avoid_ticket_gates", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("rerouted", new TableInfo.Column("rerouted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // route is TEXT NOT NULL, so a log row without a route cannot be stored.
        _columnsWayfindingLog.put("route", new TableInfo.Column("route", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWayfindingLog.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWayfindingLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWayfindingLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWayfindingLog = new TableInfo("wayfinding_log", _columnsWayfindingLog, _foreignKeysWayfindingLog, _indicesWayfindingLog);
        final TableInfo _existingWayfindingLog = TableInfo.read(db, "wayfinding_log");
        if (!_infoWayfindingLog.equals(_existingWayfindingLog)) {
          return new RoomOpenHelper.ValidationResult(false, "wayfinding_log(io.prinedex.mapbox.data.database.WayfindingLog).\n"
                  + " Expected:\n" + _infoWayfindingLog + "\n"
                  + " Found:\n" + _existingWayfindingLog);
        }
        // campus is the last table checked; polygon is TEXT because CampusDao_Impl stores the
        // geometry as converter text.
        final HashMap<String, TableInfo.Column> _columnsCampus = new HashMap<String, TableInfo.Column>(6);
        _columnsCampus.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("polygon", new TableInfo.Column("polygon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCampus.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCampus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCampus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCampus = new TableInfo("campus", _columnsCampus, _foreignKeysCampus, _indicesCampus);
        final TableInfo _existingCampus = TableInfo.read(db, "campus");
        if (!_infoCampus.equals(_existingCampus)) {
          return new RoomOpenHelper.ValidationResult(false, "campus(io.prinedex.mapbox.data.model.Campus).\n"
                  + " Expected:\n" + _infoCampus + "\n"
                  + " Found:\n" + _existingCampus);
        }
        // All nine tables matched, so Room may go on opening the file.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "727191f71d5a850d198ae0db1cf8a904", "727191f71d5a850d198ae0db1cf8a904");
    // config.name decides which file is opened, and the callback attaches the delegate so every
    // open of that file goes through it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The helper comes from the factory held in the configuration, so the SQLite implementation
    // can be swapped at builder level without touching this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No table here has a shadow table or a view, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists every table whose writes are tracked; the names passed to createLiveData in the DAOs,
    // such as floor and campus, must appear here.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "feature","floor","style","amenity","amenity_category","translation","search_log","wayfinding_log","campus");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since clearing and
    // vacuuming may take long.
    super.assertNotMainThread();
    // getWritableDatabase opens the file if needed, which runs the create, migrate and validate
    // steps before any delete.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All nine deletes share one transaction, so either every table is emptied or, on failure,
      // none is.
      super.beginTransaction();
      // Rows go but tables stay; the AUTOINCREMENT counters of search_log and wayfinding_log are
      // kept, so if the last log id was 7 the next one after clearing is 8.
      _db.execSQL("DELETE FROM `feature`");
      _db.execSQL("DELETE FROM `floor`");
      _db.execSQL("DELETE FROM `style`");
      _db.execSQL("DELETE FROM `amenity`");
      _db.execSQL("DELETE FROM `amenity_category`");
      _db.execSQL("DELETE FROM `translation`");
      _db.execSQL("DELETE FROM `search_log`");
      _db.execSQL("DELETE FROM `wayfinding_log`");
      _db.execSQL("DELETE FROM `campus`");
      // Marks the deletes for commit; without it endTransaction would roll them back.
      super.setTransactionSuccessful();
    } finally {
      // These steps sit in finally, so the checkpoint and the VACUUM attempt also run when a
      // delete throws.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file; the returned cursor is
      // closed at once since no rows are needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open on this connection, as when a caller wrapped clearAllTables in its own.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Every DAO maps to an empty list, meaning none needs a converter supplied to the builder; the
    // DAOs create their own Converter instances.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FeatureDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(FloorDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(StyleDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AmenityDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AmenityCategoryDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(TranslationDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(SearchLogDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(WayfindingLogDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(CampusDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migrations are declared, so no spec classes need registering with the
    // builder.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Also empty; an upgrade to this version has to come from migrations added on the builder or
    // from destructive fallback.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public FeatureDao featureDao() {
    // Double-checked creation: the unlocked read returns an existing DAO cheaply, and the second
    // check under the lock keeps two racing threads from each building one, so every caller gets
    // the same instance.
    if (_featureDao != null) {
      return _featureDao;
    } else {
      synchronized(this) {
        if(_featureDao == null) {
          // Built with this database, so the DAO shares its connection, transactions and
          // invalidation tracker.
          _featureDao = new FeatureDao_Impl(this);
        }
        return _featureDao;
      }
    }
  }

  @Override
  public FloorDao floorDao() {
    // Same once-only creation; the floor DAO's LiveData depends on floor being listed in the
    // tracker.
    if (_floorDao != null) {
      return _floorDao;
    } else {
      synchronized(this) {
        if(_floorDao == null) {
          _floorDao = new FloorDao_Impl(this);
        }
        return _floorDao;
      }
    }
  }

  @Override
  public StyleDao styleDao() {
    // Like every accessor here, this locks on the database itself, so first calls to different
    // accessors briefly wait on each other.
    if (_styleDao != null) {
      return _styleDao;
    } else {
      synchronized(this) {
        if(_styleDao == null) {
          // Once built, the same StyleDao_Impl is returned on every call.
          _styleDao = new StyleDao_Impl(this);
        }
        return _styleDao;
      }
    }
  }

  @Override
  public AmenityDao amenityDao() {
    if (_amenityDao != null) {
      return _amenityDao;
    } else {
      synchronized(this) {
        if(_amenityDao == null) {
          // Built on first request only; a database that never asks for amenities never builds
          // this DAO.
          _amenityDao = new AmenityDao_Impl(this);
        }
        return _amenityDao;
      }
    }
  }

  @Override
  public AmenityCategoryDao amenityCategoryDao() {
    if (_amenityCategoryDao != null) {
      return _amenityCategoryDao;
    } else {
      synchronized(this) {
        if(_amenityCategoryDao == null) {
          // Built once and shared; this DAO and amenityDao work on the two tables that the amenity
          // relation joins.
          _amenityCategoryDao = new AmenityCategoryDao_Impl(this);
        }
        return _amenityCategoryDao;
      }
    }
  }

  @Override
  public TranslationDao translationDao() {
    if (_translationDao != null) {
      return _translationDao;
    } else {
      synchronized(this) {
        if(_translationDao == null) {
          _translationDao = new TranslationDao_Impl(this);
        }
        return _translationDao;
      }
    }
  }

  @Override
  public SearchLogDao searchLogDao() {
    if (_searchLogDao != null) {
      return _searchLogDao;
    } else {
      synchronized(this) {
        if(_searchLogDao == null) {
          // Log DAOs follow the same single-instance rule, so log writes from any caller go
          // through one object.
          _searchLogDao = new SearchLogDao_Impl(this);
        }
        return _searchLogDao;
      }
    }
  }

  @Override
  public WayfindingLogDao wayfindingLogDao() {
    if (_wayfindingLogDao != null) {
      return _wayfindingLogDao;
    } else {
      synchronized(this) {
        if(_wayfindingLogDao == null) {
          _wayfindingLogDao = new WayfindingLogDao_Impl(this);
        }
        return _wayfindingLogDao;
      }
    }
  }

  @Override
  public CampusDao campusDao() {
    if (_campusDao != null) {
      return _campusDao;
    } else {
      synchronized(this) {
        if(_campusDao == null) {
          // Returns the single CampusDao_Impl, whose getAllLiveData depends on the campus entry in
          // the tracker list.
          _campusDao = new CampusDao_Impl(this);
        }
        return _campusDao;
      }
    }
  }
}
