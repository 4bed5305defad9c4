/*
 * Checks what the library puts on a map after onMapReady. This covers the synced style with its
 * feature source and amenity icons, level filters rewritten on a level change, a raster floor plan
 * placed on its own level, the user location in the location component, and a followed route drawn
 * and then cleared. setUp adds an amenity to the example data, starts the library, hands it a
 * MapboxMap and waits until a style is set. Each test then reads sources, layers and images from
 * that style.
 */
package io.prinedex.mapbox.library

import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.getFilter
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.ImageSource
import io.prinedex.mapbox.TestLibrary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The map as an app hands it over: onMapReady after the sync, on the shared test building.
 */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var data: File
    private lateinit var library: ProximiioMapbox
    private lateinit var map: MapboxMap
    private lateinit var style: Style

    @Before
    fun setUp() {
        // The example building with an amenity whose icon is a vector image, which doesn't decode.
        data = TestLibrary.exampleData(tmp.newFolder())
        // The extra amenity is written into amenities.json before start, so the first sync already
        // carries it.
        val amenities = JsonParser.parseString(File(data, "amenities.json").readText()).asJsonArray
        amenities.add(JsonParser.parseString("""{"id":"amenity-atm","category_id":"cat-services","title_i18n":{"en":"ATM"},""" +
            """"icon":"data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciLz4="}"""))
        File(data, "amenities.json").writeText(amenities.toString())
        library = TestLibrary.start(data)
        map = MapboxMap()
        library.onMapReady(map)
        // The style is set later than onMapReady returns, so tests read it only once it is
        // non-null.
        TestLibrary.idleUntil { map.style != null }
        style = map.style!!
    }

    @After
    fun tearDown() = TestLibrary.stop()

    /**
     * A null filter returns every feature of the source, and an id that names a non-GeoJSON source
     * fails the cast.
     */
    private fun sourceFeatures(id: String): List<Feature> = (style.getSource(id) as GeoJsonSource).querySourceFeatures(null)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the icons for real
    fun syncedStyleGetsFeaturesAndAmenityIcons() {
        val featureIds = JsonParser.parseString(File(data, "features.json").readText()).asJsonObject
            .getAsJsonArray("features").map { it.asJsonObject["id"].asString }
        // The main source fills after the style is set, so the count is awaited before the ids are
        // compared.
        TestLibrary.idleUntil { sourceFeatures("main").size == featureIds.size }
        assertEquals(featureIds.sorted(), sourceFeatures("main").map { it.id()!! }.sorted())

        // Each icon is added to the style under the amenity's own id. The ATM is left out because
        // its vector icon is expected not to decode and so to add no image.
        for (amenity in library.amenities.value!!.filter { it.id != "amenity-atm" }) {
            assertNotNull(amenity.id, style.getImage(amenity.id!!))
        }
        assertNull(style.getImage("amenity-atm"))
    }

    @Test
    fun displayLevelRewritesOnlyTheLevelClauses() {
        library.updateDisplayLevel(2)

        // Layers without a filter map to null, and the map equality also fixes which layers the
        // style holds.
        val filters = style.layers.associate { it.id to it.getFilter()?.toString() }
        // Only the level clauses carry 2. The floors layer tests the range from level_min to
        // level_max; paths, icons and the route compare level exactly; and level changers use a
        // per-level property named after the level. The class and type clauses stay unchanged.
        assertEquals(
            mapOf(
                "proximiio-background" to null,
                "proximiio-floors" to """["all",["==",["get","class"],"building"],["<=",["to-number",["get","level_min"]],2],[">=",["to-number",["get","level_max"]],2]]""",
                "proximiio-paths" to """["all",["==",["get","class"],"path"],["==",["to-number",["get","level"]],2]]""",
                "proximiio-pois-icons" to """["all",["==",["get","type"],"poi"],["==",["to-number",["get","level"]],2]]""",
                "proximiio-levelchangers" to """["all",["has","__level_2"]]""",
                "proximiio-levelchangers-labels" to """["all",["==",["get","__level_2"],true]]""",
                "proximiio-routing-line" to """["all",["==",["to-number",["get","level"]],2]]""",
            ),
            filters
        )
    }

    @Test
    fun floorPlanShowsBelowBaseLayerOnItsLevelOnly() {
        // The ids are a fixed prefix followed by the floor id, here floor-1, which lies on level
        // 1.
        val layerId = "LAYER_RASTER_FLOORPLANfloor-1"
        val sourceId = "SOURCE_RASTER_FLOORPLANfloor-1"
        // No floor plan layer exists before a level that has a plan is displayed.
        assertNull(style.getLayer(layerId))

        library.updateDisplayLevel(1)
        val layerIds = style.layers.map { it.id }
        // The plan layer is inserted right below proximiio-floors, so its index is one less.
        assertEquals(layerIds.indexOf("proximiio-floors") - 1, layerIds.indexOf(layerId))
        assertEquals("file:///floorplans/floor-1.png", (style.getSource(sourceId) as ImageSource).getUri())

        // Hiding the plans removes both the layer and its image source, not just the visibility.
        library.setFloorPlanVisibility(false)
        assertNull(style.getLayer(layerId))
        assertNull(style.getSource(sourceId))

        library.setFloorPlanVisibility(true)
        // With plans visible again, level 0 still shows no floor-1 plan, since that plan belongs
        // to level 1 only.
        library.updateDisplayLevel(0)
        assertNull(style.getLayer(layerId))
        assertNull(style.getSource(sourceId))
    }

    @Test
    fun userLocationReachesLocationComponent() {
        // onMapReady is expected to have enabled the location component.
        assertTrue(map.locationComponent.isLocationComponentEnabled)

        library.updateUserLocation(60.17, 24.9402, 2.0)

        // With no route running, the location is shown as given, hence the tight tolerance.
        val shown = map.locationComponent.lastKnownLocation!!
        assertEquals(60.17, shown.latitude, 1e-9)
        assertEquals(24.9402, shown.longitude, 1e-9)
    }

    @Test
    fun followedRouteIsDrawnAndClearedOnCancel() {
        val cafe = library.features.value!!.first { it.id == "poi-cafe" }
        val configuration = RouteConfiguration.Builder().setStart(60.17, 24.9401, 0).setDestination(cafe).build()
        library.routeFindAndStart(configuration, object : RouteCallback {
            override fun onRoute(route: Route?) {}
            override fun routeEvent(eventType: RouteUpdateType, text: String?, additionalText: String?, data: RouteUpdateData?) {}
        })
        // Finding a route can take longer, so this wait gets a larger limit.
        TestLibrary.idleUntil(30000) { sourceFeatures("route").isNotEmpty() }

        // Halfway up the corridor towards the cafe: lines behind are completed, lines ahead not.
        library.updateUserLocation(60.17008, 24.9403612, 1.0)
        // The route lines carry a completed flag that splits at the user's position, and a level
        // property that is 0 on this single-floor route.
        val lines = sourceFeatures("route")
        assertTrue(lines.any { it.getBooleanProperty("completed") })
        assertTrue(lines.any { !it.getBooleanProperty("completed") })
        assertTrue(lines.all { it.getNumberProperty("level").toInt() == 0 })

        // Canceling clears the route source at once, without any waiting.
        library.routeCancel()
        assertTrue(sourceFeatures("route").isEmpty())
    }
}
