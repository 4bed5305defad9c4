package io.prinedex.mapbox.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The table holds one row: every style is stored under the same id, so a new style replaces the
 * old one.
 */
@Entity(tableName = "style")
data class Style(
    @PrimaryKey @ColumnInfo(name = "id") var id: Int = 0,
    @ColumnInfo(name = "style") var style: String? = null
)
