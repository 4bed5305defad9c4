/*
 * Room access to the wayfinding_log table: rows are inserted one at a time, read all together, and
 * deleted by a list of ids.
 */
package io.prinedex.mapbox.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
internal interface WayfindingLogDao {
    @Insert
    fun insert(wayfindingLog: WayfindingLog)

    @Query("SELECT * FROM wayfinding_log")
    fun getAll(): List<WayfindingLog>

    @Query("DELETE FROM wayfinding_log where id in (:idList)")
    fun deleteByIdList(idList: List<Int>)
}
