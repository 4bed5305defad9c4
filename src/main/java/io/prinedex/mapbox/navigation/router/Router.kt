/*
 * Plans a multi-leg route from a RouteConfiguration. First it tags the start and destination with
 * the campus whose polygon contains them. It then recursively builds a tree of RouteSplit
 * candidates through waypoints and campus connectors, and flattens that tree so every split can
 * get a path. When campuses are known, splits without a campus id go to one batched OSRM request;
 * all other splits go to on-campus wayfinding over the features of their campus. Only after both
 * passes have stored weights on the shared split objects is the lightest chain picked and turned
 * into RouteSteps, and every lookup reads the state set by updateFeatureList and updateCampusList.
 */
package io.prinedex.mapbox.navigation.router

import android.content.Context
import android.util.Log
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.WayfindingOptions
import io.prinedex.mapbox.navigation.getLevel
import io.prinedex.mapbox.navigation.setLevel
import io.prinedex.mapbox.navigation.testInside
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoutingApi
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoutingRequestDto
import io.prinedex.mapbox.navigation.router.wayfinding.Wayfinding2
import java.io.IOException

/**
 * The two update methods replace the campus collections wholesale rather than merging into them,
 * so each call must pass the complete new set.
 */
class Router(private val context: Context, authToken: String) {

    /**
     * Outcome of findRoute: every return path there sets exactly one of route or error, never
     * both.
     */
    data class Result (
        val route: Route? = null,
        val error: RouteUpdateType? = null
    )

    /**
     * The API client is obtained once at construction from the auth token and is used only by
     * processOsrmSplits.
     */
    private val osrmRoutingApi: OsrmRoutingApi = OsrmRoutingApi.getInstance(authToken)

    /**
     * Features keyed by campusId. groupBy puts features with a null campusId under the null key,
     * and findWayfindingRoute looks that key up for splits whose campusId is null, for instance
     * when no campus list is set.
     */
    private var campusFeatureMap = mapOf<String?, List<Feature>>()
    /**
     * Campuses in the order they are tested: findCampusIdForPoint assigns the first one whose
     * polygon contains a point, and an empty list switches findRoute to wayfinding only.
     */
    private var campusList = listOf<Campus>()

    internal fun updateFeatureList(newFeatureList: List<Feature>) {
        campusFeatureMap = newFeatureList.groupBy { f -> f.campusId }
    }

    internal fun updateCampusList(list: List<Campus>) {
        campusList = list
    }

    /**
     * Returns ROUTE_NOT_FOUND when there is no start, no candidate split or no weighted chain, and
     * ROUTE_OSRM_NETWORK_ERROR when the OSRM batch fails. The step order matters because
     * getRouteSplits ranks by weights that the two processing passes write.
     */
    internal suspend fun findRoute(routeConfiguration: RouteConfiguration): Result {

        val startPoint =
            routeConfiguration.start ?:
            return Result(route = null, error = RouteUpdateType.ROUTE_NOT_FOUND)

        // Mutates the feature in place, adding the campusId property that directConnection and the
        // recursive findRoute read later; a point inside no campus keeps whatever campusId it
        // already had.
        findCampusIdForPoint(startPoint)

        Log.d("Router", "start point campus ${startPoint.getCampusId()}")

        val destinationPoint = routeConfiguration.destination
        findCampusIdForPoint(destinationPoint)

        Log.d("Router", "destination point campus ${destinationPoint.getCampusId()}")

        val waypointList = routeConfiguration.waypointList

        val wayfindingOptions = routeConfiguration.wayfindingOptions

        val initialSplits = findRoute(
            from = startPoint,
            destination = destinationPoint,
            waypointList = waypointList,
            options = wayfindingOptions
        )

        Log.d("Router", "intial split count: ${initialSplits?.size}")

        if (initialSplits == null || initialSplits.isEmpty()) {
            Log.d("Router", "no initial splits, no route!")
            return Result(route = null, error = RouteUpdateType.ROUTE_NOT_FOUND)
        }

        // Flattening lets both processing passes reach every split in the tree. Paths are stored
        // on the same objects, so the top-level list later passed to getRouteSplits sees them.
        val routeSplits = unwrapSplits(initialSplits)

        //Check if campus is available
        val isCampusAvailable = campusList.isNotEmpty()

        //If no campus is defined, allow routing without campus
        if(!isCampusAvailable) {
            Log.d("Router", "Ignoring OSRM routing, attempting only with wayfinding. If OSRM is required, set up campus and connectors.")
        }

        //If Campus is defined, fetch splits (not campus-linked ones)
        val osrmSplits = routeSplits.filter { s -> isCampusAvailable && s.campusId == null }

        //If Campus is defined, fetch splits (campus-linking ones)
        val wayfindingSplits = routeSplits.filter { s -> !isCampusAvailable || s.campusId != null }

        // With campuses defined, splits whose campusId is null (legs outside any campus) go to
        // OSRM and the rest go to wayfinding. With no campuses, every split goes to wayfinding and
        // the OSRM list is empty, which processOsrmSplits treats as success.
        Log.d("Router", "processing ${osrmSplits.size} osrm splits...")
        if (!processOsrmSplits(osrmSplits)) {
            return Result(route = null, error = RouteUpdateType.ROUTE_OSRM_NETWORK_ERROR)
        }

        Log.d("Router", "processing ${wayfindingSplits.size} wayfinding splits...")
        // Failures here are not reported as errors; a split whose path cannot be found keeps a
        // null path and weight.
        processWayfindingSplits(wayfindingSplits, routeConfiguration.wayfindingOptions)

        Log.d("Router", "obtaining shortest route via splits...")
        val shortestRouteSplits = getRouteSplits(initialSplits)

        Log.d("Router", "creating route object... split count = ${shortestRouteSplits?.size}")
        // A null or empty chain makes constructRoute return null, which becomes ROUTE_NOT_FOUND
        // below.
        val route = constructRoute(routeConfiguration, shortestRouteSplits)

        if(route == null)
            return Result(route = null, error = RouteUpdateType.ROUTE_NOT_FOUND)

        return Result(route = route, error = null)
    }

