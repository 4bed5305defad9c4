/*
 * Tracks which route features the user is currently inside or near, and reports changes through
 * optional callbacks. updateFeatureList sorts a flat feature list into per-type lists, and
 * updateRoute names feature ids that landmark handling must skip. Each updateLocation runs the
 * hazard, segment, decision and landmark steps, then notifyCallbacks. Each step compares the new
 * set with the stored current set to build entered and exited lists. A feature already current is
 * kept until it is more than exitBufferDistance beyond its range, so small position jitter near a
 * boundary does not cause repeated enter and exit events.
 */
package io.prinedex.mapbox.navigation

import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.turf.TurfJoins
import com.mapbox.turf.TurfMeasurement

import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.library.Route
import kotlin.math.abs

internal class GuidanceFeatureManager() {

    var decisionCallback: NavigationInterface.DecisionCallback? = null
    var hazardCallback: NavigationInterface.HazardCallback? = null
    var segmentCallback: NavigationInterface.SegmentCallback? = null
    var landmarkCallback: NavigationInterface.LandmarkCallback? = null

    /**
     * Extra distance, in the units of "range" and pointToPointDistance, that a current hazard,
     * decision, segment or landmark may drift beyond its boundary before it counts as exited.
     */
    private var exitBufferDistance = 4.0

    var decisionList = emptyList<Feature>()
    var hazardList = emptyList<Feature>()
    var segmentList = emptyList<Feature>()
    var levelChangerList = emptyList<Feature>()
    /**
     * Each read drops ids set by updateRoute, so a route change affects landmarks at once without
     * calling updateFeatureList again; the other lists are not filtered this way.
     */
    var landmarkList = emptyList<Feature>()
        get() {
            return filterIgnoredFeatures(field, ignoredFeatureIdList)
        }
    private var ignoredFeatureIdList = emptyList<String>()

    var enteredHazardList: List<Feature> = emptyList()
        private set
    var exitedHazardList: List<Feature> = emptyList()
        private set
    private var currentHazardList = emptyList<Feature>()
    var enteredSegmentList: List<Feature> = emptyList()
        private set
    var exitedSegmentList: List<Feature> = emptyList()
        private set
    private var currentSegmentList = emptyList<Feature>()
    /**
     * Last position at which each segment contained the user, used to measure the segment exit
     * buffer.
     */
    private val currentSegmentLastLocationMap = HashMap<Feature, Point>()
    var enteredDecisionList: List<Feature> = emptyList()
        private set
    var exitedDecisionList: List<Feature> = emptyList()
        private set
    private var currentDecisionList = emptyList<Feature>()
    var currentLandmarkList = emptyList<Pair<LandmarkSide, Feature>>()
    var enteredLandmarkList: List<Pair<LandmarkSide, Feature>> = emptyList()
    var exitedLandmarkList: List<Feature> = emptyList()

    /**
     * Replaces every per-type list on each call. A feature can fall into more than one list only
     * if its type is both a level changer and one of the other tested types. Landmarks without a
     * "range" property are dropped here, and later steps read "range" without a null check.
     */
    fun updateFeatureList(featureList: List<Feature>) {
        decisionList = featureList.filter {
            it.type == ProximiioFeatureType.DECISION_POINT
        }
        hazardList = featureList.filter {
            it.type == ProximiioFeatureType.HAZARD
        }
        levelChangerList = featureList.filter {
            it.type.isLevelChanger()
        }
        segmentList = featureList.filter {
            it.type == ProximiioFeatureType.SEGMENT
        }
        landmarkList = featureList.filter {
            it.featureProperties?.has("range") == true && it.type == ProximiioFeatureType.LANDMARK
        }
    }

    /**
     * Ignores the destination and every level changer on the route's nodes, so landmark events are
     * not raised for them.
     */
    fun updateRoute(route: Route) {
        val ignoredFeatureIdList = mutableListOf<String>().apply {
            route.destinationId?.let { add(it) }
            addAll(route.nodeList.mapNotNull { it.levelChangerId })
        }
        this.ignoredFeatureIdList = ignoredFeatureIdList
    }

    /**
     * Calls enter/exit callbacks for hazards, segments, decisions and landmarks
     */
    fun updateLocation(currentNode: Route.RouteNode, location: Point, level: Int) {
        // All four state updates run before notifyCallbacks, so listeners of one type never see
        // another type's stale entered or exited lists.
        processHazards(location, level)
        processSegments(location, level)
        processDecisions(location, level)
        processLandmarks(currentNode, location, level)
        notifyCallbacks()
    }

