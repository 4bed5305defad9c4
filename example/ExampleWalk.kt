/*
 * Uses the library end to end on Robolectric. It syncs features from a local API server, searches
 * for a destination and starts a route from a fixed position and level. It then feeds positions
 * along every segment of the route until the library reports FINISHED. One RouteCallback carries
 * the results back: onRoute stores the route and prints its nodes, and routeEvent prints each
 * event and sets the finished flag. waitFor keeps running the main looper until each of those
 * states is reached, so the steps happen strictly in this order.
 */
package io.prinedex.example

import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.mapbox.geojson.LineString
import com.mapbox.turf.TurfMeasurement
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteCallback
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.SyncStatus
import io.prinedex.stubs.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The library used as an app uses it, on Robolectric: sync from the API replacement, search, route
 * and a walk to the destination with the guidance printed. Run with `mvn -B -P example test`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleWalk {
    /**
     * Runs the main looper every 10 ms until condition holds. After 30 seconds check throws an
     * IllegalStateException with the message timed out, which fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun walk() {
        val server = ApiServer(File("example/data")).start()
        val app = RuntimeEnvironment.getApplication()
        // With SynchronousExecutor, any work enqueued during the test runs at once on the thread
        // that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        val proximiio = ProximiioMapbox.getInstance(app, server.makeToken())
        proximiio.onStart()
        // Waits for both the finished initial sync and a non-empty feature list before anything is
        // searched or routed.
        waitFor { proximiio.syncStatus.value == SyncStatus.INITIAL_FINISHED && proximiio.features.value!!.isNotEmpty() }
        println("Synced ${proximiio.features.value!!.size} features, ${proximiio.amenities.value!!.size} amenities")

        // first() throws NoSuchElementException when the search for meeting returns nothing, which
        // fails the test.
        val destination = proximiio.search("meeting").first()
        println("Search 'meeting': ${destination.title} on level ${destination.level}")

        var route: Route? = null
        var finished = false
        val callback = object : RouteCallback {
            override fun onRoute(found: Route?) {
                // A null route returns early and leaves route unset, so the waitFor below keeps
                // waiting until it times out.
                route = found ?: return
                println("Route: %.1f m".format(found.distanceMeters))
                found.nodeList.forEach {
                    // distanceFromLastNode is printed with one decimal. A node with no instruction
                    // prints nothing after the colon.
                    println("  level ${it.level} ${it.direction} after %.1f m: ${it.instruction?.joinToString(" ") ?: ""}".format(it.distanceFromLastNode))
                }
            }

            override fun routeEvent(eventType: RouteUpdateType, text: String?, additionalText: String?, data: RouteUpdateData?) {
                // additionalText is added in parentheses only when it is non-empty. For example,
                // text Turn left with additional text 5 m ends the line with Turn left (5 m).
                println("Event $eventType: ${text ?: ""}${additionalText?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""}")
                if (eventType == RouteUpdateType.FINISHED) finished = true
            }
        }
        proximiio.updateUserLocation(60.17, 24.9401, 1.0)
        proximiio.updateUserLevel(0)
        proximiio.routeFindAndStart(RouteConfiguration.Builder().setDestination(destination).build(), callback)
        waitFor { route != null }

        // Walks the route's lines a meter at a time, changing level where the route does.
        for (node in route!!.nodeList) {
            // Nodes whose lineStringFeatureTo has no LineString geometry are skipped, and the
            // level is set before walking each remaining segment.
            val line = node.lineStringFeatureTo?.geometry() as? LineString ?: continue
            proximiio.updateUserLevel(node.level)
            val length = TurfMeasurement.length(line, "meters")
            // Positions fall every whole metre below the length, then at the exact end. A 3.4 m
            // line gives 0, 1, 2, 3 and 3.4, a 3.0 m line gives 0, 1, 2 and 3, and a zero-length
            // line still gives its single end point.
            for (along in generateSequence(0.0) { it + 1.0 }.takeWhile { it < length } + length) {
                val point = TurfMeasurement.along(line, along, "meters")
                proximiio.updateUserLocation(point.latitude(), point.longitude(), 1.0)
                // Runs what each position update posted to the main looper before the next
                // position is sent.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        waitFor { finished }
        proximiio.onStop()
        server.stop()
    }
}
