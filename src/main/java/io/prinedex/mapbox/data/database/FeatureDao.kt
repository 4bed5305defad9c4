/*
 * Room access to the features table: wholesale or by-id deletion, bulk upsert, and reads of
 * top-level features (null parent_id) either as plain rows or joined with their amenity, the last
 * also as LiveData that Room re-queries when the table changes.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import io.prinedex.mapbox.data.model.Feature

@Dao
internal interface FeatureDao {
    @Query("DELETE FROM features")
    fun deleteAll()

    /**
     * REPLACE deletes any row whose primary key matches an incoming feature and inserts the new
     * one, so repeated syncs update rather than fail.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(objList: List<Feature>)

    @Transaction
    @Query("DELETE FROM features where id in (:idList)")
    fun deleteAll(idList: List<String>)

    @Transaction
    @Query("SELECT * FROM features WHERE parent_id is NULL")
    fun getAll(): List<Feature>

    @Transaction
    @Query("SELECT * FROM features WHERE parent_id is NULL")
    fun getAllWithAmenity(): List<ProximiioFeatureWithAmenity>

    @Transaction
    @Query("SELECT * FROM features WHERE parent_id is NULL")
    fun getAllWithAmenityLiveData(): LiveData<List<ProximiioFeatureWithAmenity>>
}
