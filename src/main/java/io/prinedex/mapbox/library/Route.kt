/*
 * Turns a router's step list into a navigable route. Each RouteStep becomes a RouteNode that
 * carries its bearing from the previous node, a turn or level-change direction, the length of its
 * incoming path, its level and its waypoint data, and distanceMeters sums those lengths.
 * getLineStringListFrom and getLineStringListUntil slice the nodes' line features to draw the part
 * ahead of or behind a position. findNearestPointOnRoute snaps a device location onto the lines of
 * the current level, using the previously matched node index to keep matches continuous.
 */
package io.prinedex.mapbox.library

import android.location.Location
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import com.mapbox.turf.TurfMisc
import io.prinedex.mapbox.navigation.getLevel
import io.prinedex.mapbox.navigation.lineToPointDistance
import io.prinedex.mapbox.navigation.pointToPointDistance
import io.prinedex.mapbox.navigation.setLevel
import io.prinedex.mapbox.navigation.toPoint
import io.prinedex.mapbox.navigation.router.RouteSplit
import io.prinedex.mapbox.navigation.router.RouteStep
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoute
import io.prinedex.mapbox.util.degreesToStepDirection
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Location extras that hold the unsnapped position; findNearestPointOnRoute matches against these
 * when both are present and non-zero.
 */
private const val PRINEDEX_LOCATION_EXTRA_RAW_LATITUDE = "io.prinedex.proximiiolibrary.snapping.rawLatitude"
private const val PRINEDEX_LOCATION_EXTRA_RAW_LONGITUDE = "io.prinedex.proximiiolibrary.snapping.rawLongitude"
private const val TAG = "Route"

class Route(val configuration: RouteConfiguration, routeStepList: List<RouteStep>) {

    /**
     * distance is the plain distance from the location to position, and index is the node whose
     * incoming line holds position. bearing is that segment's bearing, or the location's own
     * bearing while the user is between level changers.
     */
    data class RouteNearestPoint(val distance: Double, val index: Int, val position: Point, val bearing: Double)
    internal val destination = configuration.destination

    // Declared before nodeList, which sets it while being built.
    internal var lastNodeWithPathIndex = 0
        private set

    @SerializedName("steps")
    val nodeList = routeStepList.mapIndexed { i, routeStep ->
        val point = routeStep.node.geometry() as Point
        // Node 0 has no predecessor, so its bearing is fixed at 0.0; every other node gets the
        // bearing from the previous node's point to its own.
        val bearingFromLastNode = if (i == 0) 0.0 else getBearingFromLastPoint(routeStepList[i - 1].node, routeStep.node)
        val direction = getDirection(i, routeStepList)
        val level = routeStep.level
        val isWaypoint = routeStep.waypoint != null
        val waypointId = routeStep.waypoint?.id()
        // Length in meters of the path leading into this node, or 0.0 when the step has none.
        val distance = routeStep.pathToNode?.let { TurfMeasurement.length(it.geometry() as LineString, "meters") } ?: 0.0
        val levelChangerId = if (isFeatureLevelChanger(routeStep.node)) {
            routeStep.node.id()
        } else {
            null
        }
        // After mapping, this holds the highest index whose step has a path, or 0 if no step has
        // one.
        if (routeStep.pathToNode != null) {
            lastNodeWithPathIndex = i
        }

        RouteNode(bearingFromLastNode, point, direction, distance, level, levelChangerId, isWaypoint, waypointId, routeStep.pathToNode)
    }
    @SerializedName("distanceMeters")
    val distanceMeters = nodeList.fold(0.0) { acc, routeNode ->
        acc + routeNode.distanceFromLastNode
    }

    @SerializedName("distanceCustom")
    var distanceCustom: Double? = null
        internal set

    @SerializedName("distanceCustomUnit")
    var distanceCustomUnit: String? = null
        internal set

    fun getLineStringFeatureList(): List<Feature> {
        return nodeList.mapNotNull { it.lineStringFeatureTo }
    }

