/*
 * Seeds two search logs and one wayfinding log, then runs the log sync worker through
 * WorkManager's test driver against the test server. One test fails only the wayfinding upload to
 * show that each kind of log is deleted only once the server took it. The other logs out and
 * checks that a one-time worker still sends all three logs after the tables are cleared.
 */
package io.prinedex.mapbox.data

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.database.SearchLog
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.library.ProximiioMapbox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncLogsWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var library: ProximiioMapbox

    @Before
    fun setUp() {
        library = TestLibrary.start(File("example/data"))
        offMain {
            val database = ProximiioDatabase.getInstance(app)
            database.searchLogDao().insert(SearchLog("default", hashMapOf("title" to "cafe"), 1))
            database.searchLogDao().insert(SearchLog("default", hashMapOf("title" to "shop"), 1))
            database.wayfindingLogDao().insert(
                WayfindingLog(
                    arrayOf(24.94, 60.17), 0, null, null, "poi-cafe", "Cafe", arrayOf(24.95, 60.17), 1,
                    true, false, false, false, false, false, false, false, false, listOf(arrayOf(24.94, 60.17, 0))
                )
            )
            // The database is closed after seeding, as logCounts does after each read.
            ProximiioDatabase.softClose()
        }
    }

    @After
    fun tearDown() = TestLibrary.stop()

    /**
     * single throws unless exactly one enqueued work carries the tag.
     */
    private fun enqueuedLogWork(): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosByTag("WORKER_LOG_SYNC_TAG").get().single { it.state == WorkInfo.State.ENQUEUED }

    /**
     * The counts of search logs and wayfinding logs left in the database, in that order.
     */
    private fun logCounts(): Pair<Int, Int> = offMain {
        val database = ProximiioDatabase.getInstance(app)
        (database.searchLogDao().getAll().size to database.wayfindingLogDao().getAll().size).also { ProximiioDatabase.softClose() }
    }

    @Test
    fun periodicWorkerDeletesOnlyWhatTheServerTook() {
        val server = TestLibrary.server
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val work = enqueuedLogWork()

        server.failWhen = { path, _ -> path == "/v5/logs/wayfinding" }
        // With the synchronous executor, the worker has finished when this returns.
        offMain { driver.setAllConstraintsMet(work.id) }
        assertEquals(listOf("cafe", "shop"), server.searchLogs.map { it.asJsonObject["inputs"].asJsonObject["title"].asString })
        assertEquals(0, server.wayfindingLogs.size)
        // The search logs were accepted and deleted; the failed wayfinding log stays.
        assertEquals(0 to 1, logCounts())

        server.failWhen = null
        offMain {
            driver.setAllConstraintsMet(work.id)
            // A periodic work that has run once also needs its period delay met before it runs
            // again.
            driver.setPeriodDelayMet(work.id)
        }
        assertEquals("poi-cafe", server.wayfindingLogs.single().asJsonObject["destinationFeatureId"].asString)
        assertEquals(0 to 0, logCounts())
    }

    @Test
    fun logoutHandsTheLastLogsToAOneTimeWorkerAndClearsTheTables() {
        library.logout()
        // The erase closes the database when done; a read racing with that close is retried.
        TestLibrary.idleUntil { runCatching { logCounts() }.getOrNull() == (0 to 0) }

        val work = enqueuedLogWork()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        offMain {
            // Both the initial delay and the constraints must be met before the one-time work
            // runs.
            driver.setInitialDelayMet(work.id)
            driver.setAllConstraintsMet(work.id)
        }
        // The tables were already empty, so these logs reached the worker before the clear.
        assertEquals(2, TestLibrary.server.searchLogs.size)
        assertEquals(1, TestLibrary.server.wayfindingLogs.size)
    }
}
