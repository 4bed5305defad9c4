/*
 * Plays the app side of a route in tests. It records every route and route event the library
 * sends, builds route configurations to a feature given by id, and finds, starts and walks routes.
 * start and find wait for a new entry in routes. walk feeds positions along each node's line into
 * updateUserLocation and collects what comes back, so tests can read both the events and the
 * returned positions.
 */
package io.prinedex.mapbox.navigation

import android.location.Location
import com.mapbox.geojson.LineString
import com.mapbox.turf.TurfMeasurement
import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteCallback
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType

/**
 * The app's side of a route: records what reaches RouteCallback, and walks a route as the user's
 * positions would come in.
 */
class RouteRecorder(private val library: ProximiioMapbox) : RouteCallback {
    data class Event(val type: RouteUpdateType, val text: String?, val additionalText: String?)

    /**
     * Holds nulls too, since onRoute may pass one; start and find assert that the route is
     * non-null.
     */
    val routes = mutableListOf<Route?>()
    val events = mutableListOf<Event>()

    override fun onRoute(route: Route?) {
        routes += route
    }

    override fun routeEvent(eventType: RouteUpdateType, text: String?, additionalText: String?, data: RouteUpdateData?) {
        events += Event(eventType, text, additionalText)
    }

    /**
     * The destination must be a synced feature id, or first throws. With lat null, no start is
     * set.
     */
    fun configuration(to: String, lat: Double? = 60.17, lng: Double = 24.9401): RouteConfiguration {
        val builder = RouteConfiguration.Builder().setDestination(library.features.value!!.first { it.id == to })
        return (if (lat == null) builder else builder.setStart(lat, lng, 0)).build()
    }

    /** Finds and starts a route, and waits for it. */
    fun start(to: String): Route {
        library.routeFindAndStart(configuration(to), this)
        // Any recorded route ends the wait, so on a fresh recorder this returns the first route
        // found.
        TestLibrary.idleUntil { routes.isNotEmpty() }
        return routes.last()!!
    }

    /** Finds a route without starting it, and waits for it. */
    fun find(to: String): Route {
        // The count is taken before the search, so only a route added by this call ends the wait.
        val count = routes.size
        library.routeFind(configuration(to), this)
        TestLibrary.idleUntil { routes.size > count }
        return routes.last()!!
    }

    /** Positions every [step] meters along the route's lines, from [fromMeters] up to [toMeters]. */
    fun walk(route: Route, fromMeters: Double = 0.0, toMeters: Double = Double.MAX_VALUE, step: Double = 1.0): List<Location?> {
        val returned = mutableListOf<Location?>()
        var walked = 0.0
        for (node in route.nodeList) {
            // Nodes without a line are skipped, and the level is set before a node's positions so
            // that each lands on that node's floor.
            val line = node.lineStringFeatureTo?.geometry() as? LineString ?: continue
            library.updateUserLevel(node.level)
            val length = TurfMeasurement.length(line, "meters")
            // The stops are 0, step, 2·step and so on below the length, then the length itself;
            // for example, a 2.5 m line with 1 m steps gives 0, 1, 2 and 2.5.
            val stops = generateSequence(0.0) { it + step }.takeWhile { it < length } + length
            for (along in stops) {
                // The range is inclusive and measured from the start of the route. Equal from and
                // to values give one spot, or two where one line ends and the next begins at that
                // distance.
                if (walked + along in fromMeters..toMeters) {
                    val point = TurfMeasurement.along(line, along, "meters")
                    returned += library.updateUserLocation(point.latitude(), point.longitude(), 1.0)
                }
            }
            // Added after the line's stops, so the next node's stops continue from this running
            // total.
            walked += length
        }
        return returned
    }
}
