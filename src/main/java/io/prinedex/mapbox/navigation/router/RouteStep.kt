/*
 * Turns one route split's OSRM route into navigation steps: the steps of all legs are flattened,
 * each becomes a node at its first coordinate, and the geometry before it becomes its path.
 * Passing the previous split's end as lastPoint drops a duplicated start step unless a gap needs
 * bridging.
 */
package io.prinedex.mapbox.navigation.router

import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement

import io.prinedex.mapbox.navigation.router.osrm.OsrmRoute

data class RouteStep(
        val node: Feature,
        val pathToNode: Feature?,
        val campusId: String?,
        val level: Int,
        val connector: Feature?,
        val waypoint: Feature?
) {

    companion object {

        /**
         * Requires osrmPath to be set with at least one step, since first() throws on an empty
         * list.
         */
        internal fun convertOsrmSplitToSteps(routeSplit: RouteSplit, isFirstPath: Boolean, lastPoint: Feature?): List<RouteStep> {
            val path = routeSplit.osrmPath!!

            val legs = path.legs
            val osrmSteps = legs.map { it.steps }.flatten()

            // A gap between the previous point and the route start keeps the first step, bridged by a line
            val skip = if (lastPoint != null) {
                val lastCoordinate = lastPoint.geometry() as Point
                val firstCoordinate = osrmSteps.first().geometry.coordinates().first()

                // Distance is in meters; e.g. 0.5 m exceeds the 0.2 m tolerance so the first step
                // is kept, while 0.1 m counts as the same point.
                val dist = TurfMeasurement.distance(lastCoordinate, firstCoordinate, TurfConstants.UNIT_METERS)
                dist > 0.2
            } else {
                false
            }

            val lastOsrmStep = osrmSteps.lastIndex
            return osrmSteps.mapIndexedNotNull { index, osrmStep ->
                if (index == 0 && !isFirstPath && !skip) return@mapIndexedNotNull null

                val coordinate = osrmStep.geometry.coordinates().first()
                val node = Feature.fromGeometry(coordinate)
                val pathToNode = when {
                    // With isFirstPath, the first node has no incoming path.
                    index == 0 && isFirstPath -> null
                    index == 0 && skip -> {
                        val lastCoordinate = lastPoint!!.geometry() as Point
                        val firstCoordinate = osrmSteps.first().geometry.coordinates().first()
                        Feature.fromGeometry(
                                LineString.fromLngLats(mutableListOf(
                                        lastCoordinate,
                                        firstCoordinate
                                ))
                        )
                    }
                    else -> {
                        // Step i is reached along step i-1's geometry.
                        Feature.fromGeometry(
                                osrmSteps[index - 1].geometry)
                    }
                }
                // Only the final step carries the split's connector or waypoint.
                val connector = if (index == lastOsrmStep) routeSplit.toConnector else null
                val waypoint = if (index == lastOsrmStep) routeSplit.toWaypoint else null


                // campusId and level are always null and 0 here.
                RouteStep(node, pathToNode, null, 0,
                        connector, waypoint)
            }
        }
    }

}
