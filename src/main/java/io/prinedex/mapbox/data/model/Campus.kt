/*
 * Describes a campus as a Room row of the campus table and as a Gson-read JSON record whose
 * polygon can be handed to Mapbox as a feature.
 */
package io.prinedex.mapbox.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Geometry

/**
 * The polygon is a GeoJSON geometry; a campus without one contains no feature.
 */
@Entity(tableName = "campus")
data class Campus(
    @PrimaryKey @ColumnInfo(name = "id") @SerializedName("id") var id: String = "",
    @ColumnInfo(name = "address") @SerializedName("address") var address: String? = null,
    @ColumnInfo(name = "createdAt") @SerializedName("createdAt") var createdAt: String? = null,
    @ColumnInfo(name = "name") @SerializedName("name") var name: String? = null,
    @ColumnInfo(name = "polygon") @SerializedName("polygon") var polygon: Geometry? = null,
    @ColumnInfo(name = "updatedAt") @SerializedName("updatedAt") var updatedAt: String? = null
) {
    /**
     * Built anew from polygon on every read and wrapping only that geometry, so a change to
     * polygon shows at once. It is null exactly when polygon is null.
     */
    val polygonAsMapboxFeature: com.mapbox.geojson.Feature?
        get() = polygon?.let { com.mapbox.geojson.Feature.fromGeometry(it) }
}
