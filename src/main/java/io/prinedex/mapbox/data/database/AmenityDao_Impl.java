/*
 * Implements the amenity queries on a RoomDatabase. Writes work the same way as in the category
 * DAO, and the read adds the categories. The LiveData read runs in one transaction. It collects
 * the distinct category ids from the amenity rows and fetches those categories in as few IN
 * queries as the bind limit allows. It then builds each AmenityWithAmenityCategory. An
 * id-to-category ArrayMap is the state shared between the scan and the fetch: keys start with null
 * values, and the fetch fills in the ids it finds.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Room data access for the amenity table. The LiveData read attaches each amenity's category
 * through one batched IN lookup.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AmenityDao_Impl implements AmenityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Amenity> __insertionAdapterOfAmenity;

  // Converts the title and description maps to and from text, for both writes and reads.
  private final ProximiioDatabase.Converter __converter = new ProximiioDatabase.Converter();

  // Compiled once and shared across deleteAll calls through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AmenityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAmenity = new EntityInsertionAdapter<Amenity>(__db) {
      @Override
      public String createQuery() {
        // An amenity with an id already stored replaces the stored row.
        return "INSERT OR REPLACE INTO `amenity` (`id`,`category_id`,`title`,`description`,`icon`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Amenity value) {
        // Null fields bind as SQL NULL. A null category_id gives an amenity that reads back with
        // no category.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getCategoryId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCategoryId());
        }
        final String _tmp;
        _tmp = __converter.fromStringMap(value.getTitleI18n());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __converter.fromStringMap(value.getDescriptionI18n());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getIcon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIcon());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreatedAt());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUpdatedAt());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM amenity";
        return _query;
      }
    };
  }

  @Override
  public void insertOrUpdateAll(final List<Amenity> objList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list commits or rolls back together. A throwing insert skips
      // setTransactionSuccessful, so endTransaction discards the rows already written in this
      // call.
      __insertionAdapterOfAmenity.insert(objList);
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
      // Returned to the shared pool in finally, even when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAll(final List<String> idList) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM amenity WHERE id IN (");
    final int _inputSize = idList.size();
    // Adds one ? per id, so two ids give IN (?,?), bound in list order from index 1.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : idList) {
      if (_item == null) {
        // A NULL in the IN list matches no row.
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
  public LiveData<List<AmenityWithAmenityCategory>> getAllWithCategoryLiveData() {
    final String _sql = "SELECT * FROM amenity";
    // Acquired once for this LiveData and released in finalize when the Callable is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The result embeds categories, so it re-runs when either table changes, inside one
    // transaction so the amenity and category reads see the same state.
    return __db.getInvalidationTracker().createLiveData(new String[]{"amenity_category","amenity"}, true, new Callable<List<AmenityWithAmenityCategory>>() {
      @Override
      public List<AmenityWithAmenityCategory> call() throws Exception {
        // If anything below throws, setTransactionSuccessful is skipped and the outer finally
        // still ends the transaction.
        __db.beginTransaction();
        try {
          // Read twice: once to collect category ids, then to build the results.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // Every column must exist in the result, or getColumnIndexOrThrow throws
            // IllegalArgumentException.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
            final int _cursorIndexOfTitleI18n = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfDescriptionI18n = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            // The keys are the distinct category ids, each mapped to null until the fetch fills
            // it. Ten amenities spread over two categories give two keys.
            final ArrayMap<String, AmenityCategory> _collectionCategory = new ArrayMap<String, AmenityCategory>();
            while (_cursor.moveToNext()) {
              // NULL category ids are left out, so they never reach the IN query.
              if (!_cursor.isNull(_cursorIndexOfCategoryId)) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_cursorIndexOfCategoryId);
                _collectionCategory.put(_tmpKey, null);
              }
            }
            // Moves back before the first row so the second loop's moveToNext starts at row one
            // again. Without this the second loop would find no rows.
            _cursor.moveToPosition(-1);
            // Afterwards each key maps to its stored category, or still to null when no
            // amenity_category row has that id.
            __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(_collectionCategory);
            // Sized by the row count. An empty amenity table gives an empty list, and the fetch
            // above returned without any category query.
            final List<AmenityWithAmenityCategory> _result = new ArrayList<AmenityWithAmenityCategory>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final AmenityWithAmenityCategory _item;
              final Amenity _tmpAmenity;
              _tmpAmenity = new Amenity();
              final String _tmpId;
              _tmpId = _cursor.getString(_cursorIndexOfId);
              _tmpAmenity.setId(_tmpId);
              final String _tmpCategoryId;
              _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
              _tmpAmenity.setCategoryId(_tmpCategoryId);
              final Map<String, String> _tmpTitleI18n;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfTitleI18n);
              // The converter turns the stored title text back into the title map.
              _tmpTitleI18n = __converter.toStringMap(_tmp);
              _tmpAmenity.setTitleI18n(_tmpTitleI18n);
              final Map<String, String> _tmpDescriptionI18n;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfDescriptionI18n);
              _tmpDescriptionI18n = __converter.toStringMap(_tmp_1);
              _tmpAmenity.setDescriptionI18n(_tmpDescriptionI18n);
              final String _tmpIcon;
              _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
              _tmpAmenity.setIcon(_tmpIcon);
              final String _tmpCreatedAt;
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
              _tmpAmenity.setCreatedAt(_tmpCreatedAt);
              final String _tmpUpdatedAt;
              _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
              _tmpAmenity.setUpdatedAt(_tmpUpdatedAt);
              final AmenityCategory _tmpCategory;
              final String _tmpKey_1;
              // A NULL category_id, or one with no stored category, gives a null category.
              if (!_cursor.isNull(_cursorIndexOfCategoryId)) {
                _tmpKey_1 = _cursor.getString(_cursorIndexOfCategoryId);
                // Amenities sharing a category id receive the same AmenityCategory object from the
                // map, not separate copies.
                _tmpCategory = _collectionCategory.get(_tmpKey_1);
              }  else  {
                _tmpCategory = null;
              }
              _item = new AmenityWithAmenityCategory(_tmpAmenity,_tmpCategory);
              _result.add(_item);
            }
            // Committed only after every row has been built.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Fills the values of _map with categories read by id, leaving null where no row matches. An
  // empty key set returns without querying.
  private void __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(
      final ArrayMap<String, AmenityCategory> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Split large key sets into chunks to stay under SQLite's bind parameter limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Copies the keys into chunks no larger than the bind limit and recurses on each chunk,
      // which takes the single-query branch below. It then copies the found values back. With a
      // cap of 999, 2000 keys run as 999, 999 and then 2.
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
          // putAll writes every key of the chunk back into _map, found categories and remaining
          // nulls alike.
          _map.putAll((Map<String, AmenityCategory>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, AmenityCategory>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Handles the last partial chunk. When the key count is an exact multiple of the cap,
      // nothing is left over here.
      if(_tmpIndex > 0) {
        __fetchRelationshipamenityCategoryAsioPrinedexMapboxDataModelAmenityCategory(_tmpInnerMap);
        _map.putAll((Map<String, AmenityCategory>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`title`,`description`,`createdAt`,`updatedAt` FROM `amenity_category` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of placeholders, one per key.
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
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      // Without an id column no row can be matched to a key, so every value stays null.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfTitleI18n = CursorUtil.getColumnIndex(_cursor, "title");
      final int _cursorIndexOfDescriptionI18n = CursorUtil.getColumnIndex(_cursor, "description");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndex(_cursor, "updatedAt");
      while(_cursor.moveToNext()) {
        final String _tmpKey;
        // A row with a NULL id cannot match a key and is skipped.
        if (_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // The check keeps the map limited to the requested keys.
        if (_map.containsKey(_tmpKey)) {
          final AmenityCategory _item_1;
          {
            _item_1 = new AmenityCategory();
            final String _tmpId;
            // A column missing from the result (index -1) leaves that field at the AmenityCategory
            // default.
            if (_cursorIndexOfId != -1) {
              _tmpId = _cursor.getString(_cursorIndexOfId);
              _item_1.setId(_tmpId);
            }
            final Map<String, String> _tmpTitleI18n;
            if (_cursorIndexOfTitleI18n != -1) {
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfTitleI18n);
              _tmpTitleI18n = __converter.toStringMap(_tmp);
              _item_1.setTitleI18n(_tmpTitleI18n);
            }
            final Map<String, String> _tmpDescriptionI18n;
            if (_cursorIndexOfDescriptionI18n != -1) {
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfDescriptionI18n);
              _tmpDescriptionI18n = __converter.toStringMap(_tmp_1);
              _item_1.setDescriptionI18n(_tmpDescriptionI18n);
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
          // Replaces the null value for this key. If two rows share an id, the later row wins.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      // Closed even if reading a row throws.
      _cursor.close();
    }
  }
}