    /**
     * Tests campuses in list order and stops at the first polygon containing the feature; campuses
     * without a polygon are skipped.
     */
    private suspend fun findCampusIdForPoint(feature: com.mapbox.geojson.Feature) {
        for (campus in campusList) {
            val polygon = campus.polygonAsMapboxFeature ?: continue
            if (testInside(polygon, feature)) {
                feature.setCampusId(campus.id)
                break
            }
        }
    }

    /**
     * Recursively builds candidate splits from `from` to `destination`, visiting the waypoints in
     * order. Each level either consumes the first waypoint when it is directly reachable, or hops
     * through a connector of a chosen campus with the waypoint list unchanged. Returns null rather
     * than an empty list when no candidate reaches the destination.
     */
    private suspend fun findRoute(
        from: com.mapbox.geojson.Feature,
        destination: com.mapbox.geojson.Feature,
        waypointList: List<RouteConfiguration.Waypoint>,
        options: WayfindingOptions
    ): List<RouteSplit>? {
        //check waypoint list
        if (waypointList.isNotEmpty()) {
            Log.d("Router", "findRoute: processing waypoint")
            val wp = waypointList[0]
            // Only the first waypoint is examined here; the remaining waypoints are handled by the
            // recursive calls.
            if (wp is RouteConfiguration.SimpleWaypoint) {
                Log.d("Router", "findRoute: simple waypoint")

                val waypoint = wp.feature.toMapboxFeature()

                //Check direct connection
                if (directConnection(from, waypoint)) {
                    Log.d("Router", "findRoute: direct connection possible")
                    //we can go from *** to the first waypoint
                    val nextWaypoints = waypointList.subList(1, waypointList.size)
                    // The direct leg is kept only if the rest of the journey from the waypoint
                    // also succeeds; otherwise the branch returns null without trying connectors.
                    val nextSplits = findRoute(waypoint, destination, nextWaypoints, options)
                    Log.d("Router", "findRoute: next splits ${nextSplits?.size}")
                    if (nextSplits != null && nextSplits.isNotEmpty()) {
                        val currentSplits = listOf(
                            RouteSplit(
                                from = from,
                                toWaypoint = waypoint,
                                campusId = waypoint.getCampusId(),
                                splits = nextSplits
                            )
                        )
                        return currentSplits
                    } else {
                        return null
                    }
                }

                // Example: from on campus A heading to a waypoint on campus B searches the
                // connectors of A. From outside any campus, or from a connector, it searches the
                // connectors of B.
                Log.d("Router", "findRoute: no direct connection")

                //Go to different campus (or not campus)
                val connectorCampusId =
                    if (from.isConnector()) {
                        waypoint.getCampusId()
                    } else {
                        if (from.getCampusId() == null) {
                            //if outside, prefer waypoint
                            waypoint.getCampusId()
                        } else {
                            //if on campus, prefer "your campus"
                            from.getCampusId()
                        }
                    }
                Log.d("Router", "findRoute: connector campus $connectorCampusId")

                //find in that campus other connector in a different campus
                val connectors = campusFeatureMap[connectorCampusId]?.filter { f -> f.isConnector }
                Log.d("Router", "findRoute: viable connectors: ${connectors?.size}")

                // A campus key with no features at all yields null here. A campus with features
                // but no connectors gives an empty list, which ends below as null.
                if (connectors == null) {
                    Log.d("Router", "findRoute: campus splits: null")
                    return null
                }

                val campusSplits = connectors.map { connector ->
                    Log.d(
                        "Router",
                        "findRoute: processing connector ${connector.title} (${connector.id})"
                    )
                    // The waypoint list is passed unchanged, so the waypoint is still pending
                    // after the hop through the connector.
                    val nextSplits = findRoute(connector.toMapboxFeature(), destination, waypointList, options)
                    Log.d("Router", "findRoute: next splits found: ${nextSplits != null && nextSplits.isNotEmpty()}")

                    // A connector on the same campus as from makes this an on-campus leg tagged
                    // with that campus and routed by wayfinding. A connector elsewhere gives null,
                    // which marks the leg for OSRM when campuses are defined.
                    val splitCampusId =
                        if (from.getCampusId() == connector.campusId) {
                            //if we're leaving campus, mark this as a split that we need to leave campus
                            from.getCampusId()
                        } else {
                            null
                        }

                    Log.d("Router", "findRoute: split campus id = $splitCampusId")

                    if (nextSplits == null) {
                        null
                    } else {
                        RouteSplit(
                            from = from,
                            toConnector = connector.toMapboxFeature(),
                            campusId = splitCampusId,
                            splits = nextSplits
                        )
                    }
                }.filterNotNull()

                Log.d("Router", "findRoute: campus splits: ${campusSplits.size}")

                return if (campusSplits.isNotEmpty()) {
                    campusSplits
                } else {
                    null
                }

            } else if (wp is RouteConfiguration.VariableWaypoint) {
                // Each candidate feature is tried as a simple waypoint followed by the remaining
                // waypoints. All successful alternatives are merged into one list of sibling
                // splits, so the weight ranking can choose between them. Example: candidates
                // giving 1 and 2 splits yield 3, and all null yields null.
                Log.d("Router", "findRoute: variable waypoint")

                //Variable Waypoint
                val waypointFeatures = wp.features
                val nextWaypoints = waypointList.subList(1, waypointList.size)

                //Try every candidate feature of the variable waypoint
                val variableFeatureSplits = waypointFeatures.map { variableFeature ->

                    val newList = mutableListOf<RouteConfiguration.Waypoint>()

                    newList.add(RouteConfiguration.SimpleWaypoint(variableFeature))
                    newList.addAll(nextWaypoints)

                    findRoute(from, destination, newList, options)
                }

                return variableFeatureSplits.filterNotNull().flatten().ifEmpty { null }
            } else {
                throw IllegalStateException("Unsupported Waypoint implementation!")
            }
        } else {
            // No waypoints are left, so the result is either one final split straight to the
            // destination or a hop through connectors as in the waypoint case.
            Log.d("Router", "findRoute: waypoint list is empty")

            //Check direct connection
            if (directConnection(from, destination)) {
                Log.d("Router", "findRoute: direct connection possible")
                // This leaf split has an empty child list, which ends both the recursion and the
                // level loop in unwrapSplits.
                return listOf(
                    RouteSplit(
                        from = from,
                        toDestination = destination,
                        campusId = destination.getCampusId(),
                        splits = listOf()
                    )
                )
            } else {
                // The campus choice below follows the waypoint case, with the destination in the
                // waypoint's place.
                Log.d(
                    "Router",
                    "findRoute: connector required from ${from.getStringProperty("title")} (campus: ${from.getCampusId()}) to  ${destination.getStringProperty("title")} (${destination.getCampusId()})"
                )

                //Go to different campus (or not campus)
                val connectorCampusId =
                    if (from.isConnector()) {
                        destination.getCampusId()
                    } else {
                        if (from.getCampusId() == null) {
                            //if outside, prefer destination
                            destination.getCampusId()
                        } else {
                            //if on campus, prefer "your campus"
                            from.getCampusId()
                        }
                    }

                Log.d("Router", "findRoute: connector campus $connectorCampusId")

                //find in that campus other connector in a different campus
                val connectors = campusFeatureMap[connectorCampusId]?.filter { f -> f.isConnector }
                Log.d("Router", "findRoute: viable connectors: ${connectors?.size}")

                if (connectors == null) {
                    Log.d("Router", "findRoute: campus splits: null")
                    return null
                }

                val campusSplits = connectors.map { connector ->
                    Log.d(
                        "Router",
                        "findRoute: processing connector ${connector.title} (${connector.id})"
                    )
                    val nextSplits = findRoute(connector.toMapboxFeature(), destination, waypointList, options)
                    Log.d("Router", "findRoute: next splits found: ${nextSplits != null && nextSplits.isNotEmpty()}")

                    val splitCampusId =
                        if (from.getCampusId() == connector.campusId) {
                            //if we're leaving campus, mark this as a split that we need to leave campus
                            from.getCampusId()
                        } else {
                            null
                        }

                    Log.d("Router", "findRoute: split campus id = $splitCampusId")

                    if(nextSplits == null) {
                        null
                    } else {
                        RouteSplit(
                            from = from,
                            toConnector = connector.toMapboxFeature(),
                            campusId = splitCampusId,
                            splits = nextSplits
                        )
                    }
                }.filterNotNull()

                Log.d("Router", "findRoute: campus splits: ${campusSplits.size}")

                return if (campusSplits.isNotEmpty()) {
                    campusSplits
                } else {
                    null
                }
            }
        }
    }

