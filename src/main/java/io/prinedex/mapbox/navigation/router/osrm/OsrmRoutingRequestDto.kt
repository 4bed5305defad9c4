package io.prinedex.mapbox.navigation.router.osrm

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Feature

/**
 * One from/to pair of a batched bridge request, both point features.
 */
data class OsrmRoutingRequestDto(
        @SerializedName("from")
        val from: Feature,
        @SerializedName("to")
        val to: Feature
)
