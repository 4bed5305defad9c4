/*
 * Replays a Route by stepping along its node line strings on a Handler timer and pushes the
 * simulated location and level into ProximiioMapbox. onRouteStarted saves the real location and
 * levels, resets progress and posts eventRunnable at once. Each event places the user, moves one
 * floor, or advances, then fetches the next point with getNext and reposts itself. While a run is
 * in progress, the three update filters return simulated values. The saved state is restored after
 * getNext runs out, after a route-end update, or at once when setEnabled(false) is called;
 * setEnabled(true) must come before onRouteStarted.
 */
package io.prinedex.mapbox.util

import android.location.Location
import android.os.Handler
import android.util.Log
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteUpdateType

class RouteSimulationPlayer(private var proximiioMapbox: ProximiioMapbox) {

    /**
     * The no-argument Handler binds to the creating thread's Looper, so every runnable runs on
     * that thread.
     */
    private val handler = Handler()

    /**
     * Real state saved by onRouteStarted and restored by onFinishedRunnable.
     */
    private var backupUserLocation: Location? = null
    private var backupUserLevel: Int = 0
    private var backupDisplayLevel: Int = 0
    /**
     * Stays null until the first event runs, so updateUserLocation passes real fixes through until
     * then.
     */
    private var currentLocation: Location? = null
    private var currentLevel: Int = 0

    private var completedDistance: Double = 0.0
    /**
     * Null means the next event must place the user on the first node.
     */
    private var currentStep: Result? = null
    private var route: Route? = null

    /**
     * enabled allows a simulation to start; inProgress is true from start until the restore runs.
     */
    private var enabled: Boolean = false
    private var inProgress: Boolean = false

    private var routeSimulationCallback: RouteSimulationCallback? = null

    private val eventRunnable = Runnable {
        var levelChanged = false
        if (currentStep == null) {
            // Requires route to be set and its node list to be non-empty.
            currentLevel = route!!.nodeList[0].level
            currentLocation = toLocation(route!!.nodeList[0].coordinates)
            proximiioMapbox.updateDisplayLevel(currentLevel)
            proximiioMapbox.updateUserLevel(currentLevel)
            Log.d(TAG, "event: initial setup")
        } else if (currentStep!!.level != currentLevel) {
            levelChanged = true
            val levelChange = currentStep!!.level - currentLevel
            val direction = if (levelChange < 0) {
                -1
            } else {
                1
            }
            currentLevel += direction
            proximiioMapbox.updateDisplayLevel(currentLevel)
            proximiioMapbox.updateUserLevel(currentLevel)
            Log.d(TAG, "event: level change")
        } else {
            currentLocation = currentStep!!.location
            proximiioMapbox.updateDisplayLevel(currentLevel)
            proximiioMapbox.updateUserLevel(currentLevel)
            Log.d(TAG, "event: advance")
        }

        proximiioMapbox.updateUserLocation(currentLocation)

        // getNext is called on every event, including floor changes, so progress advances 0.45 m
        // each time.
        val nextStep = getNext()
        currentStep = nextStep
        if (nextStep == null) {
            onFinished()
        } else if (!levelChanged) {
            if (nextStep.level == currentLevel) {
                replayScheduleNext(370)
            } else {
                replayScheduleNext(3000)
            }
        } else {
            replayScheduleNext(3000)
        }

        routeSimulationCallback?.update(currentLevel, currentLocation, false)
    }

    private val onFinishedRunnable = Runnable {
        inProgress = false
        proximiioMapbox.updateUserLocation(backupUserLocation)
        proximiioMapbox.updateUserLevel(backupUserLevel)
        proximiioMapbox.updateDisplayLevel(backupDisplayLevel)
        routeSimulationCallback?.update(backupUserLevel, backupUserLocation, true)
    }

    fun setEnabled(enabled: Boolean, routeSimulationCallback: RouteSimulationCallback?) {
        this.enabled = enabled
        this.routeSimulationCallback = routeSimulationCallback
        // Disabling mid-route cancels pending events and restores state at once, without the 3 s
        // delay.
        if (!enabled && inProgress) {
            handler.removeCallbacks(eventRunnable)
            handler.removeCallbacks(onFinishedRunnable)
            onFinishedRunnable.run()
        }
    }

