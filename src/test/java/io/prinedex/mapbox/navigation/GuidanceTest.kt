/*
 * Checks spoken guidance, the hazard and segment callbacks, a route that starts at its
 * destination, and level-change texts in English, Finnish and Arabic. Each test starts the library
 * on a data folder and wraps it in a RouteRecorder, which finds, starts and walks routes and
 * records the route events. Speech is read back through the Robolectric shadow of the TextToSpeech
 * handed to ttsEnable. Level texts come from the instruction of the first route node that has a
 * level changer.
 */
package io.prinedex.mapbox.navigation

import android.hardware.Sensor
import android.hardware.SensorManager
import android.speech.tts.TextToSpeech
import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.RouteConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File

/**
 * Speech, feature alerts and translations. The guidance folder holds one 40 m corridor on level
 * 0 with a hazard (range 2 m) 11 m along it, a segment polygon 22-28 m along it and the Exit POI at
 * its end; routes start 5.5 m along it.
 */
@RunWith(RobolectricTestRunner::class)
class GuidanceTest {
    private lateinit var library: ProximiioMapbox
    private lateinit var app: RouteRecorder

    private fun start(folder: String) {
        library = TestLibrary.start(File(folder))
        app = RouteRecorder(library)
    }

    @After
    fun tearDown() = TestLibrary.stop()

    @Test
    fun guidanceIsSpokenUntilDisabled() {
        // All speech options are set before the route starts, so the first spoken texts are the
        // calculating text and the first direction.
        start("src/test/resources/guidance")
        val tts = TextToSpeech(RuntimeEnvironment.getApplication(), null)
        library.ttsEnable(tts)
        library.ttsHazardAlert(true)
        library.ttsHeadingCorrectionEnabled(true)
        library.ttsReassuranceInstructionEnabled(true)
        library.ttsReassuranceInstructionDistance(10.0)
        val route = app.start("exit")
        // Route meters 0 to 14 cover corridor meters 5.5 to 19.5, which pass the hazard range of 9
        // to 13 m and one 10 m reassurance point.
        app.walk(route, toMeters = 14.0)

        val spoken = shadowOf(tts).spokenTextList
        assertEquals("Calculating the route.", spoken[0])
        assertTrue(spoken.toString(), spoken[1].matches(Regex("In \\d+ meters, you will arrive at your destination\\.")))
        assertTrue(spoken.toString(), "Caution: Wet floor ahead." in spoken)
        val reassurance = spoken.filter { it.startsWith("Keep going. In ") }
        // With reassurance every 10 m and 14 m walked, exactly one reassurance text is spoken.
        assertEquals(spoken.toString(), 1, reassurance.size)
        library.ttsRepeatLastInstruction()
        // Repeating speaks the last instruction again, which here is that reassurance.
        assertEquals(reassurance.single(), shadowOf(tts).spokenTextList.last())
        // Walking back along the route is heading the wrong way.
        app.walk(route, fromMeters = 8.0, toMeters = 8.0)
        // The user last stood at 14 m, so a single position at 8 m moves back along the route.
        assertEquals("You are going the wrong way.", shadowOf(tts).spokenTextList.last())

        library.ttsDisable()
        // ttsDisable stops the engine, and walking further adds no spoken text.
        assertTrue(shadowOf(tts).isStopped)
        val count = shadowOf(tts).spokenTextList.size
        app.walk(route, fromMeters = 15.0)
        assertEquals(count, shadowOf(tts).spokenTextList.size)
    }

    @Test
    fun hazardAndSegmentAreEnteredAndLeft() {
        start("src/test/resources/guidance")
        val calls = mutableListOf<String>()
        library.hazardCallback(object : NavigationInterface.HazardCallback {
            override fun enteredHazardRange(hazard: Feature) { calls += "entered ${hazard.id}" }
            override fun exitedHazardRange(hazard: Feature) { calls += "exited ${hazard.id}" }
        })
        library.segmentCallback(object : NavigationInterface.SegmentCallback {
            override fun onSegmentEntered(segment: Feature) { calls += "entered ${segment.id}" }
            override fun onSegmentLeft(segment: Feature) { calls += "left ${segment.id}" }
        })
        // Walking the whole route passes the hazard range at corridor meters 9 to 13 before the
        // segment at 22 to 28, which gives this order of calls.
        app.walk(app.start("exit"))

        assertEquals(listOf("entered wet-floor", "exited wet-floor", "entered lobby", "left lobby"), calls)
    }

    @Test
    fun routeStartingAtItsDestinationStartsWhileAHeadingIsKnown() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensorManager).addSensor(sensor)
        start("example/data")
        // A rotation-vector reading is delivered before the route is found, so a heading is known
        // when it starts.
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, 0f, 1f)).build())

        library.routeFindAndStart(RouteConfiguration.Builder().setStart(60.17, 24.9401, 0).setDestination(60.17, 24.9401).build(), app)
        TestLibrary.idleUntil { app.routes.isNotEmpty() }
        // Start and destination are the same point, and the route found holds a single node.
        assertEquals(1, app.routes.first()!!.nodeList.size)
    }

    @Test
    fun levelChangerStraightAheadIsAheadInTheRoutesOwnInstruction() {
        start("example/data")
        assertTrue(levelChangeInstruction(), "take the elevator ahead and go up 1 floor to level 1." in levelChangeInstruction())
    }

    @Test
    @Config(qualifiers = "fi")
    fun finnishTextsTakeTheFinnishPluralForms() {
        start("example/data")
        assertTrue(levelChangeInstruction(), "Mene 1 kerros ylös kerrokseen 1." in levelChangeInstruction())
        // The override shows level 1 as 3, and the floor count follows the shown levels, so one
        // floor up becomes three and takes the plural form.
        library.levelOverrideMap(mapOf(1 to 3))
        assertTrue(levelChangeInstruction(), "Mene 3 kerrosta ylös kerrokseen 3." in levelChangeInstruction())
    }

    @Test
    @Config(qualifiers = "ar")
    fun arabicTextsTakeTheArabicPluralForms() {
        start("example/data")
        // With level 1 shown as 2 the dual form is expected, and with 3 the plural form.
        library.levelOverrideMap(mapOf(1 to 2))
        assertTrue(levelChangeInstruction(), "و" + "اصعد 2 طابقين إلى الطابق 2." in levelChangeInstruction())
        library.levelOverrideMap(mapOf(1 to 3))
        assertTrue(levelChangeInstruction(), "و" + "اصعد 3 طوابق إلى الطابق 3." in levelChangeInstruction())
    }

    /** The instruction of the elevator step on the way to the meeting room on level 1. */
    private fun levelChangeInstruction(): String {
        // Each call finds a new route, so the text reflects the current override and language.
        // first throws if the route has no level-changer node.
        val route = app.find("poi-meeting")
        return route.nodeList.first { it.levelChangerId != null }.instruction!!.joinToString(" ")
    }
}
