/*
 * Checks the data sync end to end against the stub server that TestLibrary serves from a data
 * folder: the first full sync, paged feature downloads with a page that fails, and later syncs
 * that apply a change feed. Each test starts the library on its folder, drives syncs with
 * startSyncNow and waits on the syncStatus, features, amenities and style LiveData.
 * server.failWhen decides, per request path and query, whether the server fails. A test may
 * rewrite files in its folder between syncs so that the next sync sees the new data, and tearDown
 * stops the library after every test.
 */
package io.prinedex.mapbox.data

import androidx.lifecycle.Observer
import com.google.gson.JsonParser
import com.securepreferences.SecurePreferences
import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.model.Floor
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.SyncStatus
import io.prinedex.mapbox.navigation.RouteRecorder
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() = TestLibrary.stop()

    @Test
    fun initialSyncFillsTheLibraryAndStartSyncNowUpdatesIt() {
        // The assertions right after start expect the first full sync to be done already, with no
        // waiting.
        val library = TestLibrary.start(File("example/data"))

        assertEquals(SyncStatus.INITIAL_FINISHED, library.syncStatus.value)
        assertEquals(14, library.features.value!!.size)
        assertEquals("amenity-cafe", library.features.value!!.first { it.id == "poi-cafe" }.amenity?.id)
        assertEquals(5, library.amenities.value!!.size)
        assertEquals(mapOf("en" to "Food"), library.amenityCategories.value!!.first { it.id == "cat-food" }.titleI18n)
        assertTrue(library.style.value!!.contains("\"sources\""))
        var floors: List<Floor>? = null
        val floorObserver = Observer<List<Floor>> { floors = it }
        // Floors are read from the database rather than from the library; the Room LiveData
        // delivers only to an active observer, so the observer stores the list and the test waits
        // until it has arrived.
        ProximiioDatabase.getInstance(RuntimeEnvironment.getApplication()).floorDao().getAllLiveData().observeForever(floorObserver)
        TestLibrary.idleUntil { floors != null }
        // The level 1 floor is expected to carry four anchors after the sync.
        assertEquals(4, floors!!.first { it.level == 1 }.anchors!!.size)

        // The latch holds every request of the update sync inside failWhen, which returns false so
        // nothing fails. This keeps the sync in UPDATE_RUNNING long enough to be seen, and the 10
        // second await bounds the hold if countDown never comes.
        val gate = CountDownLatch(1)
        TestLibrary.server.failWhen = { _, _ -> gate.await(10, TimeUnit.SECONDS); false }
        library.startSyncNow()
        TestLibrary.idleUntil { library.syncStatus.value == SyncStatus.UPDATE_RUNNING }
        // Released only after UPDATE_RUNNING was seen, since releasing earlier could let the
        // update finish before the running state is observed.
        gate.countDown()
        TestLibrary.idleUntil { library.syncStatus.value == SyncStatus.UPDATE_FINISHED }
    }

    @Test
    fun featuresComeInPagesAndAFailedPageKeepsEarlierData() {
        val data = tmp.newFolder()
        File(data, "campuses.json").writeText(
            """[{"id":"campus-1","name":"Campus","updatedAt":"2024-01-01T00:00:00.000Z","polygon":
               {"type":"Polygon","coordinates":[[[24.0,60.0],[25.0,60.0],[25.0,61.0],[24.0,61.0],[24.0,60.0]]]}}]"""
        )
        // With 150 features the download needs two pages, as the request count below shows.
        writeFeatures(data, 150, "2024-01-01T00:00:00.000Z")
        val library = TestLibrary.start(data)

        assertEquals(2, TestLibrary.server.requests.count { it.startsWith("/v5/geo/features") })
        assertEquals((0 until 150).map { "f$it" }.toSet(), library.features.value!!.map { it.id }.toSet())
        // Every feature point lies inside the campus square, so each is expected to be linked to
        // campus-1.
        assertTrue(library.features.value!!.all { it.campusId == "campus-1" })

        // The next full sync sees only 120 features with a later updatedAt, so f120 to f149 must
        // disappear once it succeeds.
        writeFeatures(data, 120, "2024-02-01T00:00:00.000Z")
        // A day after the last full sync, the next sync is a full one again.
        SecurePreferences(RuntimeEnvironment.getApplication()).edit()
            .putLong("preference_last_data_sync", System.currentTimeMillis() - 86400001L).apply()
        // Failing only the request with skip 100 lets the first page through and fails the second,
        // and the features must stay at the 150 of the last good sync rather than a partial mix.
        TestLibrary.server.failWhen = { path, query -> path == "/v5/geo/features" && query["skip"] == "100" }
        library.startSyncNow()
        TestLibrary.idleUntil { library.syncStatus.value == SyncStatus.UPDATE_NETWORK_ERROR }
        assertEquals(150, library.features.value!!.size)

        // With the failure cleared, the same full sync completes and the list shrinks to the 120
        // written above.
        TestLibrary.server.failWhen = null
        library.startSyncNow()
        TestLibrary.idleUntil { library.syncStatus.value == SyncStatus.UPDATE_FINISHED && library.features.value!!.size == 120 }
    }

    @Test
    fun laterSyncsApplyTheChangeFeedAndTheStoredTranslationIsUsed() {
        // The example data is placed in a writable folder so that a changes.json can be added next
        // to it.
        val data = TestLibrary.exampleData(tmp.newFolder())
        val library = TestLibrary.start(data)
        val translation = JsonParser.parseString(File("src/main/res/raw/guidance_en.json").readText()).asJsonObject
        translation.addProperty("stateCalculating", "Finding the way.")
        val after = 1704153600000L // a day after the newest updatedAt of the full sync
        // Timestamps rise by one per entry and are all later than the full sync, covering a
        // feature create, update and delete, an amenity delete, a style update and a new
        // translation.
        File(data, "changes.json").writeText(
            """[{"entity":"FEATURE","action":"CREATE","id":"poi-kiosk","timestamp":${after + 1},"data":
                {"type":"Feature","id":"poi-kiosk","geometry":{"type":"Point","coordinates":[24.9402,60.17]},"properties":{"type":"poi","level":0,"title_i18n":{"en":"Kiosk"}}}},
               {"entity":"FEATURE","action":"UPDATE","id":"poi-cafe","timestamp":${after + 2},"data":
                {"type":"Feature","id":"poi-cafe","geometry":{"type":"Point","coordinates":[24.9403792,60.1701622]},"properties":{"type":"poi","level":0,"title_i18n":{"en":"Coffee"},"amenity":"amenity-cafe"}}},
               {"entity":"FEATURE","action":"DELETE","id":"poi-toilet","timestamp":${after + 3}},
               {"entity":"AMENITY","action":"DELETE","id":"amenity-toilet","timestamp":${after + 4}},
               {"entity":"STYLE","action":"UPDATE","id":"style","timestamp":${after + 5},"data":{"version":8,"name":"Changed","sources":{},"layers":[]}},
               {"entity":"TRANSLATION","action":"CREATE","id":"en","timestamp":${after + 6},"data":$translation}]"""
        )
        // Taken before the change sync, so the expected set below is this one with the toilet
        // removed and the kiosk added.
        val before = library.features.value!!.map { it.id }.toSet()

        library.startSyncNow()
        // Status alone is not enough, because the style LiveData can lag behind it; waiting for
        // the changed style name ties the check to the applied feed.
        TestLibrary.idleUntil { library.syncStatus.value == SyncStatus.UPDATE_FINISHED && library.style.value!!.contains("Changed") }
        assertTrue(TestLibrary.server.requests.any { it.startsWith("/v5/core/changes") })
        TestLibrary.idleUntil { library.features.value!!.map { it.id }.toSet() == before - "poi-toilet" + "poi-kiosk" }
        assertEquals("Coffee", library.features.value!!.first { it.id == "poi-cafe" }.title)
        // The five amenities minus the deleted amenity-toilet leave these four.
        TestLibrary.idleUntil { library.amenities.value!!.map { it.id }.toSet() == setOf("amenity-cafe", "amenity-shop", "amenity-info", "amenity-meeting") }

        // The stored translation reaches the guidance when the translation table's LiveData delivers it.
        val app = RouteRecorder(library)
        // Each pass finds a route again, so a new CALCULATING event arrives every time; the stored
        // text shows only once the translation has been delivered, and earlier passes may still
        // carry the old text.
        TestLibrary.idleUntil { app.find("poi-cafe"); app.events.last { it.type == RouteUpdateType.CALCULATING }.text == "Finding the way." }
    }

    /**
     * Writes count point features from f0 onward, all at the same spot and with the same
     * updatedAt, as one FeatureCollection in the folder's features.json.
     */
    private fun writeFeatures(dir: File, count: Int, updatedAt: String) {
        val features = (0 until count).joinToString(",") {
            """{"type":"Feature","id":"f$it","geometry":{"type":"Point","coordinates":[24.5,60.5]},
               "properties":{"type":"poi","level":0,"title_i18n":{"en":"Room $it"},"updatedAt":"$updatedAt"}}"""
        }
        File(dir, "features.json").writeText("""{"type":"FeatureCollection","features":[$features]}""")
    }
}
