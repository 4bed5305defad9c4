/*
 * Drives routes on the example building through RouteRecorder and checks the route events and the
 * returned positions. The cases are a full walk with turn announcements and arrival, canceled and
 * failed searches, coordinate destinations, snapping and rerouting, preview, cancel, unit
 * conversion and route simulation. setUp starts a fresh library and recorder for each test, and
 * tearDown stops it. Positions go in through updateUserLocation, whose returned Location shows
 * whether the position was snapped to the route or passed through unchanged.
 */
package io.prinedex.mapbox.navigation

import android.location.Location
import android.os.Looper
import com.mapbox.geojson.Point
import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteStepDirection
import io.prinedex.mapbox.library.RouteUpdateType.CALCULATING
import io.prinedex.mapbox.library.RouteUpdateType.CANCELED
import io.prinedex.mapbox.library.RouteUpdateType.DIRECTION_IMMEDIATE
import io.prinedex.mapbox.library.RouteUpdateType.DIRECTION_NEW
import io.prinedex.mapbox.library.RouteUpdateType.DIRECTION_SOON
import io.prinedex.mapbox.library.RouteUpdateType.FINISHED
import io.prinedex.mapbox.library.RouteUpdateType.RECALCULATING
import io.prinedex.mapbox.library.RouteUpdateType.ROUTE_NOT_FOUND
import io.prinedex.mapbox.library.UnitConversion
import io.prinedex.mapbox.util.RouteSimulationCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt

