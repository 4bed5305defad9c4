/*
 * Runs the React Native module on Robolectric the way JavaScript calls it. It starts a local API
 * server, gets the module from its package, authorizes, and sets a position and level. It then
 * retries starting a route until the synced features contain the destination, cancels the route
 * and prints every collected event. Each promise-based call goes through await, which keeps
 * running the main looper until that PromiseImpl settles.
 */
package io.prinedex.example

import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.PromiseImpl
import com.valriren.ProximiioMapboxModule
import com.valriren.ProximiioMapboxPackage
import io.prinedex.stubs.ApiServer
import io.prinedex.stubs.JavaScriptSide
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Plays React Native's part for the module: builds the React context with a stand-in for the
 * JavaScript side, asks the package for its modules and calls the module as JavaScript would,
 * printing the route events JavaScript receives. Run with `mvn -B -P example test`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleReactNative {
    /**
     * Blocks until the promise given to call resolves or rejects, for at most 30 seconds. Resolve
     * records its first argument, reject records its whole argument array, and a timeout returns
     * null.
     */
    private fun await(call: (PromiseImpl) -> Unit): Any? {
        val results = mutableListOf<Any?>()
        call(PromiseImpl({ results.add(it.firstOrNull()) }, { results.add(it) }))
        val end = System.currentTimeMillis() + 30000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, where the module does its work through
            // UiThreadUtil.runOnUiThread. Without this the promise would never settle inside the
            // loop.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return results.firstOrNull()
    }

    @Test
    fun javaScript() {
        val server = ApiServer(File("example/data")).start()
        val app = RuntimeEnvironment.getApplication()
        // SynchronousExecutor makes WorkManager run enqueued work at once on the calling thread,
        // so no background executor is needed in the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val js = JavaScriptSide(app)
        // single() throws unless the package creates exactly one native module.
        val module = ProximiioMapboxPackage().createNativeModules(js).single() as ProximiioMapboxModule

        println("authorize -> ${await { module.authorize(server.makeToken(), it) }}")
        module.updateUserLocation(60.17, 24.9401, 1.0)
        module.updateUserLevel(0)
        // Up to 100 tries, 100 ms apart. Any result other than true, including null after a
        // timed-out await, leads to another try.
        var started: Any? = false
        for (attempt in 1..100) { // the destination is known once the first sync has brought the features
            started = await { module.routeFindAndStart("poi-cafe", it) }
            if (started == true) break
            Thread.sleep(100)
        }
        println("routeFindAndStart(poi-cafe) -> $started")
        module.routeCancel()
        // Lets the cancel posted to the main looper run before the collected events are printed.
        shadowOf(Looper.getMainLooper()).idle()
        js.events.forEach { (name, data) -> println("JavaScript received $name: $data") }
        server.stop()
    }
}
