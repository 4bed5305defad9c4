/*
 * Checks what getInstance sets up: the singleton, an open database, and the guidance translation
 * for the device language with English as the fallback. start clears the private static instance
 * field through reflection, so every test builds a new library against the stub server.
 */
package io.prinedex.mapbox.library

import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.repository.Repository
import io.prinedex.stubs.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The stub server serves the example data for every test, and tearDown closes the database
     * before stopping the server.
     */
    private val server = ApiServer(File("example/data")).start()

    @After
    fun tearDown() {
        ProximiioDatabase.hardClose()
        server.stop()
    }

    private fun start(): ProximiioMapbox {
        // Without clearing the field, getInstance would return the library left over from an
        // earlier test.
        ProximiioMapbox::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return ProximiioMapbox.getInstance(RuntimeEnvironment.getApplication(), server.makeToken())
    }

    /**
     * Reads the repository's current translation through reflection because the field is private,
     * and the !! fails if no translation is loaded yet.
     */
    private fun ProximiioMapbox.translation() =
        (ProximiioMapbox::class.java.getDeclaredField("repository").apply { isAccessible = true }.get(this) as Repository)
            .translation.value!!

    @Test
    fun getInstanceOpensTheDatabaseAndLoadsTheEnglishGuidanceForAnUnknownLanguage() {
        // "xx" has no guidance texts, so English is expected.
        Locale.setDefault(Locale("xx"))
        val library = start()

        assertSame(library, ProximiioMapbox.getInstance(RuntimeEnvironment.getApplication(), server.makeToken()))
        assertTrue(ProximiioDatabase.getInstance(RuntimeEnvironment.getApplication()).openHelper.writableDatabase.isOpen)
        assertEquals("en", library.translation().lang)
    }

    @Test
    @Config(qualifiers = "fi")
    fun theGuidanceOfTheDeviceLanguageIsLoaded() {
        // Both the resource qualifier and the default Locale are set to Finnish.
        Locale.setDefault(Locale("fi"))
        assertEquals("fi", start().translation().lang)
    }
}
