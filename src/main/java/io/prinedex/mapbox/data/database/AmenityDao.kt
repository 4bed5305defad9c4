/*
 * Declares the Room queries on the amenity table. Deletes and a replacing batch insert work as in
 * the category DAO, and a transactional LiveData read pairs every amenity with its category as
 * AmenityWithAmenityCategory.
 */
package io.prinedex.mapbox.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import io.prinedex.mapbox.data.model.Amenity

@Dao
internal interface AmenityDao {
    @Transaction
    @Query("SELECT * FROM amenity")
    fun getAllWithCategoryLiveData(): LiveData<List<AmenityWithAmenityCategory>>

    @Query("DELETE FROM amenity")
    fun deleteAll()

    @Query("DELETE FROM amenity WHERE id IN (:idList)")
    fun deleteAll(idList: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(objList: List<Amenity>)
}
