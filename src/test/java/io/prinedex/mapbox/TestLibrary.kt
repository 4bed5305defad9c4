/*
 * start and stop bracket each test. start serves a data folder, resets the library's singleton and
 * database, and waits until what was loaded matches the files. stop shuts the library and server
 * down. idleUntil is the waiting loop used both here and by the tests.
 */
package io.prinedex.mapbox

import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.SyncStatus
import io.prinedex.stubs.ApiServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the library as an app does, against the API replacement serving a data folder.
 */
object TestLibrary {
    /**
     * lateinit, so calling stop before any start throws UninitializedPropertyAccessException.
     */
    lateinit var server: ApiServer
        private set

    private var library: ProximiioMapbox? = null

    fun start(dataDir: File): ProximiioMapbox {
        server = ApiServer(dataDir).start()
        val token = server.makeToken()

        // A fresh singleton and database for every test: Robolectric gives each test a new app.
        ProximiioMapbox::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ProximiioDatabase.hardClose()

        val app = RuntimeEnvironment.getApplication()
        // SynchronousExecutor runs each work request on the thread that triggers it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )

        val lib = ProximiioMapbox.getInstance(app, token)
        library = lib
        lib.onStart()

        // A missing file counts as 0 expected items.
        val features = File(dataDir, "features.json").takeIf { it.exists() }
            ?.let { JsonParser.parseString(it.readText()).asJsonObject.getAsJsonArray("features").size() } ?: 0
        val amenities = File(dataDir, "amenities.json").takeIf { it.exists() }
            ?.let { JsonParser.parseString(it.readText()).asJsonArray.size() } ?: 0
        val style = File(dataDir, "style.json").exists()
        // Waits up to 30 s. The style is waited for only when style.json exists, and both counts
        // must match the files exactly.
        idleUntil(30000) {
            lib.syncStatus.value == SyncStatus.INITIAL_FINISHED && (!style || lib.style.value != null) &&
                lib.features.value?.size == features && lib.amenities.value?.size == amenities
        }
        return lib
    }

    /** A copy of the example building's data in [dir], for a test that changes it. */
    fun exampleData(dir: File): File {
        // The path is relative to the working directory, and existing files in dir are
        // overwritten.
        File("example/data").copyRecursively(dir, overwrite = true)
        return dir
    }

    /** Drives the main looper with short sleeps until [condition] holds; fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The condition is always checked once after idling before the deadline can fail the
            // call, even with a timeout of 0.
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    fun stop() {
        library?.let {
            it.onStop()
            it.onDestroy()
            // Idling after onDestroy runs the tasks the shutdown posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
        library = null
        server.stop()
    }
}
