/*
 * Finds indoor routes, then tracks a user's progress along the active route, while a Guidance
 * object handles instructions and speech and NavigationMapboxPathManager draws the completed and
 * remaining path. routeFind runs the Router off the main thread and moves back to Dispatchers.Main
 * to set the shared route state, and then either starts or previews the result. While a route is
 * started, every updateUserLocation call snaps the position onto the route, checks whether the
 * route is finished, redraws the path and forwards progress to guidance, or triggers a reroute
 * through routeFind. Most settings are stored locally or passed straight to Guidance, and feature
 * and campus lists are pushed to both Guidance and Router. Each route search is also written to
 * the wayfinding log database.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.location.Location
import android.speech.tts.TextToSpeech
import android.util.Log
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.turf.TurfJoins
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteCallback
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.UnitConversion
import io.prinedex.mapbox.navigation.router.Router
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.withContext

/**
 * Routing and progress tracking behind NavigationInterface; the coroutines it launches itself run
 * on Dispatchers.Default, while route state is changed only inside withContext(Dispatchers.Main)
 * blocks or by the caller's thread.
 */
internal class Navigation(val context: Context,
                          private val routeStartedCallback: OnRouteStartedCallback,
                          private val onRouteUpdate: OnRouteUpdate,
                          authToken: String
) : NavigationInterface,
    CoroutineScope {

    /**
     * Called from routeStart once a route becomes active, after guidance has been told about it.
     */
    interface OnRouteStartedCallback {
        fun routeStarted(route: Route)
    }

    /**
     * Passed to Guidance, which reports route update events through it.
     */
    interface OnRouteUpdate {
        fun routeUpdate(routeUpdateType: RouteUpdateType)
    }

    /**
     * Floor passed to findNearestPointOnRoute and stamped on reroute start points; set only
     * through updateUserLevel.
     */
    private var level = 0
    /**
     * Last location handed in or produced by updateUserLocation; routeStart reuses it as the
     * starting position.
     */
    private var location: Location? = null
    private var routeStarted = false
    private var routePreview = false
    /**
     * Index of the route node the user was last snapped to; it is passed back into the next
     * findNearestPointOnRoute call and bounds the waypoint count on reroute.
     */
    private var routeLastNodeIndex = 0
    private var routeLastLocation: Point? = null
    private var callback: RouteCallback? = null
    /**
     * Coroutine of the current routeFind search; it is cancelled when a new search begins or the
     * route is cancelled.
     */
    private var wayfindingJob: Job? = null

    var guidance = Guidance(context, onRouteUpdate)
    val mapboxManager = NavigationMapboxPathManager()

    internal var route: Route? = null
    private var router: Router = Router(context, authToken)
    internal var featureList = listOf<Feature>()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    fun onStart() {
        guidance.onStart()
    }

    fun onStop() {
        guidance.onStop()
    }

    /**
     * True from the start of routeFind until its result is handled; while set, routeFind ignores
     * new requests and updateUserLocation only stores the location.
     */
    var routeCalculating = false
    private var routeFinishThreshold = 1.5
    internal var routeRerouteEnabled = true
    private var routeRerouteThreshold = 5.0
    private var routeSnappingEnabled = true
    private var routeSnappingThreshold = 5.0
    private var routePathFixDistance = 1.0
    private val routeCalculationJob: CompletableJob = Job()
    private val routeCalculationScope = CoroutineScope(newFixedThreadPoolContext(4, "routeCalculationScope"))
    /**
     * Larger of the finish threshold and guidance's immediate step threshold, e.g. 1.5 and 3.0
     * gives 3.0, so a route is never finished farther out than the final instruction would fire.
     */
    private val effectiveFinishThreshold: Double
        get() = max(this.routeFinishThreshold, guidance.stepImmediateThreshold)
    /**
     * When snapping is on, rerouting waits until the user is beyond both thresholds, e.g. reroute
     * 5.0 and snapping 8.0 gives 8.0; with snapping off it is just the reroute threshold.
     */
    internal val effectiveRerouteThreshold: Double
        get() = if (this.routeSnappingEnabled) max(
            this.routeRerouteThreshold,
            this.routeSnappingThreshold
        ) else this.routeRerouteThreshold


    override fun setStepImmediateThreshold(thresholdInMeters: Double) {
        guidance.stepImmediateThreshold = thresholdInMeters
    }

    override fun setStepPreparationThreshold(thresholdInMeters: Double) {
        guidance.stepPreparationThreshold = thresholdInMeters
    }

    override fun setRouteFinishThreshold(thresholdInMeters: Double) {
        this.routeFinishThreshold = thresholdInMeters
    }

    fun setRerouteEnabled(enabled: Boolean) {
        this.routeRerouteEnabled = enabled
    }

    fun setRerouteThreshold(thresholdInMeters: Double) {
        this.routeRerouteThreshold = thresholdInMeters
    }

    override fun setUserLocationToRouteSnappingEnabled(enabled: Boolean) {
        this.routeSnappingEnabled = enabled
    }

    override fun setUserLocationToRouteSnappingThreshold(thresholdInMeters: Double) {
        this.routeSnappingThreshold = thresholdInMeters
    }

    fun setRoutePathFixDistance(distanceInMeters: Double) {
        this.routePathFixDistance = distanceInMeters
    }

    fun setMapboxMap(mapboxMap: MapboxMap) {
        this.mapboxManager.setMapboxMap(mapboxMap)
    }

    fun onTranslationUpdated(translation: GuidanceTranslation) {
        this.guidance.onTranslationUpdated(translation)
    }

    fun onMapDestroy() {
        this.mapboxManager.setMapboxMap(null)
    }

    override fun setUnitConversion(conversion: UnitConversion) = this.guidance.setUnitConversion(conversion)

    /**
     * Keeps a copy for logRouteSearch's segment lookup and forwards the same list to guidance and
     * router.
     */
    fun updateFeatureList(featureList: List<Feature>) {
        this.featureList = featureList
        this.guidance.updateFeatureList(featureList)
        this.router.updateFeatureList(featureList)
    }

    fun updateCampusList(campustList: List<Campus>) {
        this.router.updateCampusList(campustList)
    }

    override fun hazardCallback(callback: NavigationInterface.HazardCallback?) {
        guidance.hazardCallback(callback)
    }

    override fun ttsHazardAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidance.ttsHazardAlert(enabled, metadataKeys)
    }

    override fun segmentCallback(callback: NavigationInterface.SegmentCallback?) {
        guidance.segmentCallback(callback)
    }

    override fun decisionCallback(callback: NavigationInterface.DecisionCallback?) {
        guidance.decisionCallback(callback)
    }

    override fun ttsSegmentAlert(enterEnabled: Boolean, exitEnabled: Boolean, metadataKeys: List<Int>) {
        guidance.ttsSegmentAlert(enterEnabled, exitEnabled, metadataKeys)
    }

    override fun ttsDecisionAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidance.ttsDecisionAlert(enabled, metadataKeys)
    }

    override fun ttsLevelChangerMetadataKeys(metadataKeys: List<Int>) {
        guidance.ttsLevelChangerMetadataKeys(metadataKeys)
    }

    override fun ttsHeadingCorrectionThresholds(thresholdMeters: Double, thresholdDegrees: Double) {
        guidance.ttsHeadingCorrectionThresholds(thresholdMeters, thresholdDegrees)
    }

    override fun ttsLandmarkAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidance.ttsLandmarkAlert(enabled, metadataKeys)
    }

    override fun landmarksCallback(callback: NavigationInterface.LandmarkCallback?) {
        guidance.landmarkCallback(callback)
    }

    fun levelOverrideMap(map: Map<Int, Int>?) {
        guidance.levelOverrideMap(map)
    }

    fun ttsDestinationMetadataKeys(metadataKeys: List<Int>) {
        guidance.destinationMetadataKeys(metadataKeys)
    }

    override fun ttsEnable(tts: TextToSpeech) = guidance.ttsEnable(tts)

    override fun ttsDisable() = guidance.ttsDisable()

    override fun ttsHeadingCorrectionEnabled(enabled: Boolean) {
        guidance.ttsHeadingCorrectionEnabled(enabled)
    }

    override fun ttsRepeatLastInstruction() {
        guidance.ttsRepeatLastInstruction()
    }

    override fun ttsReassuranceInstructionEnabled(enabled: Boolean) {
        guidance.ttsReassuranceInstructionEnabled(enabled)
    }

    override fun ttsReassuranceInstructionDistance(distance: Double) {
        guidance.ttsReassuranceInstructionDistance(distance)
    }

    /**
     * Finds a route without touching the active route state, on its own four-thread pool, so it
     * does not cancel or block a routeFind search.
     */
    fun routeCalculate(routeConfiguration: RouteConfiguration, callback: RouteCallback) {
        routeCalculationScope.launch {
            val resultOrError = router.findRoute(routeConfiguration)

            // Static instructions are generated on the worker thread before the result is
            // delivered on the main thread.
            resultOrError.route?.let { calculatedRoute ->
                guidance.generateStaticRouteInstructions(calculatedRoute)
            }

            withContext(Dispatchers.Main) {
                // An error is reported with an empty message and no route is delivered.
                if (resultOrError.error != null) {
                    callback.routeEvent(resultOrError.error,"")
                    return@withContext
                }

                val calculatedRoute = resultOrError.route ?: error("")

                callback.onRoute(calculatedRoute)
            }
        }
    }

    /**
     * Starts a route search and, once it succeeds, starts or previews the route (startRoute wins
     * when both flags are set); isReroute only marks the log entry.
     */
    fun routeFind(routeConfiguration: RouteConfiguration, previewRoute: Boolean, startRoute: Boolean, routeCallback: RouteCallback?, isReroute: Boolean = false) {
        Log.d("NAVIGATION_LOOP","Navigation starting calculation")

        // A request that arrives while another search is running is dropped, not queued, so
        // reroutes triggered by repeated location updates do not pile up.
        if (routeCalculating) return

        guidance.routeCallback = routeCallback
        guidance.onRouteCalculating()

        this.callback = routeCallback
        this.routeCalculating = true
        // The previous route stops being tracked at once; updateUserLocation just stores positions
        // until the new result is handled.
        this.routeStarted = false
        this.routePreview = false

        // Only one search runs at a time; an earlier job that is still running is cancelled before
        // the new one starts.
        wayfindingJob?.cancel()

        wayfindingJob = launch {
            val resultOrError = router.findRoute(routeConfiguration)

            if (resultOrError.error != null) {
                withContext(Dispatchers.Main) {
                    this@Navigation.routeCalculating = false
                    callback?.routeEvent(resultOrError.error, "")
                }
                return@launch
            }

            // A null route with no error clears the drawn path and then throws inside the
            // main-thread block.
            val calculatedRoute = resultOrError.route ?: run {
                withContext(Dispatchers.Main) {
                    this@Navigation.routeCalculating = false
                    mapboxManager.update(emptyList(), emptyList())
                    error("Route is null, but no error was returned!")
                }
            }

            guidance.generateStaticRouteInstructions(calculatedRoute)

            // Logging is launched as its own coroutine and does not delay delivery of the route.
            logRouteSearch(routeConfiguration, calculatedRoute, isReroute)

            withContext(Dispatchers.Main) {
                route = calculatedRoute

                // A route whose first node lies more than the effective reroute threshold from the
                // requested start is rejected: guidance gets ROUTE_NOT_FOUND and all route data is
                // cleared, which sets route back to null.
                if (routeRerouteEnabled && calculatedRoute.nodeList[0].coordinates.pointToPointDistance(routeConfiguration.start!!.geometry() as Point) > effectiveRerouteThreshold) {
                    routeCalculating = false
                    guidance.onRouteUpdateEvent(RouteUpdateType.ROUTE_NOT_FOUND)
                    clearRouteData()
                } else {
                    this@Navigation.routeCalculating = false

                    if (startRoute) {
                        routeStart()
                    } else if (previewRoute) {
                        routePreview()
                    }
                }

                // Receives the field, not the calculated route, so it is null when the route was
                // rejected above.
                routeCallback?.onRoute(route)
            }
        }
    }

    /**
     * Draws the whole route as remaining path; it returns false when a route is already started or
     * none is loaded.
     */
    override fun routePreview(): Boolean {
        if (routeStarted) {
            return false
        }

        if (this.route == null) {
            return false
        }

        Log.d("Navigation", "route: previewed")
        this.routePreview = true
        mapboxManager.update(emptyList(), route!!.getLineStringFeatureList())
        return true
    }

    /**
     * Starts a route calculated elsewhere, such as by routeCalculate, replacing any current route
     * without cancelling a running search.
     */
    fun routeStart(route: Route, routeCallback: RouteCallback?): Boolean {
        Log.d("Navigation", "route: start")
        guidance.routeCallback = routeCallback
        this.route = route
        return routeStart()
    }

    override fun routeStart(): Boolean {
        Log.d("Navigation", "route: start")
        if (route == null) {
            return false
        }

        // Progress is reset so snapping searches from the start of the new route.
        routeStarted = true
        routeLastNodeIndex = 0
        routeLastLocation = null
        guidance.onRouteStarted(route!!)
        routeStartedCallback.routeStarted(route!!)

        val nearestPoint = route!!.nodeList.first().coordinates.toLocation()

        // Runs one update straight away, from the last known location or, without one, the first
        // route node, so snapping and guidance begin at once.
        updateUserLocation(this.location ?: nearestPoint)
        Log.d("Navigation", "route: starting")
        return true
    }

    /**
     * Returns the location the app should show: the snapped point when snapping applies, otherwise
     * the raw location.
     */
    override fun updateUserLocation(location: Location?): Location? {
        if (!routeStarted || routeCalculating || route == null) {
            this.location = location
            return location
        }

        if (location == null) {
            return null
        }

        var updatedLocation = location

        // Null when no nearest point is found; that forces a reroute when rerouting is enabled.
        val snappingPoint = route!!.findNearestPointOnRoute(location, level, routeLastNodeIndex)
        Log.d("Navigation","route snapping distance: ${snappingPoint?.distance}")

        // Rerouting
        if (this.routeRerouteEnabled && (snappingPoint == null || snappingPoint!!.distance > effectiveRerouteThreshold)) {
            Log.d("Navigation","route: update - forced recalculating")

            val reroutePoint = com.mapbox.geojson.Feature.fromGeometry(location.toPoint())
            reroutePoint.setLevel(level)

            var waypointCount = 0
            // Counts waypoints among the nodes already passed, so the updated configuration can
            // account for the waypoints already reached.
            route!!.nodeList.subList(0,routeLastNodeIndex).forEach { node ->
                if (node.isWaypoint) {
                    waypointCount += 1
                }
            }

            val routeConfig = route!!.configuration.getUpdatedConfig(reroutePoint, waypointCount)
            // Reroute starts the new route as soon as it is found; the raw location is returned
            // unchanged in the meantime.
            routeFind(routeConfig, false, true, callback, true)
            this.location = location
            return location
        }

        snappingPoint?.let { routeNearestPoint ->

            if (this.routeSnappingEnabled && routeNearestPoint.distance <= routeSnappingThreshold) {
                val fixedPositionMarker = location.extras?.getBoolean("io.prinedex.fixedPosition")
                // A location marked with the fixed position extra is never moved onto the route.
                if (fixedPositionMarker != true) {
                    // The snapped location keeps the reported accuracy but takes its bearing from
                    // the route direction at that point.
                    updatedLocation = routeNearestPoint.position.toLocation().apply {
                        accuracy = location.accuracy
                        bearing = routeNearestPoint.bearing.toFloat()
                    }
                }
            }

            routeLastNodeIndex = routeNearestPoint.index
            routeLastLocation = routeNearestPoint.position

            val routeFinished = this.isRouteFinished(routeNearestPoint)

            // Finishing clears route state before guidance is told, so later updates only store
            // the location.
            if (routeFinished) {
                Log.d("Navigation","route: update - route is finished")
                clearRouteData()
                guidance.onRouteFinished()
            } else {
                Log.d("Navigation","route: update - snapping")

                // Both halves are split at the snapped position, so the drawn path changes exactly
                // where the user stands.
                val completedRoute = route!!.getLineStringListUntil(routeNearestPoint.index, routeNearestPoint.position)
                val remainingRoute = route!!.getLineStringListFrom(routeNearestPoint.index, routeNearestPoint.position)

                Log.d("Navigation","completed route ${completedRoute.size} remaining route ${remainingRoute.size}")

                mapboxManager.update(completedRoute, remainingRoute)
                // Guidance receives both the snapped and the raw location.
                guidance.onRouteUpdate(routeNearestPoint.index, routeNearestPoint.position.toLocation(), location)
            }
        }

        this.location = updatedLocation
        return updatedLocation
    }

    override fun updateUserLevel(level: Int) {
        this.level = level
    }

    /**
     * Stops a running search even when no route exists yet; guidance is only notified when there
     * was a route to cancel.
     */
    override fun routeCancel() {
        wayfindingJob?.cancel()
        routeCalculating = false
        if (route == null) {
            return
        }

        clearRouteData()
        guidance.onRouteCanceled()
    }

    /**
     * Resets all route state and empties both drawn path layers; it does not cancel a running
     * search.
     */
    fun clearRouteData() {
        route = null
        routeCalculating = false
        routeStarted = false
        routePreview = false
        mapboxManager.update(emptyList(), emptyList())
    }

    /**
     * Finished only when the snapped point is on the last node that has a path and within the
     * effective finish threshold of the final node, e.g. threshold 3.0 and a distance of 2.4
     * finishes, 3.1 does not.
     */
    private fun isRouteFinished(nearestPoint: Route.RouteNearestPoint): Boolean {
        if (this.route!!.lastNodeWithPathIndex != nearestPoint.index)
            return false

        if (nearestPoint.position.pointToPointDistance(this.route!!.nodeList.last().coordinates) > effectiveFinishThreshold)
            return false

        return true
    }

    /**
     * Writes one WayfindingLog row per search in the background; the start must be a Point feature
     * with a numeric "level" property, while a non-Point destination is logged at 0.0, 0.0.
     */
    private fun logRouteSearch(configuration: RouteConfiguration,
                               route: Route?,
                               rerouted: Boolean) {
        launch(Dispatchers.Default) {
            val startLatitude = (configuration.start!!.geometry() as Point) .latitude()
            val startLongitude = (configuration.start!!.geometry() as Point).longitude()
            val startLevel = configuration.start!!.getNumberProperty("level").toInt()

            val destinationPoint = configuration.destination.geometry() as? Point
            val destinationLatitude = destinationPoint?.latitude() ?: 0.0
            val destinationLongitude = destinationPoint?.longitude() ?: 0.0
            val destinationLevel = configuration.destination.getLevel()
            val destinationTitle = route?.destinationTitle
            val routeFinished = route != null

            // Filter only the segments that contain start
            val candidateSegments = featureList.filter {
                it.type == ProximiioFeatureType.SEGMENT &&
                        it.level != null &&
                        it.level == startLevel &&
                        (configuration.start.geometry() is Point) &&
                        it.featureGeometry?.isPointInsidePolygon(configuration.start.geometry() as Point) == true
            }.sortedWith(object : Comparator<Feature> {
                override fun compare(arg0: Feature, arg1: Feature): Int {
                    val priorityA =  if (arg1.featureProperties?.has("priority") == true ) {
                        arg1.featureProperties!!.get("priority").asInt
                    } else {
                        0
                    }
                    val priorityB =  if (arg0.featureProperties?.has("priority") == true )  {
                        arg0.featureProperties!!.get("priority").asInt
                    } else {
                        0
                    }

                    // Arguments are swapped so that higher priority sorts first
                    return compareValues(priorityA, priorityB)
                }
            })

            // The highest-priority containing segment is logged as the start segment; with none,
            // its id and title are logged as null.
            val selectedSegment = candidateSegments.firstOrNull()

            // Log route search parameters
            val nodeArray = route?.nodeList?.map { arrayOf<Number>(it.coordinates.longitude(), it.coordinates.latitude(), it.level) } ?: listOf()
            val log = WayfindingLog(
                arrayOf(startLongitude, startLatitude),
                startLevel,
                selectedSegment?.id,
                selectedSegment?.title,
                configuration.destination.id(),
                destinationTitle,
                arrayOf(destinationLongitude, destinationLatitude),
                destinationLevel,
                routeFinished,
                configuration.wayfindingOptions.avoidBarriers,
                configuration.wayfindingOptions.avoidElevators,
                configuration.wayfindingOptions.avoidEscalators,
                configuration.wayfindingOptions.avoidNarrowPaths,
                configuration.wayfindingOptions.avoidRamps,
                configuration.wayfindingOptions.avoidStaircases,
                configuration.wayfindingOptions.avoidTicketGates,
                rerouted,
                nodeArray)
            // The database is soft-closed straight after the insert, once per logged search.
            ProximiioDatabase.getInstance(context.applicationContext).wayfindingLogDao().insert(log)
            ProximiioDatabase.softClose()
        }
    }

    /**
     * Only Polygon and MultiPolygon geometries can contain the point; any other geometry type
     * gives false.
     */
    private fun Geometry.isPointInsidePolygon(point: Point): Boolean {
        return (this is MultiPolygon && TurfJoins.inside(point, this)) || (this is Polygon && TurfJoins.inside(point, this))
    }

}
