/*
 * Stores map features in one SQLite table through Room and reads them back, either as plain
 * Feature rows or paired with their amenity and that amenity's category. Writes go through a
 * reusable insert adapter using INSERT OR REPLACE, and deletes run either a shared statement that
 * empties the table or an IN query built per call. Relation reads scan the feature cursor to
 * collect distinct amenity ids, batch-fetch those amenities by id (which in turn collects and
 * batch-fetches their category ids), then rewind and assemble results from the filled maps. The
 * shared converter turns geometry, JSON and string-map values to and from text columns.
 */
package io.prinedex.mapbox.data.database;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.prinedex.mapbox.data.model.Amenity;
import io.prinedex.mapbox.data.model.AmenityCategory;
import io.prinedex.mapbox.data.model.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public final class FeatureDao_Impl implements FeatureDao {
  /**
   * Database that every statement, query and transaction in this class runs against; supplied once
   * through the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Reusable insert statement for features; its bind step must keep the same column order as the
   * placeholders in its query.
   */
  private final EntityInsertionAdapter<Feature> __insertionAdapterOfFeature;

  /**
   * One converter instance serves both writes and reads, so the text written by fromGeometry is
   * what toGeometry must later parse back.
   */
  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  /**
   * Shared statement that empties the feature table; it is acquired and released around each
   * deleteAll() call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FeatureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeature = new EntityInsertionAdapter<Feature>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that conflicts with an existing row on a unique or primary key
        // replaces it, so saving a feature again updates it instead of failing.
        return "INSERT OR REPLACE INTO `feature` (`id`,`type`,`geometry`,`properties`,`amenity_id`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Feature value) {
        // Placeholders are numbered from 1 in the column order above; each nullable value binds
        // SQL NULL instead of passing null to bindString.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getFeatureType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFeatureType());
        }
        final String _tmp;
        // Geometry is stored as the converter's text form; a null result is stored as NULL.
        _tmp = __converter.fromGeometry(value.getFeatureGeometry());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        // Properties are stored as the converter's string form of the JSON object.
        _tmp_1 = __converter.jsonObjectToString(value.getFeatureProperties());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getAmenityId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAmenityId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM feature";
        return _query;
      }
    };
  }

  @Override
  public void insertOrUpdateAll(List<Feature> features) {
    // Room rejects this blocking call inside a suspending transaction. The whole list is inserted
    // in one transaction, so if any row throws, setTransactionSuccessful is skipped and
    // endTransaction rolls back every row of the batch.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeature.insert(features);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in the finally block
    // after endTransaction, so it goes back to the pool even when the delete throws.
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
  public List<Feature> getAll() {
    // Reads every row without a transaction; columns are located by name, so SELECT * column order
    // does not matter, but a missing column throws.
    final String _sql = "SELECT * FROM feature";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFeatureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFeatureGeometry = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry");
      final int _cursorIndexOfFeatureProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfAmenityId = CursorUtil.getColumnIndexOrThrow(_cursor, "amenity_id");
      // Capacity is the row count; an empty table yields an empty list rather than null.
      final List<Feature> _result = new ArrayList<Feature>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Feature _item;
        _item = new Feature();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpFeatureType;
        _tmpFeatureType = _cursor.getString(_cursorIndexOfFeatureType);
        _item.setFeatureType(_tmpFeatureType);
        final String _tmpFeatureGeometry;
        _tmpFeatureGeometry = _cursor.getString(_cursorIndexOfFeatureGeometry);
        // The stored geometry text is parsed back through the same converter that wrote it.
        _item.setFeatureGeometry(__converter.toGeometry(_tmpFeatureGeometry));
        final String _tmpFeatureProperties;
        _tmpFeatureProperties = _cursor.getString(_cursorIndexOfFeatureProperties);
        _item.setFeatureProperties(__converter.jsonObjectToString(_tmpFeatureProperties));
        final String _tmpAmenityId;
        _tmpAmenityId = _cursor.getString(_cursorIndexOfAmenityId);
        _item.setAmenityId(_tmpAmenityId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<ProximiioFeatureWithAmenity>> getAllWithAmenityLiveData() {
    final String _sql = "SELECT * FROM feature";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs the callable whenever any of the three named tables changes, because amenity
    // and category rows are part of each result, not only feature rows.
    return __db.getInvalidationTracker().createLiveData(new String[]{"amenity_category","amenity","feature"}, true, new Callable<List<ProximiioFeatureWithAmenity>>() {
      @Override
      public List<ProximiioFeatureWithAmenity> call() throws Exception {
        // One transaction spans the feature scan and both nested fetches, so features, amenities
        // and categories are read from one consistent state.
        __db.beginTransaction();
        try {
          // The cursor is walked twice below, once to gather keys and once to build results, so
          // the flag letting Room copy it is set to true.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfFeatureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFeatureGeometry = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry");
            final int _cursorIndexOfFeatureProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
            final int _cursorIndexOfAmenityId = CursorUtil.getColumnIndexOrThrow(_cursor, "amenity_id");
            // Keys are amenity ids and values start as null placeholders for the fetch to fill;
            // the map removes duplicates, so three features sharing amenity "a" produce one key
            // and one lookup.
            final ArrayMap<String, AmenityWithAmenityCategory> _collectionAmenity = new ArrayMap<String, AmenityWithAmenityCategory>();
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfAmenityId)) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_cursorIndexOfAmenityId);
                _collectionAmenity.put(_tmpKey, null);
              }
            }
            // Rewinds to before the first row so the next moveToNext lands on row 0 for the
            // building pass.
            _cursor.moveToPosition(-1);
            // Fills the map values in place; ids with no matching amenity row keep their null
            // value.
            __fetchRelationshipamenityAsioPrinedexMapboxDataDatabaseAmenityWithAmenityCategory(_collectionAmenity);
            final List<ProximiioFeatureWithAmenity> _result = new ArrayList<ProximiioFeatureWithAmenity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final ProximiioFeatureWithAmenity _item;
              final Feature _tmpFeature;
              // A Feature is built unless all five columns are NULL, in which case the pair holds
              // a null feature.
              if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfFeatureType) && _cursor.isNull(_cursorIndexOfFeatureGeometry) && _cursor.isNull(_cursorIndexOfFeatureProperties) && _cursor.isNull(_cursorIndexOfAmenityId))) {
                _tmpFeature = new Feature();
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                _tmpFeature.setId(_tmpId);
                final String _tmpFeatureType;
                _tmpFeatureType = _cursor.getString(_cursorIndexOfFeatureType);
                _tmpFeature.setFeatureType(_tmpFeatureType);
                final String _tmpFeatureGeometry;
                _tmpFeatureGeometry = _cursor.getString(_cursorIndexOfFeatureGeometry);
                _tmpFeature.setFeatureGeometry(__converter.toGeometry(_tmpFeatureGeometry));
                final String _tmpFeatureProperties;
                _tmpFeatureProperties = _cursor.getString(_cursorIndexOfFeatureProperties);
                _tmpFeature.setFeatureProperties(__converter.jsonObjectToString(_tmpFeatureProperties));
                final String _tmpAmenityId;
                _tmpAmenityId = _cursor.getString(_cursorIndexOfAmenityId);
                _tmpFeature.setAmenityId(_tmpAmenityId);
              }  else  {
                _tmpFeature = null;
              }
              final AmenityWithAmenityCategory _tmpAmenityWithAmenityCategory;
              final String _tmpKey_1;
              // A NULL amenity_id, or an id with no amenity row, gives a null amenity in the pair.
              if (!_cursor.isNull(_cursorIndexOfAmenityId)) {
                _tmpKey_1 = _cursor.getString(_cursorIndexOfAmenityId);
                _tmpAmenityWithAmenityCategory = _collectionAmenity.get(_tmpKey_1);
              }  else  {
                _tmpAmenityWithAmenityCategory = null;
              }
              _item = new ProximiioFeatureWithAmenity(_tmpFeature,_tmpAmenityWithAmenityCategory);
              _result.add(_item);
            }
            // Marking success lets endTransaction commit; nothing is written, but it ends the read
            // transaction normally.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The query object is reused on every re-run of this callable, so it is released only when
      // the callable itself is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<ProximiioFeatureWithAmenity> getAllWithAmenity() {
    final String _sql = "SELECT * FROM feature";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The transaction covers the feature query and both nested fetches so they see the same data.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfFeatureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfFeatureGeometry = CursorUtil.getColumnIndexOrThrow(_cursor, "geometry");
        final int _cursorIndexOfFeatureProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
        final int _cursorIndexOfAmenityId = CursorUtil.getColumnIndexOrThrow(_cursor, "amenity_id");
        final ArrayMap<String, AmenityWithAmenityCategory> _collectionAmenity = new ArrayMap<String, AmenityWithAmenityCategory>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfAmenityId)) {
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfAmenityId);
            _collectionAmenity.put(_tmpKey, null);
          }
        }
        // Rewinds so the building loop starts again at row 0 after the key-gathering pass.
        _cursor.moveToPosition(-1);
        __fetchRelationshipamenityAsioPrinedexMapboxDataDatabaseAmenityWithAmenityCategory(_collectionAmenity);
        final List<ProximiioFeatureWithAmenity> _result = new ArrayList<ProximiioFeatureWithAmenity>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final ProximiioFeatureWithAmenity _item;
          final Feature _tmpFeature;
          if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfFeatureType) && _cursor.isNull(_cursorIndexOfFeatureGeometry) && _cursor.isNull(_cursorIndexOfFeatureProperties) && _cursor.isNull(_cursorIndexOfAmenityId))) {
            _tmpFeature = new Feature();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _tmpFeature.setId(_tmpId);
            final String _tmpFeatureType;
            _tmpFeatureType = _cursor.getString(_cursorIndexOfFeatureType);
            _tmpFeature.setFeatureType(_tmpFeatureType);
            final String _tmpFeatureGeometry;
            _tmpFeatureGeometry = _cursor.getString(_cursorIndexOfFeatureGeometry);
            _tmpFeature.setFeatureGeometry(__converter.toGeometry(_tmpFeatureGeometry));
            final String _tmpFeatureProperties;
            _tmpFeatureProperties = _cursor.getString(_cursorIndexOfFeatureProperties);
            _tmpFeature.setFeatureProperties(__converter.jsonObjectToString(_tmpFeatureProperties));
            final String _tmpAmenityId;
            _tmpAmenityId = _cursor.getString(_cursorIndexOfAmenityId);
            _tmpFeature.setAmenityId(_tmpAmenityId);
          }  else  {
            _tmpFeature = null;
          }
          final AmenityWithAmenityCategory _tmpAmenityWithAmenityCategory;
          final String _tmpKey_1;
          if (!_cursor.isNull(_cursorIndexOfAmenityId)) {
            _tmpKey_1 = _cursor.getString(_cursorIndexOfAmenityId);
            _tmpAmenityWithAmenityCategory = _collectionAmenity.get(_tmpKey_1);
          }  else  {
            _tmpAmenityWithAmenityCategory = null;
          }
          _item = new ProximiioFeatureWithAmenity(_tmpFeature,_tmpAmenityWithAmenityCategory);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // Released inside the inner finally, before endTransaction, since this statement is used
        // for this one call only.
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(List<String> ids) {
    __db.assertNotSuspendingTransaction();
    // Builds one placeholder per id, for example three ids give "DELETE FROM feature where id in
    // (?,?,?)", so the statement is compiled for each call instead of shared.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM feature where id in (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Ids bind to placeholders 1..n in list order.
    int _argIndex = 1;
    for (String _item : ids) {
      // A null id binds NULL, and in SQLite id IN (NULL) is never true, so it deletes no row.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The delete runs in its own transaction and rolls back if it throws before
    // setTransactionSuccessful.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Fills each key of the map with the category row whose id equals it; keys without a row keep
   * their null value, and an empty map returns without querying.
   */
  private void __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(
      final ArrayMap<String, AmenityCategory> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Split large key sets into chunks to stay under SQLite's bind parameter limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Room's MAX_BIND_PARAMETER_CNT is 999; for example 2100 keys are split into chunks of 999,
      // 999 and 102, each fetched by a recursive call small enough to take the single-query path.
      ArrayMap<String, AmenityCategory> _tmpInnerMap = new ArrayMap<String, AmenityCategory>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(_tmpInnerMap);
          // Copies the chunk's filled values back into the caller's map under the same keys.
          _map.putAll((Map<String, AmenityCategory>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, AmenityCategory>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Fetches the final partial chunk, which is empty when the key count is an exact multiple of
      // the limit.
      if(_tmpIndex > 0) {
        __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(_tmpInnerMap);
        _map.putAll((Map<String, AmenityCategory>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`description`,`title`,`createdAt`,`updatedAt` FROM `amenity_category` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of placeholders appended just above.
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize + 0);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 for a missing column instead of throwing; without an id column
      // no row can be matched, so every value stays null.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfDescriptionI18n = CursorUtil.getColumnIndex(_cursor, "description");
      final int _cursorIndexOfTitleI18n = CursorUtil.getColumnIndex(_cursor, "title");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndex(_cursor, "updatedAt");
      // Each optional column is read only if the cursor has it, so a missing column leaves that
      // field at its default.
      while(_cursor.moveToNext()) {
        final String _tmpKey;
        // Rows whose id is NULL cannot be keyed and are skipped.
        if (_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // Only ids that were requested are filled, so the map never gains keys.
        if (_map.containsKey(_tmpKey)) {
          final AmenityCategory _item_1;
          {
            _item_1 = new AmenityCategory();
            final String _tmpId;
            if (_cursorIndexOfId != -1) {
              _tmpId = _cursor.getString(_cursorIndexOfId);
              _item_1.setId(_tmpId);
            }
            final Map<String, String> _tmpDescriptionI18n;
            if (_cursorIndexOfDescriptionI18n != -1) {
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfDescriptionI18n);
              // Description and title columns hold text that toStringMap turns back into maps.
              _tmpDescriptionI18n = __converter.toStringMap(_tmp);
              _item_1.setDescriptionI18n(_tmpDescriptionI18n);
            }
            final Map<String, String> _tmpTitleI18n;
            if (_cursorIndexOfTitleI18n != -1) {
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfTitleI18n);
              _tmpTitleI18n = __converter.toStringMap(_tmp_1);
              _item_1.setTitleI18n(_tmpTitleI18n);
            }
            final String _tmpCreatedAt;
            if (_cursorIndexOfCreatedAt != -1) {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
              _item_1.setCreatedAt(_tmpCreatedAt);
            }
            final String _tmpUpdatedAt;
            if (_cursorIndexOfUpdatedAt != -1) {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
              _item_1.setUpdatedAt(_tmpUpdatedAt);
            }
          }
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Fills each key of the map with the amenity whose id equals it, paired with that amenity's
   * category; chunking and the empty-map return work as in the category fetch.
   */
  private void __fetchRelationshipamenityAsioPrinedexMapboxDataDatabaseAmenityWithAmenityCategory(
      final ArrayMap<String, AmenityWithAmenityCategory> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Split large key sets into chunks to stay under SQLite's bind parameter limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, AmenityWithAmenityCategory> _tmpInnerMap = new ArrayMap<String, AmenityWithAmenityCategory>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipamenityAsioPrinedexMapboxDataDatabaseAmenityWithAmenityCategory(_tmpInnerMap);
          _map.putAll((Map<String, AmenityWithAmenityCategory>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, AmenityWithAmenityCategory>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipamenityAsioPrinedexMapboxDataDatabaseAmenityWithAmenityCategory(_tmpInnerMap);
        _map.putAll((Map<String, AmenityWithAmenityCategory>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`category_id`,`title`,`description`,`icon`,`createdAt`,`updatedAt` FROM `amenity` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _inputSize + 0);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The cursor is walked twice, once for category ids and once for building amenities, so the
    // copy flag is true.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndex(_cursor, "category_id");
      final int _cursorIndexOfTitleI18n = CursorUtil.getColumnIndex(_cursor, "title");
      final int _cursorIndexOfDescriptionI18n = CursorUtil.getColumnIndex(_cursor, "description");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndex(_cursor, "icon");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndex(_cursor, "updatedAt");
      // Distinct category ids of the fetched amenities are gathered first so all categories load
      // in one nested batch before any pair is built.
      final ArrayMap<String, AmenityCategory> _collectionCategory = new ArrayMap<String, AmenityCategory>();
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfCategoryId)) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_cursorIndexOfCategoryId);
          _collectionCategory.put(_tmpKey, null);
        }
      }
      // Rewinds before the building pass; the nested category fetch runs its own query and does
      // not move this cursor.
      _cursor.moveToPosition(-1);
      __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(_collectionCategory);
      while(_cursor.moveToNext()) {
        final String _tmpKey_1;
        if (_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        _tmpKey_1 = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey_1)) {
          final AmenityWithAmenityCategory _item_1;
          final Amenity _tmpAmenity;
          // An Amenity is built if any column that is present holds a non-NULL value; otherwise
          // the pair holds a null amenity.
          if ((_cursorIndexOfId != -1 && !_cursor.isNull(_cursorIndexOfId)) || (_cursorIndexOfCategoryId != -1 && !_cursor.isNull(_cursorIndexOfCategoryId)) || (_cursorIndexOfTitleI18n != -1 && !_cursor.isNull(_cursorIndexOfTitleI18n)) || (_cursorIndexOfDescriptionI18n != -1 && !_cursor.isNull(_cursorIndexOfDescriptionI18n)) || (_cursorIndexOfIcon != -1 && !_cursor.isNull(_cursorIndexOfIcon)) || (_cursorIndexOfCreatedAt != -1 && !_cursor.isNull(_cursorIndexOfCreatedAt)) || (_cursorIndexOfUpdatedAt != -1 && !_cursor.isNull(_cursorIndexOfUpdatedAt))) {
            _tmpAmenity = new Amenity();
            final String _tmpId;
            if (_cursorIndexOfId != -1) {
              _tmpId = _cursor.getString(_cursorIndexOfId);
              _tmpAmenity.setId(_tmpId);
            }
            final String _tmpCategoryId;
            if (_cursorIndexOfCategoryId != -1) {
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
              _tmpAmenity.setCategoryId(_tmpCategoryId);
            }
            final Map<String, String> _tmpTitleI18n;
            if (_cursorIndexOfTitleI18n != -1) {
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfTitleI18n);
              _tmpTitleI18n = __converter.toStringMap(_tmp);
              _tmpAmenity.setTitleI18n(_tmpTitleI18n);
            }
            final Map<String, String> _tmpDescriptionI18n;
            if (_cursorIndexOfDescriptionI18n != -1) {
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfDescriptionI18n);
              _tmpDescriptionI18n = __converter.toStringMap(_tmp_1);
              _tmpAmenity.setDescriptionI18n(_tmpDescriptionI18n);
            }
            final String _tmpIcon;
            if (_cursorIndexOfIcon != -1) {
              _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
              _tmpAmenity.setIcon(_tmpIcon);
            }
            final String _tmpCreatedAt;
            if (_cursorIndexOfCreatedAt != -1) {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
              _tmpAmenity.setCreatedAt(_tmpCreatedAt);
            }
            final String _tmpUpdatedAt;
            if (_cursorIndexOfUpdatedAt != -1) {
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
              _tmpAmenity.setUpdatedAt(_tmpUpdatedAt);
            }
          }  else  {
            _tmpAmenity = null;
          }
          final AmenityCategory _tmpCategory;
          final String _tmpKey_2;
          // A NULL category_id, or one with no category row, gives a null category.
          if (!_cursor.isNull(_cursorIndexOfCategoryId)) {
            _tmpKey_2 = _cursor.getString(_cursorIndexOfCategoryId);
            _tmpCategory = _collectionCategory.get(_tmpKey_2);
          }  else  {
            _tmpCategory = null;
          }
          _item_1 = new AmenityWithAmenityCategory(_tmpAmenity,_tmpCategory);
          // Replaces the placeholder null for this amenity id with the built pair.
          _map.put(_tmpKey_1, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
