/*
 * Gson fills these classes from the JSON keys named in @SerializedName. A route holds legs, each
 * leg holds its steps, and each step holds the line of its own stretch.
 */
package io.prinedex.mapbox.navigation.router.osrm

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.LineString

/**
 * One route of an OSRM answer (geometries=geojson, steps=true): its whole line, its legs with their
 * steps, and its weight (for walking, about its length in meters).
 */
data class OsrmRoute(
        @SerializedName("geometry")
        val geometry: LineString,
        @SerializedName("legs")
        val legs: List<Leg>,
        @SerializedName("weight")
        val weight: Double
) {
    data class Leg(
            @SerializedName("steps")
            val steps: List<Step>
    )

    data class Step(
            @SerializedName("geometry")
            val geometry: LineString
    )
}
