/*
 * Declares Room's insert, read-all and delete-by-ids operations on the search_log table for
 * SearchLog rows.
 */
package io.prinedex.mapbox.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
internal interface SearchLogDao {
    @Insert
    fun insert(searchLog: SearchLog)

    @Query("SELECT * FROM search_log")
    fun getAll(): List<SearchLog>

    @Query("DELETE FROM search_log where id in (:idList)")
    fun deleteByIdList(idList: List<Int>)
}