    /**
     * Returns the route ahead of firstPoint: the start node's incoming line cut so it begins at
     * firstPoint, followed by the incoming lines of all later nodes. The start node must have a
     * line, or the !! throws.
     */
    fun getLineStringListFrom(startNodeIndex: Int, firstPoint: Point): List<Feature> {
        val nodeStart = nodeList[startNodeIndex]

        val firstFeature = nodeStart.lineStringFeatureTo!!
        val line = firstFeature.geometry() as LineString

        val distanceToEnd = TurfMeasurement.distance(line.coordinates().last(), firstPoint, "meters")
        // When firstPoint is within 0.15 m of the line's end, a straight two-point line from
        // firstPoint to that end replaces the slice.
        val newFirstLine = if (distanceToEnd < 0.15) {
            LineString.fromLngLats(listOf(firstPoint, line.coordinates().last()))
        } else {
            TurfMisc.lineSlice(firstPoint, line.coordinates().last(), firstFeature)
        }

        val newFirstLineFeature = Feature.fromGeometry(newFirstLine).also { feat ->
            feat.setLevel(nodeStart.level)
        }

        // For startNodeIndex 3 on six nodes this takes nodes 4 and 5; max keeps the start at index
        // 1 or later.
        val restOfLines = nodeList.subList(max(startNodeIndex + 1, 1), nodeList.size).mapNotNull {
            it.lineStringFeatureTo
        }

        val lines = ArrayList<Feature>().also {
            it.add(newFirstLineFeature)
            it.addAll(restOfLines)
        }
        return lines
    }

    /**
     * Returns the route already covered up to lastPoint: the incoming lines of nodes 1 up to
     * endNodeIndex - 1, then the end node's line trimmed to stop at lastPoint. The end node must
     * have a line.
     */
    fun getLineStringListUntil(endNodeIndex: Int, lastPoint: Point): List<Feature> {
        val nodeEnd = nodeList[endNodeIndex]

        val firstFeature = nodeEnd.lineStringFeatureTo!!
        val line = firstFeature.geometry() as LineString

        // If lastPoint is within 0.15 m of the line's start, nothing is added for this node;
        // within 0.15 m of its end, the whole line is added; otherwise the part from the start to
        // lastPoint is added.
        val newFirstLineFeature = when {
            TurfMeasurement.distance(line.coordinates().first(), lastPoint, "meters") < 0.15 -> {
                null
            }
            TurfMeasurement.distance(line.coordinates().last(), lastPoint, "meters") < 0.15 -> { // the whole line is used
                Feature.fromGeometry(line).also { feat ->
                    feat.setLevel(nodeEnd.level)
                }
            }
            else -> {
                Feature.fromGeometry(TurfMisc.lineSlice(line.coordinates().first(), lastPoint, firstFeature)).also { feat ->
                    feat.setLevel(nodeEnd.level)
                }
            }
        }


        // An endNodeIndex of 0 or 1 gives an empty range; an endNodeIndex of 4 takes nodes 1 to 3.
        val restOfLines = nodeList.subList(1, min(max(1, endNodeIndex), nodeList.size)).mapNotNull {
            it.lineStringFeatureTo
        }

        val lines = ArrayList<Feature>().also {
            it.addAll(restOfLines)
            newFirstLineFeature?.let { feat ->
                it.add(feat)
            }
        }
        return lines
    }

    val destinationId: String?
        @SerializedName("destinationId")
        get() = destination.id()

    /**
     * Falls back from the device language's entry in title_i18n, to its en entry, to the plain
     * title, skipping empty values; a JSON null title gives null.
     */
    val destinationTitle: String?
        @SerializedName("destinationTitle")
        get() {
            val localTitle = destinationProperties?.get("title_i18n")?.asJsonObject?.get(Locale.getDefault().language)?.asString
            if (!localTitle.isNullOrEmpty()) {
                return localTitle
            }
            val englishTitle = destinationProperties?.get("title_i18n")?.asJsonObject?.get("en")?.asString
            if (!englishTitle.isNullOrEmpty()) {
                return englishTitle
            }
            return destinationProperties?.get("title")?.takeUnless { it.isJsonNull }?.asString
        }

    val destinationPoint: Point
        @SerializedName("destinationPoint")
        get() = destination.geometry() as Point

    val destinationProperties: JsonObject?
        @SerializedName("destinationProperties")
        get() = destination.properties()

