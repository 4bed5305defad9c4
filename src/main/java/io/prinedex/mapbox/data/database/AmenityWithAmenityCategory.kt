/*
 * Lets Room load an amenity row together with the amenity_category row whose id equals the
 * amenity's category_id, and hands back the amenity on its own.
 */
package io.prinedex.mapbox.data.database

import androidx.room.Embedded
import androidx.room.Relation

import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.AmenityCategory

/**
 * An amenity with its category; the category is null when the amenity names none or a missing one.
 */
internal data class AmenityWithAmenityCategory(
    @Embedded val amenity: Amenity,
    @Relation(
        parentColumn = "category_id",
        entityColumn = "id"
    )
    val category: AmenityCategory?
) {
    /**
     * Returns the embedded amenity instance itself; the loaded category plays no part in the
     * result.
     */
    fun getTransformedAmenity(): Amenity {
        return amenity
    }
}
