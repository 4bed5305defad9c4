/*
 * Declares the Room queries on the amenity_category table: a LiveData of all rows, deletion of
 * every row or of the given ids, and a batch insert that replaces conflicting rows.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.prinedex.mapbox.data.model.AmenityCategory

@Dao
internal interface AmenityCategoryDao {
    @Query("SELECT * FROM amenity_category")
    fun getAllLiveData(): LiveData<List<AmenityCategory>>

    @Query("DELETE FROM amenity_category")
    fun deleteAll()

    @Query("DELETE FROM amenity_category WHERE id IN (:idList)")
    fun deleteAll(idList: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(objList: List<AmenityCategory>)
}