    /**
     * Ranks only the top-level alternatives. After process() runs on each, splits without a
     * sumWeight are ignored and the lightest one is kept. The chain then follows bestSplit links
     * from that root until one is null.
     */
    private suspend fun getRouteSplits(splits: List<RouteSplit>): List<RouteSplit>? {
        //find shortest
        Log.d("Router", "getRouteSplits: processing initial splits")

        splits.forEach { split -> split.process() }

        //Ignore splits without a total weight, pick the lightest one
        val firstSplit = splits.filter { s -> s.sumWeight != null }
            .minByOrNull { s -> s.sumWeight!! }

        // Example: roots with sumWeight 120.0, null and 95.5 leave the 95.5 split as firstSplit;
        // if every sumWeight is null the method returns null.
        Log.d("Router", "getRouteSplits: found initial best split: ${firstSplit != null}")

        if (firstSplit == null)
            return null


        //Add the first best split
        val resultSplits = mutableListOf<RouteSplit>()
        resultSplits.add(firstSplit)

        // The result lists splits in travel order, root first, which constructRoute relies on when
        // joining each split to the previous split's last step.
        var nextSplit = firstSplit.bestSplit

        //Try to add any next splits - if exist
        while (nextSplit != null) {
            Log.d("Router", "getRouteSplits: adding next split")

            //Add the next split
            resultSplits.add(nextSplit)

            //Move to next split
            nextSplit = nextSplit.bestSplit
        }

        return resultSplits


    }