/**
 * Following a started route on the shared test building: along the level 0 corridor 14 m east,
 * then left (north) to the Cafe.
 */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private lateinit var library: ProximiioMapbox
    private lateinit var app: RouteRecorder

    @Before
    fun setUp() {
        library = TestLibrary.start(File("example/data"))
        app = RouteRecorder(library)
    }

    @After
    fun tearDown() = TestLibrary.stop()

    @Test
    fun startedRouteWalkedToItsEnd() {
        // With a 5 m preparation threshold and 1 m steps, the first DIRECTION_SOON is expected to
        // read 4 meters.
        library.setStepPreparationThreshold(5.0)
        val route = app.start("poi-cafe")
        val returned = app.walk(route)

        val types = app.events.map { it.type }
        // The first events are the calculating text and the first direction, and the last one is
        // the arrival.
        assertEquals(listOf(CALCULATING, DIRECTION_NEW), types.take(2))
        assertEquals(FINISHED, types.last())
        assertTrue(app.events[1].text!!.matches(Regex("In \\d+ meters, turn left\\.")))
        assertEquals("In 4 meters, turn left.", app.events.first { it.type == DIRECTION_SOON }.text)
        assertTrue(app.events.any { it.type == DIRECTION_IMMEDIATE && it.text == "Turn left now." })
        // The arrival text names the destination's title and gives its direction as a clock
        // position.
        assertEquals("You have arrived at Cafe. Your destination is at 12 o'clock.", app.events.last().text)
        // No template placeholder may be left unfilled in any text.
        assertTrue(app.events.none { "{{" in "${it.text}${it.additionalText}" })
        // The positions come back snapped to the route, with its bearing.
        assertEquals(90f, returned[5]!!.bearing, 1f)
    }

    @Test
    fun aCanceledOrFailedRouteSearchLeavesTheNextOneFree() {
        // This search is canceled before it returns, and the next search must still get its own
        // route.
        library.routeFind(app.configuration("poi-shop"), app)
        library.routeCancel()
        assertEquals("poi-cafe", app.find("poi-cafe").destinationId)

        val meetingRoom = library.features.value!!.first { it.id == "poi-meeting" }
        // Nothing joins the floors when elevators and stairs are avoided.
        library.routeFind(RouteConfiguration.Builder().setStart(60.17, 24.9401, 0).setDestination(meetingRoom)
            .setAvoidElevators(true).setAvoidStaircases(true).build(), app)
        // Once the not-found event has arrived, a new search must still get its own route.
        TestLibrary.idleUntil { app.events.lastOrNull()?.type == ROUTE_NOT_FOUND }
        assertEquals("poi-cafe", app.find("poi-cafe").destinationId)
    }

    @Test
    fun routeToCoordinatesWithoutATitleIsWalkedToItsEnd() {
        val cafe = library.features.value!!.first { it.id == "poi-cafe" }.featureGeometry as Point
        // Plain coordinates carry no title, so the arrival text below leaves the name out.
        library.routeFindAndStart(RouteConfiguration.Builder().setStart(60.17, 24.9401, 0).setDestination(cafe.latitude(), cafe.longitude()).build(), app)
        TestLibrary.idleUntil { app.routes.isNotEmpty() }
        app.walk(app.routes.single()!!)

        assertEquals(FINISHED, app.events.last().type)
        assertEquals("You have arrived. Your destination is at 12 o'clock.", app.events.last().text)
    }

    @Test
    fun locationOffTheRouteIsSnappedOrRerouted() {
        val route = app.start("poi-cafe")
        app.walk(route, toMeters = 5.0)

        // Within the snapping threshold the location is put on the route.
        assertEquals(60.17, library.updateUserLocation(60.17003, 24.94015, 1.0)!!.latitude, 1e-7)

        // This point lies beyond the snapping threshold; with rerouting off, no RECALCULATING
        // event may come.
        library.setRerouteEnabled(false)
        library.updateUserLocation(60.16985, 24.94005, 1.0)
        assertTrue(app.events.none { it.type == RECALCULATING })

        library.setRerouteEnabled(true)
        library.updateUserLocation(60.16985, 24.94005, 1.0)
        // The reroute starts from the off-route position, delivers a second route, and is followed
        // by a new first direction.
        TestLibrary.idleUntil { app.routes.size == 2 }
        assertEquals("Recalculating the route.", app.events.last { it.type == RECALCULATING }.text)
        val rerouted = app.routes.last()!!
        assertEquals(60.16985, rerouted.nodeList.first().coordinates.latitude(), 1e-6)
        assertEquals(DIRECTION_NEW, app.events.last().type)
    }

    @Test
    fun previewedRouteStartsOnRequest() {
        library.routeFindAndPreview(app.configuration("poi-cafe"), app)
        TestLibrary.idleUntil { app.routes.isNotEmpty() }
        // Previewing delivers the route and only the calculating event, with no direction yet.
        assertEquals(listOf(CALCULATING), app.events.map { it.type })

        // routeStart turns the preview into a followed route, after which routePreview is refused.
        assertTrue(library.routeStart())
        assertEquals(DIRECTION_NEW, app.events.last().type)
        assertFalse(library.routePreview())
    }

    @Test
    fun cancelEndsTheRoute() {
        val route = app.start("poi-cafe")
        app.walk(route, toMeters = 3.0)

        library.routeCancel()
        assertEquals(CANCELED, app.events.last().type)
        assertEquals("Route canceled.", app.events.last().text)

        val count = app.events.size
        // After cancel, the location comes back as given, adds no event, and there is no route
        // left to start.
        val raw = library.updateUserLocation(60.17001, 24.9401, 1.0)!!
        assertEquals(count, app.events.size)
        assertEquals(60.17001, raw.latitude, 1e-9)
        assertFalse(library.routeStart())
    }

    @Test
    fun unitConversionGivesDistancesInItsUnit() {
        // The factor converts meters into the custom unit, and totals are rounded to whole units.
        library.setUnitConversion(UnitConversion("foot", 3.28084))
        val route = app.find("poi-cafe")

        assertEquals("foot", route.distanceCustomUnit)
        assertEquals((route.distanceMeters * 3.28084).roundToInt().toDouble(), route.distanceCustom!!, 0.0)
        val turn = route.nodeList.first { it.direction == RouteStepDirection.LEFT }
        // The turn instruction uses the distance from the previous node in the custom unit, with
        // the plural word feet.
        assertEquals("In ${(turn.distanceFromLastNode * 3.28084).roundToInt()} feet, turn left.", turn.instruction!!.first())
    }

    @Test
    fun simulationWalksTheRouteAndRestoresTheLocation() {
        // A real location is set first, so the simulation can start from it and restore it at the
        // end.
        library.updateUserLevel(0)
        library.updateUserLocation(60.17001, 24.9400, 1.0)
        val updates = mutableListOf<Triple<Int, Location?, Boolean>>()
        library.setRouteSimulationEnabled(true, object : RouteSimulationCallback {
            override fun update(level: Int, location: Location?, finished: Boolean) {
                updates += Triple(level, location, finished)
            }
        })

        // lat null leaves the start unset, so the route starts from the user's current location.
        library.routeFindAndStart(app.configuration("poi-cafe", lat = null), app)
        val end = System.currentTimeMillis() + 30000
        // Each pass moves the main looper 370 ms forward and then sleeps briefly. The loop ends on
        // the finished update or after 30 s of real time.
        while (updates.lastOrNull()?.third != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(370))
            Thread.sleep(1)
        }

        assertTrue(updates.last().third)
        assertEquals(FINISHED, app.events.last().type)
        // A walk of this length is expected to take more than 50 simulation updates.
        assertTrue(updates.size > 50)
        // After finishing, the location is the one set before the simulation, not the end of the
        // route.
        val restored = library.userLocation!!
        assertEquals(60.17001, restored.latitude, 1e-9)
        assertEquals(24.9400, restored.longitude, 1e-9)
    }

    @Test
    fun simulationTurnedOffMidRouteGivesBackTheRealLocation() {
        library.setRouteSimulationEnabled(true, null)
        app.start("poi-cafe")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // Once simulation is off, a real position passes through as the user's location.
        library.setRouteSimulationEnabled(false, null)
        assertEquals(24.9402, library.updateUserLocation(60.17, 24.9402, 1.0)!!.longitude, 1e-7)
        // No tick moves the user any more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten more seconds of looper time leave the real location unchanged.
        assertEquals(24.9402, library.userLocation!!.longitude, 1e-7)
    }
}
