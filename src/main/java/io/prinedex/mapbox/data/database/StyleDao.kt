/*
 * Declares Room access to the single-row style table: an observable read of the first row, a full
 * delete, and an insert that replaces on conflict.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.prinedex.mapbox.data.model.Style

@Dao
internal interface StyleDao {
    @Query("SELECT * FROM style LIMIT 1")
    fun getStyleAsLiveData(): LiveData<Style?>

    @Query("DELETE FROM style")
    fun delete()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateStyle(style: Style)
}