    /**
     * Clears the current sets without reporting their features as exited. notifyCallbacks then
     * makes no per-item calls, but the landmark callback still receives two empty lists.
     */
    fun onGuidanceStop() {
        currentDecisionList = emptyList()
        enteredDecisionList = emptyList()
        exitedDecisionList = emptyList()
        currentHazardList = emptyList()
        enteredHazardList = emptyList()
        exitedHazardList = emptyList()
        currentSegmentList = emptyList()
        enteredSegmentList = emptyList()
        exitedSegmentList = emptyList()
        currentLandmarkList = emptyList()
        enteredLandmarkList = emptyList()
        exitedLandmarkList = emptyList()
        notifyCallbacks()
    }

    /**
     * Hazard, segment and decision listeners are called once per changed feature. The landmark
     * listener is called on every update with whole lists, even when they are empty.
     */
    private fun notifyCallbacks() {
        for (hazard in enteredHazardList) {
            hazardCallback?.enteredHazardRange(hazard)
        }
        for (hazard in exitedHazardList) {
            hazardCallback?.exitedHazardRange(hazard)
        }
        for (segment in enteredSegmentList) {
            segmentCallback?.onSegmentEntered(segment)
        }
        for (segment in exitedSegmentList) {
            segmentCallback?.onSegmentLeft(segment)
        }
        for (decision in enteredDecisionList) {
            decisionCallback?.decisionEntered(decision)
        }
        for (decision in exitedDecisionList) {
            decisionCallback?.decisionExited(decision)
        }
        landmarkCallback?.onLandmarkEnteredRange(enteredLandmarkList)
        landmarkCallback?.onLandmarkExitedRange(exitedLandmarkList)
    }

    private fun processHazards(locationPoint: Point, level: Int) {
        val filteredList = filterPoiListByLevelAndRangeWithBufferFromLocation(
            hazardList,
            locationPoint,
            level,
            currentHazardList,
            exitBufferDistance
        )
        // Entered and exited are set differences against the previous set, based on Feature
        // equality; for example, previous {A,B} and new {B,C} give entered [C] and exited [A].
        enteredHazardList = filteredList.filter { !currentHazardList.contains(it) }
        exitedHazardList = currentHazardList.filter { !filteredList.contains(it) }
        currentHazardList = filteredList
    }

    /**
     * Process and notify for segments entered/exited
     */
    fun processAndNotifySegments(locationPoint: Point, level: Int) {
        processSegments(locationPoint, level)
        for (segment in enteredSegmentList) {
            segmentCallback?.onSegmentEntered(segment)
        }
        for (segment in exitedSegmentList) {
            segmentCallback?.onSegmentLeft(segment)
        }
    }

    /**
     * A segment counts as occupied when the point lies inside its Polygon or MultiPolygon on the
     * same level. A segment that was current but no longer contains the point stays current while
     * the point is within exitBufferDistance of the last position where it did contain it.
     */
    private fun processSegments(locationPoint: Point, level: Int) {
        val filteredSegmentList = filterSegmentsByPointAndLevel(segmentList, locationPoint, level)
        for (segment in filteredSegmentList) {
            // Updated only while the user is inside the segment, so the buffer is measured from
            // the boundary region and not from where the user entered.
            currentSegmentLastLocationMap[segment] = locationPoint
        }
        val exitBufferedList = currentSegmentList.filter { segment ->
            currentSegmentLastLocationMap.containsKey(segment) && !filteredSegmentList.contains(
                segment
            ) && segment.level == level && (pointToPointDistance(
                locationPoint,
                currentSegmentLastLocationMap[segment]!!
            ) <= exitBufferDistance)
        }
        val processedList = (filteredSegmentList + exitBufferedList)
        enteredSegmentList = processedList
            .filter { !currentSegmentList.contains(it) }
            .sortedByDescending { it.segmentPriority }
        exitedSegmentList = currentSegmentList.filter { !processedList.contains(it) }
        currentSegmentList = processedList
    }

    private fun processDecisions(locationPoint: Point, level: Int) {
        val filteredList = filterPoiListByLevelAndRangeWithBufferFromLocation(
            decisionList,
            locationPoint,
            level,
            currentDecisionList,
            exitBufferDistance
        )
        enteredDecisionList = filteredList.filter { !currentDecisionList.contains(it) }
        exitedDecisionList = currentDecisionList.filter { !filteredList.contains(it) }
        currentDecisionList = filteredList
    }