    /**
     * Snaps the location to the route on the given level. lastNodeIndex is the index returned by
     * the previous call, or -1 when there is none; it drives both the level-changer shortcut and
     * the penalties that favour staying on the current line. Returns null when no node on that
     * level has an incoming line and the shortcut does not apply.
     */
    internal fun findNearestPointOnRoute(
        location: Location,
        level: Int,
        lastNodeIndex: Int = -1
    ): RouteNearestPoint? {
        var result: RouteNearestPoint? = null
        var minimalDistance = Double.POSITIVE_INFINITY
        var nearestPoint: Point? = null
        var bearingOfTheLine: Double? = null
        var distance = Double.POSITIVE_INFINITY
        var lastNodeIndexTmp: Int? = null

        val rawLatitude = location.extras?.getDouble(PRINEDEX_LOCATION_EXTRA_RAW_LATITUDE)
        val rawLongitude = location.extras?.getDouble(PRINEDEX_LOCATION_EXTRA_RAW_LONGITUDE)
        // Bundle.getDouble yields 0.0 for a missing key, so the non-zero checks decide whether raw
        // coordinates exist; otherwise the location's own coordinates are used.
        val usingRaw = rawLatitude != null && rawLongitude != null && rawLatitude != 0.0 && rawLongitude != 0.0
        val point = if (usingRaw) {
            Point.fromLngLat(rawLongitude!!, rawLatitude!!)
        } else {
            location.toPoint()
        }

        // Shortcut for travel between levels. When the previous match and the next node are both
        // level changers and the reported level is not yet the next node's level, the result is
        // seeded at the changer, using the device bearing and keeping lastNodeIndex. The loop
        // below still replaces it if a line on this level scores lower.
        if (lastNodeIndex > 0 && lastNodeIndex < nodeList.size - 1 && nodeList[lastNodeIndex]!!.levelChangerId != null && nodeList[lastNodeIndex + 1]!!.levelChangerId != null && level != nodeList[lastNodeIndex + 1]!!.level) {
            val nodeCurrent = nodeList[lastNodeIndex]
            val nodeNext = nodeList[lastNodeIndex + 1]
            val distance1 = pointToPointDistance(point, nodeCurrent.coordinates)
            val distance2 = pointToPointDistance(point, nodeNext.coordinates)

            lastNodeIndexTmp = lastNodeIndex

            if (distance1 < distance2) {
                nearestPoint = nodeCurrent.coordinates
                bearingOfTheLine = location.bearing.toDouble()
                minimalDistance = distance1
            } else {
                nearestPoint = nodeCurrent.coordinates
                bearingOfTheLine = location.bearing.toDouble()
                minimalDistance = distance2
            }
            distance = minimalDistance
        }

        // the last line counts as continued when the nearest point on it is more than 0.8 m from its end node,
        // or within 2 m of the previous node on the same level
        val isLastLineContinued = if (lastNodeIndex > 0 && lastNodeIndex < nodeList.size && nodeList[lastNodeIndex]!!.lineStringFeatureTo != null) {
            val line = nodeList[lastNodeIndex]!!.lineStringFeatureTo!!
            val lineConv = line.geometry() as LineString
            val nearestPointOnPath = TurfMisc.nearestPointOnLine(point, lineConv.coordinates()).geometry() as Point

            val distNewToCurrentNode = pointToPointDistance(nodeList[lastNodeIndex].coordinates, nearestPointOnPath)
            val distNewToPrevNode = pointToPointDistance(
                nodeList[lastNodeIndex - 1].coordinates,
                nearestPointOnPath
            )

            if (distNewToCurrentNode > 0.8) {
                true
            } else if (lastNodeIndex > 1 && nodeList[lastNodeIndex]!!.level == nodeList[lastNodeIndex - 1]!!.level && distNewToPrevNode < 2) {
                true
            } else {
                false
            }
        } else false

        for (i in 0 until nodeList.size) {
            if (i == 0) { // skip node 0
                continue
            }

            if (nodeList[i].level != level) { // skip different levels
                continue
            }

            if (nodeList[i]!!.lineStringFeatureTo != null) {
                val line = nodeList[i]!!.lineStringFeatureTo!!
                val lineConv = line.geometry() as LineString
                val stringList = lineConv.coordinates()
                // Each incoming line is split into two-point segments, so a match gives the
                // bearing of its own segment; a line of n coordinates gives n - 1 segments.
                val lines = (0 until stringList.lastIndex).map {
                    LineString.fromLngLats(listOf(stringList[it], stringList[it + 1]))
                }
                val wasHeadingHere = lastNodeIndex > i
                for (ls in lines) {
                    val nearestPointOnPath = TurfMisc.nearestPointOnLine(point, ls.coordinates()).geometry() as Point
                    val distNewToPoint = pointToPointDistance(nearestPointOnPath, point)
                    // Each score adds a penalty in meters: none for the previously matched node's
                    // line, 2.5 for any other line while that line is continued, otherwise 1.7 for
                    // lines behind it. Example: the previous match is node 5 and the location is
                    // 1.0 m from its line and 0.5 m from node 3's line; node 3 scores 0.5 + 1.7 =
                    // 2.2, so node 5 wins with 1.0. With lastNodeIndex at -1, every score is the
                    // plain distance.
                    val distNewTolastPos = distNewToPoint + when {
                        lastNodeIndex == i -> {
                            0.0
                        }
                        isLastLineContinued -> {
                            2.5
                        }
                        wasHeadingHere -> {
                            1.7
                        }
                        else -> {
                            0.0
                        }
                    }

                    // Strict less-than keeps the earliest of equally scored segments.
                    // minimalDistance holds the penalized score, while distance keeps the plain
                    // one that is returned.
                    if (distNewTolastPos < minimalDistance) {
                        nearestPoint = nearestPointOnPath
                        // line direction stamp for bearing
                        bearingOfTheLine = TurfMeasurement.bearing(ls.coordinates()[0], ls.coordinates()[1])
                        minimalDistance = distNewTolastPos
                        lastNodeIndexTmp = i
                        distance = distNewToPoint
                    }
                }
            }
        }

        if (lastNodeIndexTmp != null) {
            result = RouteNearestPoint(
                distance,
                lastNodeIndexTmp,
                nearestPoint!!,
                bearingOfTheLine!!
            )
        }

        return result
    }

