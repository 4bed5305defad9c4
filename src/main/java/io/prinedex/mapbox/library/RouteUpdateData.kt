package io.prinedex.mapbox.library

import com.mapbox.geojson.Point

/**
 * The state of a followed route at one location update. The step is the way to node nodeIndex:
 * its bearing, the direction to take at that node and the distance left to it; the next step is
 * the one after. Distances are in meters, bearings in degrees.
 */
data class RouteUpdateData(
    val nodeIndex: Int,
    val stepBearing: Double,
    val stepDirection: RouteStepDirection,
    val stepDistance: Double,
    val stepDistanceFromLastNode: Double,
    val nextStepBearing: Double?,
    val nextStepDistance: Double?,
    val nextStepDirection: RouteStepDirection?,
    val remainingDistance: Double,
    val position: Point
)