    /**
     * Breadth-first flattening: collects the given splits, then each level's children, until a
     * level has no children. Example: two roots, each with one leaf child, give four entries with
     * the roots first.
     */
    private fun unwrapSplits(initialList: List<RouteSplit>): List<RouteSplit> {
        val allSplits = mutableListOf<RouteSplit>()
        allSplits.addAll(initialList)

        // Current tree level being expanded, starting at the roots.
        var id = initialList

        while (id.isNotEmpty()) {
            val nextSplits = id.flatMap { s -> s.splits }
            allSplits.addAll(nextSplits)

            id = nextSplits
        }

        return allSplits
    }

    /**
     * Converts each split of the chosen chain into RouteSteps and flattens them. A split needs a
     * wayfinding or OSRM path; wayfinding is used if both are set, and a split with neither
     * throws.
     */
    private suspend fun constructRoute(
        configuration: RouteConfiguration,
        splits: List<RouteSplit>?
    ): Route? {
        if (splits == null || splits.isEmpty())
            return null

        val routeSteps = mutableListOf<List<RouteStep>>()

        for ((index, split) in splits.withIndex()) {
            // Last step produced so far. Its waypoint and node tell the next split whether it
            // continues from a waypoint and where the OSRM geometry should join.
            val lastStepWaypoint = routeSteps.lastOrNull()?.lastOrNull()?.waypoint

            val isContinuingWaypoint = lastStepWaypoint != null

            val containsPath = when {
                // Every split after the first skips its first node, because the previous split
                // already ended on it.
                split.wayfindingPath != null -> {
                    //wayfindingPath
                    convertWayfindingSplitToSteps(
                        split,
                        index > 0,
                        isContinuingWaypoint
                    )
                }
                // isFirstPath is true only for the opening split of the chain.
                split.osrmPath != null -> {
                    //osrmPath
                    convertOsrmSplitToSteps(split, index == 0, routeSteps.lastOrNull()?.lastOrNull()?.node)
                }
                else -> throw IllegalStateException("Split does not contain a supported path type!")
            }

            routeSteps.add(containsPath)
        }

        return Route(configuration, routeSteps.flatten())
    }

