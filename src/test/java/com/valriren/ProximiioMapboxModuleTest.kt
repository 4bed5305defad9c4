/*
 * Drives the React Native module the way JavaScript does, through the JavaScriptSide stub, against
 * a library started on a copy of the example data. The test authorizes and sets the user's
 * location and level. It then asks for routes to a missing, an unreachable and a reachable
 * feature, and finally cancels. It checks the promise results and the order of the route events.
 */
package com.valriren

import com.facebook.react.bridge.PromiseImpl
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.stubs.JavaScriptSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProximiioMapboxModuleTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() = TestLibrary.stop()

    /**
     * Resolve adds its first argument and reject adds all its arguments, so a rejection returns an
     * array that equals neither true nor false. The main looper is idled until one result arrives.
     */
    private fun call(method: (PromiseImpl) -> Unit): Any? {
        val results = mutableListOf<Any?>()
        method(PromiseImpl({ results.add(it.firstOrNull()) }, { results.add(it) }))
        TestLibrary.idleUntil { results.isNotEmpty() }
        return results.first()
    }

    @Test
    fun javaScriptStartsARouteToAFeatureAndReceivesItsEvents() {
        // The example building with a room on level 3, which nothing reaches.
        val data = TestLibrary.exampleData(tmp.newFolder())
        val features = JsonParser.parseString(File(data, "features.json").readText()).asJsonObject
        features.getAsJsonArray("features").add(JsonParser.parseString(
            """{"type":"Feature","id":"poi-roof","geometry":{"type":"Point","coordinates":[24.9403,60.1701]},"properties":{"type":"poi","level":3,"title":"Roof"}}"""))
        // The added feature is written before start, so the library loads it with the rest.
        File(data, "features.json").writeText(features.toString())
        TestLibrary.start(data)
        val js = JavaScriptSide(RuntimeEnvironment.getApplication())
        val module = ProximiioMapboxPackage().createNativeModules(js).single() as ProximiioMapboxModule

        assertEquals(true, call { module.authorize(TestLibrary.server.makeToken(), it) })
        module.updateUserLocation(60.17, 24.9401, 1.0)
        module.updateUserLevel(0)
        assertEquals(false, call { module.routeFindAndStart("no-such-feature", it) })
        assertEquals(false, call { module.routeFindAndStart("poi-roof", it) })
        assertTrue(js.events.any { it.second.toString().contains("ROUTE_NOT_FOUND") })
        assertEquals(true, call { module.routeFindAndStart("poi-cafe", it) })
        module.routeCancel()
        // Cancelling reports its event later, so the looper is driven until CANCELED shows up
        // before the events are read.
        TestLibrary.idleUntil { js.events.any { it.second.toString().contains("CANCELED") } }

        // Every event must come on the route channel and parse as a RouteEvent.
        val events = js.events.map {
            assertEquals(ProximiioMapboxModule.EVENT_ROUTE, it.first)
            Gson().fromJson(it.second as String, RouteEvent::class.java)
        }
        assertTrue(events.first().eventType == RouteUpdateType.CALCULATING)
        assertTrue(events.any { it.eventType == RouteUpdateType.DIRECTION_NEW && it.text.isNotEmpty() })
        assertEquals(RouteUpdateType.CANCELED, events.last().eventType)
    }
}