    private fun getBearingFromLastPoint(pointFeatureA: Feature, pointFeatureB: Feature): Double {
        val pointA = pointFeatureA.geometry() as Point
        val pointB = pointFeatureB.geometry() as Point
        return TurfMeasurement.bearing(pointA, pointB)
    }

    /**
     * Classifies a node. The first node is START and the last is FINISH. An elevator, escalator or
     * staircase node becomes UP or DOWN when the next node's level is higher or lower, and EXIT
     * when only the previous node's level differs. Any other node gets a turn from the change in
     * heading. Node properties must be non-null.
     */
    private fun getDirection(index: Int, routeStepList: List<RouteStep>): RouteStepDirection {
        if (index == 0) {
            return RouteStepDirection.START
        }
        if (index == routeStepList.lastIndex) {
            return RouteStepDirection.FINISH
        }
        val nodePrev = routeStepList.get(index - 1).node
        val nodeCurrent = routeStepList.get(index).node
        val nodeNext = routeStepList.get(index + 1).node

        val currentNodeProperties = nodeCurrent.properties()!!
        val currentNodeLevelChangerType = if (currentNodeProperties.has("type")) currentNodeProperties.get("type").asString else ""
        if (currentNodeLevelChangerType == "elevator" && nodeCurrent.getLevel() > nodeNext.getLevel()) {
            return RouteStepDirection.DOWN_ELEVATOR
        }
        if (currentNodeLevelChangerType == "escalator" && nodeCurrent.getLevel() > nodeNext.getLevel()) {
            return RouteStepDirection.DOWN_ESCALATOR
        }
        if (currentNodeLevelChangerType == "staircase" && nodeCurrent.getLevel() > nodeNext.getLevel()) {
            return RouteStepDirection.DOWN_STAIRS
        }
        if (currentNodeLevelChangerType == "elevator" && nodeCurrent.getLevel() < nodeNext.getLevel()) {
            return RouteStepDirection.UP_ELEVATOR
        }
        if (currentNodeLevelChangerType == "escalator" && nodeCurrent.getLevel() < nodeNext.getLevel()) {
            return RouteStepDirection.UP_ESCALATOR
        }
        if (currentNodeLevelChangerType == "staircase" && nodeCurrent.getLevel() < nodeNext.getLevel()) {
            return RouteStepDirection.UP_STAIRS
        }
        if (currentNodeLevelChangerType == "elevator" && nodePrev.getLevel() != nodeCurrent.getLevel()) {
            return RouteStepDirection.EXIT_ELEVATOR
        }
        if (currentNodeLevelChangerType == "escalator" && nodePrev.getLevel() != nodeCurrent.getLevel()) {
            return RouteStepDirection.EXIT_ESCALATOR
        }
        if (currentNodeLevelChangerType == "staircase" && nodePrev.getLevel() != nodeCurrent.getLevel()) {
            return RouteStepDirection.EXIT_STAIRS
        }

        // zakręty/lewo/prosto
        val prevPathPoints = (routeStepList.get(index).pathToNode?.geometry() as LineString?)?.coordinates()
        val nextPathPoints = (routeStepList.get(index + 1).pathToNode?.geometry() as LineString?)?.coordinates()
        // Headings use the path vertices next to the node: the second-to-last point of the
        // incoming path and the second point of the outgoing path. This keeps bends far from the
        // node out of the turn angle. Where a path is missing, the neighbouring node is used
        // instead.
        val prevPoint = prevPathPoints?.get(prevPathPoints.lastIndex - 1) ?: nodePrev.geometry() as Point
        val currentPoint = nodeCurrent.geometry() as Point
        val nextPoint = nextPathPoints?.get(1) ?: nodeNext.geometry() as Point

        val bearingPrev = TurfMeasurement.bearing(prevPoint, currentPoint)
        val bearingNext = TurfMeasurement.bearing(currentPoint, nextPoint)

        // Normalized into -180..180: bearings of 170 and then -170 give -340, which is corrected
        // to 20, a slight change of heading.
        var bearingDiff = bearingNext - bearingPrev
        if (bearingDiff > 180.0) {
            bearingDiff -= 360.0
        } else if (bearingDiff < -180.0) {
            bearingDiff += 360.0
        }
        return bearingDiff.degreesToStepDirection()
    }