    /**
     * Builds a two-point LineString from the previous node to the node at index, tagged with the
     * level of the node at index. Index 0 has no predecessor and returns null, and both nodes must
     * have Point geometry or the cast throws.
     */
    private fun createWayfindingLineStringFeatureTo(
        index: Int,
        pointList: List<com.mapbox.geojson.Feature>
    ): com.mapbox.geojson.Feature? {
        if (index == 0)
            return null

        val from = pointList[index - 1].geometry() as Point
        val to = pointList[index].geometry() as Point

        val fromLevel = pointList[index].getLevel()

        return com.mapbox.geojson.Feature.fromGeometry(LineString.fromLngLats(listOf(from, to)))
            .apply { setLevel(fromLevel) }
    }

    /**
     * Sends all OSRM splits in one batched call, with one request per split built from its from
     * and to, and writes the returned route and weight back onto each split. Returns false on
     * IOException or a non-successful response, so findRoute can report a network error.
     */
    private suspend fun processOsrmSplits(splits: List<RouteSplit>): Boolean {
        if (splits.isEmpty())
            return true //processed all the splits in an *empty* collection... successfully :)

        val osrmRequests = splits.map { s ->
            OsrmRoutingRequestDto(
                s.from,
                s.to
            )
        }

        val response = try {
            osrmRoutingApi.findRouteBatched(osrmRequests).execute()
        } catch (e: IOException) {
            Log.e("Router", "OSRM API Network error ${e.message}")
            e.printStackTrace()
            return false
        }

        if (!response.isSuccessful) {
            return false
        }


        val routes = response.body()!!

        // zip pairs responses with splits by position, so responses must come back in request
        // order. If fewer responses arrive, the trailing splits keep no path.
        val splitsWithRoutes = splits.zip(routes)


        for ((split, responseDto) in splitsWithRoutes) {
            // Only the first route of each response is used.
            split.osrmPath = responseDto.routes[0]
            split.pathWeight = responseDto.routes[0].weight
        }

        return true
    }

    private fun convertOsrmSplitToSteps(
        routeSplit: RouteSplit,
        isFirstPath: Boolean,
        lastPoint: com.mapbox.geojson.Feature?
    ): List<RouteStep> {
        return RouteStep.convertOsrmSplitToSteps(routeSplit, isFirstPath, lastPoint)
    }

    /**
     * Computes an on-campus path for each split independently and stores it, with its weight, on
     * the split.
     */
    private suspend fun processWayfindingSplits(wayfindingSplits: List<RouteSplit>, wayfindingOptions: WayfindingOptions) {
        //process splits
        for (s in wayfindingSplits) {

            val from = s.from

            // The stop is chosen in the order destination, connector, waypoint. Each split built
            // in findRoute passes exactly one of these three targets.
            val stopPoint = s.toDestination ?: s.toConnector ?: s.toWaypoint ?: throw IllegalStateException("Missing stop point")

            val campusId = s.campusId

            s.wayfindingPath = findWayfindingRoute(from, stopPoint, campusId, wayfindingOptions)

            // The weight is the gscore property of the last path node as a Double. It stays null
            // when the path is null or empty, or when its last node lacks gscore.
            s.pathWeight = s.wayfindingPath?.lastOrNull()?.getNumberProperty("gscore")?.toDouble()
        }
    }

