package io.prinedex.mapbox.data

import androidx.lifecycle.Observer
import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.data.model.Floor
import io.prinedex.mapbox.library.SyncStatus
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
        val library = TestLibrary.start(File("example/data"))

        assertEquals(SyncStatus.INITIAL_FINISHED, library.syncStatus.value)
        assertEquals(14, library.features.value!!.size)
        assertEquals("amenity-cafe", library.features.value!!.first { it.id == "poi-cafe" }.amenity?.id)
        assertEquals(5, library.amenities.value!!.size)
        assertEquals(mapOf("en" to "Food"), library.amenityCategories.value!!.first { it.id == "cat-food" }.titleI18n)
        assertTrue(library.style.value!!.contains("\"sources\""))
        var floors: List<Floor>? = null
        val floorObserver = Observer<List<Floor>> { floors = it }
        ProximiioDatabase.getInstance(RuntimeEnvironment.getApplication()).floorDao().getAllLiveData().observeForever(floorObserver)
        TestLibrary.idleUntil { floors != null }
        assertEquals(4, floors!!.first { it.level == 1 }.anchors!!.size)

        val gate = CountDownLatch(1)
        TestLibrary.server.failWhen = { _, _ -> gate.await(10, TimeUnit.SECONDS); false }
        library.startSyncNow()
        TestLibrary.idleUntil { library.syncStatus.value == SyncStatus.UPDATE_RUNNING }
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
        writeFeatures(data, 150, "2024-01-01T00:00:00.000Z")
        val library = TestLibrary.start(data)

        assertEquals(2, TestLibrary.server.requests.count { it.startsWith("/v5/geo/features") })
        assertEquals((0 until 150).map { "f$it" }.toSet(), library.features.value!!.map { it.id }.toSet())
        assertTrue(library.features.value!!.all { it.campusId == "campus-1" })

        writeFeatures(data, 120, "2024-02-01T00:00:00.000Z")
        TestLibrary.server.failWhen = { path, query -> path == "/v5/geo/features" && query["skip"] == "100" }
        library.startSyncNow()
        TestLibrary.idleUntil { library.syncStatus.value == SyncStatus.UPDATE_NETWORK_ERROR }
        assertEquals(150, library.features.value!!.size)

        TestLibrary.server.failWhen = null
        library.startSyncNow()
        TestLibrary.idleUntil { library.syncStatus.value == SyncStatus.UPDATE_FINISHED && library.features.value!!.size == 120 }
    }

    private fun writeFeatures(dir: File, count: Int, updatedAt: String) {
        val features = (0 until count).joinToString(",") {
            """{"type":"Feature","id":"f$it","geometry":{"type":"Point","coordinates":[24.5,60.5]},
               "properties":{"type":"poi","level":0,"title_i18n":{"en":"Room $it"},"updatedAt":"$updatedAt"}}"""
        }
        File(dir, "features.json").writeText("""{"type":"FeatureCollection","features":[$features]}""")
    }
}
