/*
 * Each test starts the library on a data folder through TestLibrary and builds a
 * RouteConfiguration whose start is placed with at(). It hands that configuration to
 * routeCalculate or routeFind together with an Answer, then turns TestLibrary.idleUntil until the
 * Answer is done. It then asserts either the node list (directions, levels, level changers,
 * waypoint ids, points within 5 cm) and the distance, or the single failure event. The campus
 * tests also point a system property at an OsrmBridgeServer, and tearDown clears that property and
 * stops the bridge and the library after every test.
 */
package io.prinedex.mapbox.navigation.router

import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteCallback
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteStepDirection
import io.prinedex.mapbox.library.RouteStepDirection.*
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.navigation.router.osrm.OsrmRoute
import io.prinedex.stubs.OsrmBridgeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.cos

/**
 * Routes asked of ProximiioMapbox as an app asks them, on the shared two-floor building (corridors
 * drawn in meters from its origin: see the `at` points) and on two campuses joined over the OSRM
 * bridge replacement.
 */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    /**
     * Set only by start(), so every test calls start before feature, calculate or routeFind;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var library: ProximiioMapbox
    /**
     * Assigned only by the bridge test and otherwise null, which the ?. in tearDown skips; the
     * network-error test keeps its server in a local and stops it itself.
     */
    private var bridge: OsrmBridgeServer? = null

    @After
    fun tearDown() {
        // Cleared in every test, even one that never set it, so that a bridge url cannot reach a
        // later test in the same JVM.
        System.clearProperty(BRIDGE_URL_PROPERTY)
        bridge?.stop()
        TestLibrary.stop()
    }

    /**
     * Collects one calculation's outcome. done turns true on onRoute, even with a null route, or
     * on either of the two failure events; other events are only recorded, in order.
     */
    private class Answer : RouteCallback {
        var route: Route? = null
        val events = mutableListOf<RouteUpdateType>()
        var done = false

        override fun onRoute(route: Route?) {
            this.route = route
            done = true
        }

        override fun routeEvent(eventType: RouteUpdateType, text: String?, additionalText: String?, data: RouteUpdateData?) {
            events.add(eventType)
            // The || keeps done true once it is set, and a failure event ends the wait even if
            // onRoute is never called.
            done = done || eventType == RouteUpdateType.ROUTE_NOT_FOUND || eventType == RouteUpdateType.ROUTE_OSRM_NETWORK_ERROR
        }
    }

    private fun start(folder: String) {
        library = TestLibrary.start(File(folder))
    }

    /**
     * first throws NoSuchElementException for an unknown id, and the !! fails while the features
     * hold no value yet.
     */
    private fun feature(id: String) = library.features.value!!.first { it.id == id }

    /** A configuration from the point x m east and y m north of the building's origin. */
    private fun from(x: Double, y: Double, level: Int): RouteConfiguration.Builder {
        // For example, from(2.0, 0.0, 0) starts 2 m east of the origin on level 0.
        val point = at(x, y)
        return RouteConfiguration.Builder().setStart(point.latitude(), point.longitude(), level)
    }

    /**
     * The Answer is returned whatever the wait ended on, so each test checks its route or events
     * itself.
     */
    private fun calculate(builder: RouteConfiguration.Builder): Answer {
        val answer = Answer()
        library.routeCalculate(builder.build(), answer)
        TestLibrary.idleUntil(60000) { answer.done }
        return answer
    }

    /**
     * distance is in meters, so the tolerance is 5 cm.
     */
    private fun assertNear(expected: Point, actual: Point) =
        assertTrue("$actual is not at $expected", distance(expected, actual) < 0.05)

    @Test
    fun routeOnOneFloorEndsAtTheDestinationWithItsTurnsAndIsLogged() {
        start("example/data")
        val cafe = feature("poi-cafe")
        val answer = Answer()
        library.routeFind(from(2.0, 0.0, 0).setDestination(cafe).build(), answer)
        TestLibrary.idleUntil(60000) { answer.done }

        val route = answer.route!!
        assertEquals(listOf(START, LEFT, RIGHT, FINISH), route.nodeList.map { it.direction })
        // zip stops at the shorter list, so the count check on the line above is what catches
        // extra or missing nodes.
        listOf(at(2.0, 0.0), at(20.0, 0.0), at(20.0, 18.0), at(21.0, 18.0)).zip(route.nodeList).forEach { (point, node) ->
            assertNear(point, node.coordinates)
            assertEquals(0, node.level)
        }
        // The route runs 18 m east to the turn, 18 m north, then 1 m east to the cafe: 18 + 18 + 1
        // = 37.
        assertEquals(37.0, route.distanceMeters, 0.2)
        assertEquals("poi-cafe", route.destinationId)

        var logs = listOf<WayfindingLog>()
        // Each poll reads on a new thread and joins it, so the read and the assignment to logs are
        // finished before isNotEmpty is checked; softClose runs after every read.
        TestLibrary.idleUntil {
            thread {
                val database = ProximiioDatabase.getInstance(RuntimeEnvironment.getApplication())
                logs = database.wayfindingLogDao().getAll()
                ProximiioDatabase.softClose()
            }.join()
            logs.isNotEmpty()
        }
        // single() fails on zero or several logs, so the route must be logged exactly once, with
        // one point per node.
        assertEquals("poi-cafe", logs.single().destinationFeatureId)
        assertTrue(logs.single().foundPath)
        assertEquals(4, logs.single().routeLngLatLevelList.size)
    }

    @Test
    fun routeAcrossFloorsRidesTheElevatorOrTakesTheStairsWhenElevatorsAreAvoided() {
        start("example/data")
        val meetingRoom = feature("poi-meeting")

        val byElevator = calculate(from(36.0, 0.0, 0).setDestination(meetingRoom)).route!!
        // The level changes from 0 to 1 between the UP_ELEVATOR and EXIT_ELEVATOR nodes, and both
        // of those nodes carry the elevator's id.
        assertEquals(listOf(START, UP_ELEVATOR, EXIT_ELEVATOR, LEFT, FINISH), byElevator.nodeList.map { it.direction })
        assertEquals(listOf(0, 0, 1, 1, 1), byElevator.nodeList.map { it.level })
        assertEquals(listOf(null, "elevator-1", "elevator-1", null, null), byElevator.nodeList.map { it.levelChangerId })
        assertNear(at(38.0, 19.0), byElevator.nodeList.last().coordinates)

        val byStairs = calculate(from(36.0, 0.0, 0).setDestination(meetingRoom).setAvoidElevators(true)).route!!
        val directions = byStairs.nodeList.map { it.direction }
        // The filter keeps only level-change and exit directions, so exactly one UP_STAIRS
        // followed by one EXIT_STAIRS must remain.
        assertEquals(listOf(UP_STAIRS, EXIT_STAIRS), directions.filter { RouteStepDirection.isLevelChange(it) || it.isLevelChangeExit() })
        assertEquals(setOf("staircase-1"), byStairs.nodeList.mapNotNull { it.levelChangerId }.toSet())
        assertEquals(1, byStairs.nodeList.last().level)
        assertTrue(byStairs.distanceMeters > byElevator.distanceMeters + 60)
    }

    @Test
    fun noRouteWhenNothingConnectsTheFloors() {
        start("example/data")
        val answer = calculate(from(36.0, 0.0, 0).setDestination(feature("poi-meeting")).setAvoidElevators(true).setAvoidStaircases(true))
        assertNull(answer.route)
        // The event list must hold ROUTE_NOT_FOUND and nothing else.
        assertEquals(listOf(RouteUpdateType.ROUTE_NOT_FOUND), answer.events)
    }

    @Test
    fun eachCorridorAvoidOptionTakesTheLongWayRound() {
        start("example/data")
        // A lambda, so each calculation gets a fresh builder and no avoid flag carries over to the
        // next option; the direct way is 22 m, and each option alone must force the 60 m one.
        val builder = { from(21.0, 18.0, 0).setDestination(feature("poi-shop")) }
        assertEquals(22.0, calculate(builder()).route!!.distanceMeters, 0.2)
        val avoids = listOf<(RouteConfiguration.Builder) -> RouteConfiguration.Builder>(
            { it.setAvoidBarriers(true) }, { it.setAvoidNarrowPaths(true) }, { it.setAvoidRamps(true) },
            { it.setAvoidRevolvingDoors(true) }, { it.setAvoidTicketGates(true) }
        )
        avoids.forEachIndexed { i, avoid ->
            assertEquals("option $i", 60.0, calculate(avoid(builder())).route!!.distanceMeters, 0.2)
        }
    }

    @Test
    fun simpleAndVariableWaypointsAreVisitedOnTheWay() {
        start("example/data")
        // poi-meeting lies on level 1 in the elevator test, so expecting poi-cafe with every node
        // on level 0 means the VariableWaypoint takes the candidate on the start's floor.
        val answer = calculate(
            from(2.0, 0.0, 0).setDestination(feature("poi-toilet")).addWaypoints(
                RouteConfiguration.SimpleWaypoint(feature("poi-info")),
                RouteConfiguration.VariableWaypoint(listOf(feature("poi-meeting"), feature("poi-cafe")))
            )
        )
        val nodes = answer.route!!.nodeList
        // Waypoint nodes must come in the order the waypoints were added.
        assertEquals(listOf("poi-info", "poi-cafe"), nodes.filter { it.isWaypoint }.map { it.waypointId })
        assertNear(at(20.0, 6.0), nodes.first { it.waypointId == "poi-info" }.coordinates)
        assertEquals(FINISH, nodes.last().direction)
        assertNear(at(39.0, 8.0), nodes.last().coordinates)
        assertTrue(nodes.all { it.level == 0 })
    }

    @Test
    fun campusesAreJoinedOverTheOsrmBridge() {
        start("src/test/resources/campuses")
        bridge = OsrmBridgeServer().start()
        // The library is already running when the property is set, so this test needs the url to
        // be read when the route is calculated.
        System.setProperty(BRIDGE_URL_PROPERTY, bridge!!.url)

        val route = calculate(from(2.0, 0.0, 0).setDestination(feature("poi-library"))).route!!

        // Exactly one request goes to the bridge, from connector-a to connector-b.
        val pair = bridge!!.requests.single().asJsonObject
        assertEquals("connector-a", pair["from"].asJsonObject["id"].asString)
        assertEquals("connector-b", pair["to"].asJsonObject["id"].asString)
        listOf(at(2.0, 0.0), at(20.0, 0.0), at(200.0, 0.0), at(220.0, 0.0), at(220.0, 2.0)).zip(route.nodeList).forEach { (point, node) ->
            assertNear(point, node.coordinates)
        }
        assertEquals(5, route.nodeList.size)
        // The legs are 18 m from 2 to 20, 180 m bridged from 20 to 200, then 20 m and 2 m: 18 +
        // 180 + 20 + 2 = 220.
        assertEquals(220.0, route.distanceMeters, 0.5)
    }

    @Test
    fun campusRouteFailsWithNetworkErrorWhileTheBridgeIsDown() {
        start("src/test/resources/campuses")
        // Started and stopped at once only to obtain a url on which nothing listens.
        val down = OsrmBridgeServer().start()
        System.setProperty(BRIDGE_URL_PROPERTY, down.url)
        down.stop()

        val answer = calculate(from(2.0, 0.0, 0).setDestination(feature("poi-library")))
        assertNull(answer.route)
        assertEquals(listOf(RouteUpdateType.ROUTE_OSRM_NETWORK_ERROR), answer.events)
    }

    @Test
    fun osrmRouteIsStartedAsAnExperimentalRoute() {
        start("example/data")
        // A 40 m line running east, 30 m south of the origin; the second step is a zero-length
        // line at its end.
        val line = LineString.fromLngLats(listOf(at(0.0, -30.0), at(40.0, -30.0)))
        val osrmRoute = OsrmRoute(
            line,
            listOf(OsrmRoute.Leg(listOf(OsrmRoute.Step(line), OsrmRoute.Step(LineString.fromLngLats(listOf(at(40.0, -30.0), at(40.0, -30.0))))))),
            40.0
        )

        val route = Route.experimentalCreateFromOsrm(osrmRoute)

        assertEquals(listOf(START, FINISH), route.nodeList.map { it.direction })
        assertEquals(40.0, route.distanceMeters, 0.2)
        assertNear(at(40.0, -30.0), route.destinationPoint)
        val answer = Answer()
        // Answer.done plays no part here: the wait ends on the first event, which must be
        // DIRECTION_NEW.
        assertTrue(library.experimentalRouteStart(route, answer))
        TestLibrary.idleUntil { answer.events.isNotEmpty() }
        assertEquals(RouteUpdateType.DIRECTION_NEW, answer.events.first())
    }

    /**
     * at() treats the ground as flat. A degree of latitude counts as 110950 m, and a degree of
     * longitude as 111320 m times cos(60.17°), about 55370 m, so at(20.0, 0.0) lies about
     * 0.000361° east of the origin. distance() measures with Turf in meters.
     */
    companion object {
        private const val BRIDGE_URL_PROPERTY = "io.prinedex.mapbox.osrmBridgeUrl"

        /** The point x m east and y m north of the origin the test data is drawn from. */
        fun at(x: Double, y: Double): Point =
            Point.fromLngLat(24.94 + x / (111320 * cos(Math.toRadians(60.17))), 60.17 + y / 110950.0)

        fun distance(a: Point, b: Point) = com.mapbox.turf.TurfMeasurement.distance(a, b, "meters")
    }
}
