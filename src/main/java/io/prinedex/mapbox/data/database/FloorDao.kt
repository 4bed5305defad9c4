/*
 * Declares floor table access: an observed read of all rows, a delete of all rows, and a batch
 * insert in which a repeated id replaces the stored floor.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.prinedex.mapbox.data.model.Floor

@Dao
internal interface FloorDao {
    @Query("SELECT * FROM floor")
    fun getAllLiveData(): LiveData<List<Floor>>

    @Query("DELETE FROM floor")
    fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(objList: List<Floor>)
}