    private suspend fun findWayfindingRoute(
        from: com.mapbox.geojson.Feature,
        to: com.mapbox.geojson.Feature,
        campusId: String?,
        options: WayfindingOptions
    ): List<com.mapbox.geojson.Feature>? {
        // A null campusId looks up the features grouped under the null key. A campus id with no
        // features returns null without running wayfinding.
        val campus = campusFeatureMap[campusId] ?: return null

        // A fresh Wayfinding2 is created for each lookup.
        val wayfinding = Wayfinding2(context)

        return wayfinding.findPath(from, to, campus, options)
    }

    /**
     * Turns a wayfinding path into RouteSteps, trimming nodes that would repeat the previous
     * split's end or a fixed waypoint node. Example: take a 5-node path with fixed first and last
     * nodes that follows a waypoint step and ends at a waypoint. It keeps nodes 1 to 3, and with
     * skipFirstStep node 1 is dropped too, leaving 2 steps with the waypoint on the last one.
     */
    private fun convertWayfindingSplitToSteps(
        routeSplit: RouteSplit,
        skipFirstStep: Boolean,
        previousStepIsWaypoint: Boolean
    ): List<RouteStep> {
        //if the previous step had a waypoint and the current split starts at a fixed node, skip it
        val startIndex = if (previousStepIsWaypoint && routeSplit.wayfindingPath!!.first().isFixed()) 1 else 0

        val endIndex = if (routeSplit.toWaypoint != null && routeSplit.wayfindingPath!!.last().isFixed()) {
            //if the current split ends at a fixed point ignore the *last* step (on the path)
            //  This omits duplicating waypoints
            routeSplit.wayfindingPath!!.size - 1
        } else {
            routeSplit.wayfindingPath!!.size
        }

        val path = routeSplit.wayfindingPath!!.subList(startIndex, endIndex)

        val lastIndex = path.size - 1

        //calculate line strings
        val pathWithLines = path.mapIndexed { index, node ->
            if (skipFirstStep && index == 0) {
                //Ignore first node of this path, as previous path already ends at this node
                return@mapIndexed null
            } else if (index <= lastIndex) {
                // Lines are drawn only between consecutive nodes on the same level. The first
                // node, and any node after a level change, get no pathToNode.
                val level = node.getLevel()

                val levelAsPrevious = if (index > 0) level == path[index - 1].getLevel() else false

                val nodeLineFeature =
                    if (index > 0 && levelAsPrevious) {
                        createWayfindingLineStringFeatureTo(index, path)
                    } else {
                        null
                    }

                // Only the final step carries the split's connector or waypoint; the steps before
                // it have neither.
                RouteStep(
                    node = node,
                    pathToNode = nodeLineFeature,
                    campusId = routeSplit.campusId,
                    level = level,
                    connector = if (index == lastIndex) routeSplit.toConnector else null,
                    waypoint = if (index == lastIndex) routeSplit.toWaypoint else null
                )
            } else null
        }.filterNotNull()

        return pathWithLines
    }

    /**
     * Two null campus ids are equal, so two points outside every campus count as directly
     * connected. Such a leg gets a null campusId and goes to OSRM when campuses exist.
     */
    private fun directConnection(from: com.mapbox.geojson.Feature, to: com.mapbox.geojson.Feature): Boolean {
        //Same campus
        //If both are on the same campus (by id)
        //or If we don't know the campus of the source, but we are going to some campus (by connection)
        //or If we know that we're on the campus, but don't know where are we going to
        return from.getCampusId() == to.getCampusId()
                || (from.isConnector() && to.getCampusId() == null)
                || (from.getCampusId() == null && to.isConnector())
    }

    /**
     * A null id removes the property, so no stale campus id is kept.
     */
    private fun com.mapbox.geojson.Feature.setCampusId(campusId: String?) {
        if (campusId != null) {
            addStringProperty("campusId", campusId)
        } else {
            removeProperty("campusId")
        }
    }

    private fun com.mapbox.geojson.Feature.getCampusId(): String? {
        return getStringProperty("campusId")
    }

    /**
     * A missing fixed property counts as not fixed.
     */
    private fun com.mapbox.geojson.Feature.isFixed(): Boolean {
        return getBooleanProperty("fixed") ?: false
    }

    /**
     * This tests the type property of the geojson feature, while connector filtering above uses
     * the model Feature's isConnector.
     */
    private fun com.mapbox.geojson.Feature.isConnector(): Boolean {
        return this.getStringProperty("type") == "outdoor_connector"
    }
}
