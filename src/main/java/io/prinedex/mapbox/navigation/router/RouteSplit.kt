/*
 * Models a tree of route segments, each running from a start feature to one target with child
 * splits continuing onward; once path weights are set, process() folds them bottom-up into each
 * node's cheapest total.
 */
package io.prinedex.mapbox.navigation.router

import com.mapbox.geojson.Feature

import io.prinedex.mapbox.navigation.router.osrm.OsrmRoute

data class RouteSplit(
        val from: Feature,
        val toConnector: Feature? = null,
        val toDestination: Feature? = null,
        val toWaypoint: Feature? = null,
        val campusId: String?,
        val splits: List<RouteSplit>
) {

    /**
     * Prefers connector, then waypoint, then destination; throws when all three are null.
     */
    val to: Feature
        get() = toConnector ?: toWaypoint ?: toDestination
        ?: throw IllegalStateException("RouteSplit does not have a viable targe!")

    var sumWeight: Double? = null
    var wayfindingPath: List<Feature>? = null
    var pathWeight: Double? = null
    var osrmPath: OsrmRoute? = null
    var bestSplit: RouteSplit? = null

    fun process() {
        if (pathWeight == null) {
            sumWeight = null
            return
        }
        if (toDestination != null) {
            sumWeight = pathWeight
        } else {
            splits.forEach { it.process() }
            // E.g. pathWeight 5 with child sums 3 and null picks the 3 child, giving 8; if no
            // child has a weight, sumWeight is not assigned here.
            bestSplit = splits.filter { it.sumWeight != null }.minByOrNull { it.sumWeight!! }
            if (bestSplit != null) {
                sumWeight = pathWeight!! + bestSplit!!.sumWeight!!
            }
        }
    }

}