    fun onRouteStarted(simulationRoute: Route) {
        if (!enabled) {
            return
        }

        backupUserLocation = proximiioMapbox.userLocation
        backupUserLevel = proximiioMapbox.userLevel
        backupDisplayLevel = proximiioMapbox.displayLevel

        completedDistance = 0.0
        currentStep = null
        inProgress = true

        route = simulationRoute

        // Drops runnables left from an earlier run, so only one timeline plays.
        handler.removeCallbacks(eventRunnable)
        handler.removeCallbacks(onFinishedRunnable)
        replayScheduleNext(0)
        Log.d(TAG, "Starting route")
    }

    fun updateUserLocation(newLocation: Location?): Location? {
        return if (inProgress && currentLocation != null) {
            currentLocation
        } else {
            newLocation
        }
    }

    fun updateUserLevel(newLevel: Int): Int {
        return if (inProgress) {
            currentLevel
        } else {
            newLevel
        }
    }

    fun updateDisplayLevel(newLevel: Int): Int {
        return if (inProgress) {
            currentLevel
        } else {
            newLevel
        }
    }

    fun onNavigationUpdate(routeUpdateType: RouteUpdateType) {
        if (routeUpdateType.isRouteEnd) {
            onFinished()
        }
    }

    private fun onFinished() {
        if (!enabled) {
            return
        }

        handler.removeCallbacks(eventRunnable)
        // inProgress stays true until the restore, so the filters keep reporting simulated values
        // for those 3000 ms.
        handler.postDelayed(onFinishedRunnable, 3000L)
    }

    private fun replayScheduleNext(delay: Long) {
        // Removing first keeps at most one pending event.
        handler.removeCallbacks(eventRunnable)
        handler.postDelayed(eventRunnable, delay)
    }

    data class Result(
        val location: Location,
        val level: Int
    )

    // Advances the simulated position by a fixed step and returns the point reached on the route.
    fun getNext(): Result? {
        /**
         * The distance is cumulative and measured in meters, matching the unit passed to along
         * below.
         */
        completedDistance += 0.45
        Log.d(TAG, "Step: completed distance $completedDistance")

        val nodeList = route!!.nodeList
        var node: Route.RouteNode? = null

        var routeDistance = 0.0
        var nodeDistanceTo = 0.0

        for (nodeItem in nodeList) {
            // Nodes without a line string add no distance and are never chosen.
            routeDistance += if (nodeItem.lineStringFeatureTo != null) nodeItem.distanceFromLastNode else 0.0
            // The first node whose cumulative end reaches completedDistance wins; with node
            // distances 1.0 and 2.0 and a progress of 1.35, the second node is chosen at a running
            // total of 3.0.
            if (completedDistance <= routeDistance) {
                if (nodeItem.lineStringFeatureTo != null) {
                    node = nodeItem
                    nodeDistanceTo = routeDistance
                    break
                }
            }
        }

        if (node == null) {
            // Progress is past the last segment, which ends the simulation.
            return null
        }

        Log.d(TAG, "Step: node index ${nodeList.indexOf(node)}")

        /**
         * The offset into the segment is its length minus what remains to its end; in the example,
         * 2.0 − (3.0 − 1.35) gives 0.35 m.
         */
        val newLocation = TurfMeasurement.along(node.lineStringFeatureTo!!.geometry() as LineString, node.distanceFromLastNode - (nodeDistanceTo - completedDistance), "meters")

        return Result(toLocation(newLocation), node.level)
    }

    private fun toLocation(point: Point): Location {
        // Only latitude and longitude are set; accuracy, altitude and time keep the Location
        // defaults.
        val location = Location("")
        location.latitude = point.latitude()
        location.longitude = point.longitude()
        return location
    }

    companion object {
        private const val TAG = "RouteSimulationPlayer"
    }

}
