/*
 * Room result pairing a top-level feature with the amenity whose feature_id equals the feature's
 * id; getTransformedFeature writes that amenity, or null, onto the embedded feature and returns
 * it.
 */
package io.prinedex.mapbox.data.database

import androidx.room.Embedded
import androidx.room.Relation

import io.prinedex.mapbox.data.model.*
import io.prinedex.mapbox.data.model.Feature

internal data class ProximiioFeatureWithAmenity(
    @Embedded val feature: Feature,
    @Relation(
        entity = Amenity::class,
        parentColumn = "id",
        entityColumn = "feature_id"
    )
    val amenity: AmenityWithAmenityCategory?
) {
    fun getTransformedFeature(): Feature {
        feature.amenity = amenity?.getTransformedAmenity()
        return feature
    }
}
