/*
 * Declares Room access to the translation table: a bulk insert that replaces conflicting rows,
 * one-shot and observable reads of every row, a delete that clears the table, and a delete by id
 * list.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.prinedex.mapbox.data.model.GuidanceTranslation

@Dao
internal interface TranslationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(translation: List<GuidanceTranslation>)

    @Query("DELETE FROM translation")
    fun deleteAll()

    @Query("SELECT * FROM translation")
    fun getAll(): List<GuidanceTranslation>

    @Query("SELECT * FROM translation")
    fun getAllLiveData(): LiveData<List<GuidanceTranslation>>

    @Query("DELETE FROM translation where id in (:ids)")
    fun deleteAll(ids: List<String>)
}
