/*
 * Searches the example building's data, then reads the stored search logs to check that three
 * quick searches leave a single log for the last one.
 */
package io.prinedex.mapbox.data

import io.prinedex.mapbox.TestLibrary
import io.prinedex.mapbox.data.database.ProximiioDatabase
import io.prinedex.mapbox.library.DefaultSearchFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @After
    fun tearDown() = TestLibrary.stop()

    @Test
    fun searchReturnsMatchingPoisAndLogsOnlyTheLastOfQuickSearches() {
        val library = TestLibrary.start(File("example/data"))

        assertEquals(listOf("poi-info"), library.search(DefaultSearchFilter(), "INFO").map { it.id })
        // The elevator's title matches too, but only POIs are accepted.
        assertEquals(emptyList<String>(), library.search("elev").map { it.id })
        assertEquals(listOf("poi-cafe"), library.search("caf").map { it.id })

        val dao = ProximiioDatabase.getInstance(RuntimeEnvironment.getApplication()).searchLogDao()
        TestLibrary.idleUntil { offMain { dao.getAll() }.isNotEmpty() }
        // The wait lets any log written after the first one show up before the count is checked.
        Thread.sleep(800)
        val logs = offMain { dao.getAll() }
        assertEquals(1, logs.size)
        assertEquals("default", logs[0].queryType)
        assertEquals(hashMapOf("title" to "caf"), logs[0].inputs)
        // The logged count matches the one cafe returned by the last search.
        assertEquals(1, logs[0].resultsFound)
    }
}
