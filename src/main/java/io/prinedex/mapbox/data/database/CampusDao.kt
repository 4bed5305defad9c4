/*
 * Declares the campus table's operations: an observed read of all rows, a delete of all rows, and
 * a batch insert in which a row with an already stored id replaces it.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.prinedex.mapbox.data.model.Campus

@Dao
internal interface CampusDao {
    @Query("SELECT * FROM campus")
    fun getAllLiveData(): LiveData<List<Campus>>

    @Query("DELETE FROM campus")
    fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(objList: List<Campus>)
}
