package io.prinedex.mapbox.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

/**
 * The anchors are the four corners of the floor plan image, in the order RasterFloorPlanManager
 * reads them.
 */
@Entity(tableName = "floor")
data class Floor(
    @PrimaryKey @ColumnInfo(name = "id") @SerializedName("id") var id: String = "",
    @ColumnInfo(name = "level") @SerializedName("level") var level: Int = 0,
    @ColumnInfo(name = "floorplan_image_url") @SerializedName("floorplan_image_url") var floorplanImageUrl: String? = null,
    @ColumnInfo(name = "anchors") @SerializedName("anchors") var anchors: List<Anchor>? = null,
    @ColumnInfo(name = "updatedAt") @SerializedName("updatedAt") var updatedAt: String? = null
)
