package io.prinedex.mapbox.navigation.router.osrm

import com.google.gson.annotations.SerializedName

/**
 * The OSRM answer for one from/to pair.
 */
data class RoutesResponse(
        @SerializedName("routes")
        val routes: List<OsrmRoute>
)