    /**
     * True for the elevator, escalator and staircase types; the feature's properties must be
     * non-null, or the !! throws.
     */
    private fun isFeatureLevelChanger(feature: Feature): Boolean {
        val props = feature.properties()!!
        return if (props.has("type")) {
            val type = props.get("type").asString
            type == "elevator" || type == "escalator" || type == "staircase"
        } else {
            false
        }
    }

    /**
     * Serializes through Gson, which takes its keys from the SerializedName annotations, then
     * parses the text into an org.json object.
     */
    fun asJsonObject(): JSONObject {
        return JSONObject(Gson().toJson(this))
    }

    /**
     * One stop of the route. bearingFromLastNode is in degrees, and distanceFromLastNode is in
     * meters along the incoming path held in lineStringFeatureTo.
     */
    data class RouteNode(
        @SerializedName("bearingFromLastStep")
        val bearingFromLastNode: Double,
        @SerializedName("coordinates")
        val coordinates: Point,
        @SerializedName("symbol")
        val direction: RouteStepDirection,
        @SerializedName("distanceFromLastStep")
        val distanceFromLastNode: Double,
        @SerializedName("level")
        val level: Int,
        @SerializedName("levelChangerId")
        val levelChangerId: String?,
        val isWaypoint: Boolean,
        val waypointId: String?,
        @SerializedName("lineStringFeatureFromLastStep")
        val lineStringFeatureTo: Feature?
    ) {
        @SerializedName("instruction")
        var instruction: List<String>? = null
            internal set

        /**
         * Positive infinity when the node has no incoming line, so such nodes never win a
         * minimum-distance comparison.
         */
        fun distanceToLineString(point: Point): Double {
            return lineStringFeatureTo?.lineToPointDistance(point) ?: Double.POSITIVE_INFINITY
        }
    }

    companion object {

        /**
         * Wraps a raw OSRM path as a route from its first to its last coordinate, with the
         * destination at that last coordinate on level 0 and with no title.
         */
        @Throws(Throwable::class)
        fun experimentalCreateFromOsrm(osrmRoute: OsrmRoute): Route {
            val routeSplit = RouteSplit(
                Feature.fromGeometry(osrmRoute.geometry.coordinates().first()),
                null,
                Feature.fromGeometry(osrmRoute.geometry.coordinates().last()),
                null, null, listOf()
            ).apply {
                osrmPath = osrmRoute
            }
            return Route(
                RouteConfiguration.Builder()
                    .setDestination(osrmRoute.geometry.coordinates().last().latitude(), osrmRoute.geometry.coordinates().last().longitude())
                    .build(),
                RouteStep.convertOsrmSplitToSteps(routeSplit, true, null)
            )
        }
    }
}