    fun getLevelChangerById(id: String): Feature {
        // Throws a NullPointerException when no level changer has this id.
        return levelChangerList.firstOrNull { it.id == id }!!
    }

    private fun processLandmarks(currentNode: Route.RouteNode, location: Point, level: Int) {
        // With range 5 and a buffer of 4, a landmark is accepted at distance 5. Once it is
        // current, it stays until the distance reaches 9. Here the buffer test is strict (<),
        // unlike the <= used for hazards and decisions.
        val filteredList = landmarkList.filter { feature ->
            return@filter if (feature.isOnLevel(level)) {
                // landmarkList holds only features with "range", so the non-null assertion depends
                // on updateFeatureList's filter. A non-Point geometry throws ClassCastException on
                // the cast.
                val range = feature.featureProperties!!.get("range").asDouble
                val landmarkPoint = feature.featureGeometry as Point
                val distance = pointToPointDistance(location, landmarkPoint)
                return@filter if (distance <= range) {
                    true
                } else {
                    currentLandmarkList.firstOrNull { it.second == feature }
                    // if it was already entered then allow the exit buffer
                        ?.let {range + exitBufferDistance  > distance } ?: false
                }
            } else false
        }
        val filteredWithSideList = mutableListOf<Pair<LandmarkSide, Feature>>()
        filteredList.forEach {
            val landmarkPoint = it.featureGeometry as Point
            val bearingToLandmark = TurfMeasurement.bearing(location, landmarkPoint)
            // bearing where 0 is straight along the current path
            val landmarkBearing = degreeNormalized(bearingToLandmark - currentNode.bearingFromLastNode)
            val absDeg = abs(landmarkBearing)
            // Only landmarks roughly beside the path (60 to 120 degrees either way) are kept. A
            // landmark ahead or behind never becomes current, so it gets no exit buffer and is
            // reported as exited if it moves there.
            if (absDeg < 60 || absDeg > 120) return@forEach
            filteredWithSideList.add(Pair(if (landmarkBearing < 0.0) LandmarkSide.LEFT else LandmarkSide.RIGHT, it))
        }
        // Compared by feature only, so a landmark that switches side while current is neither
        // re-entered nor given its new side in currentLandmarkList.
        enteredLandmarkList = filteredWithSideList.filter { nPair ->
            currentLandmarkList.none { oPair ->
                oPair.second == nPair.second
            }
        }
        exitedLandmarkList = currentLandmarkList.filter { oPair ->
            filteredWithSideList.none { nPair ->
                nPair.second == oPair.second
            }
        }.map { it.second }
        currentLandmarkList = filteredWithSideList
    }

    private fun filterIgnoredFeatures(
        features: List<Feature>,
        ignoreFeatureIdList: List<String>
    ): List<Feature> {
        return features.filter { feature ->
            return@filter !ignoreFeatureIdList.contains(feature.id)
        }
    }

    private fun filterPoiListByLevelAndRangeWithBufferFromLocation(
        features: List<Feature>,
        location: Point,
        level: Int,
        bufferList: List<Feature>,
        buffer: Double
    ): List<Feature> {
        return features.filter { feature ->
            return@filter if (feature.level == level && feature.featureProperties?.has("range") == true) {
                val decisionPoint = feature.featureGeometry as Point
                val distance = pointToPointDistance(location, decisionPoint)
                val range = feature.featureProperties!!.get("range").asDouble
                // within range, or already in buffer list and within buffer range
                distance <= range || (bufferList.contains(feature) && distance <= (range + buffer))
            } else false
        }
    }

    private fun filterSegmentsByPointAndLevel(
        features: List<Feature>,
        location: Point,
        level: Int
    ): List<Feature> {
        return features.filter { feature ->
            return@filter if (feature.level == level) {
                // Geometries other than Polygon or MultiPolygon never match, so such segments can
                // never be entered.
                when (feature.featureGeometry) {
                    is MultiPolygon -> {
                        TurfJoins.inside(location, feature.featureGeometry as MultiPolygon)
                    }
                    is Polygon -> {
                        TurfJoins.inside(location, feature.featureGeometry as Polygon)
                    }
                    else -> false
                }
            } else false
        }
    }
}
