package io.prinedex.mapbox.library

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.getSourceId
import com.mapbox.mapboxsdk.style.layers.updateLevel
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.Floor

/**
 * The main concept of spreading the workload here, is that MapboxManager does only do the
 * necessary updates (for example, updateDisplayLevel updates only the filters, and does nothing else)
 *
 */
class MapboxManager(private val loadedMapStyle: Style) {
    private val SOURCE_MAIN = "main"
    private val SOURCE_ROUTE = "route"

    private val layers: MutableList<Layer> = mutableListOf()

    private val rasterFloorPlanManager = RasterFloorPlanManager(loadedMapStyle)

    /**
     * The style must already contain a GeoJSON source named "main", otherwise this cast throws.
     */
    private val source = loadedMapStyle.getSource(SOURCE_MAIN) as GeoJsonSource

    private var level: Int = 0

    /**
     * Only layers fed by the "main" or "route" source get level filters. If the style has none,
     * the base layer is null.
     */
    init {
        // TODO: figure out better way to grab the set layers here
        layers.addAll(loadedMapStyle.layers.filter { it.getSourceId() == SOURCE_MAIN || it.getSourceId() == SOURCE_ROUTE })

        // set the correct base layer (TODO: figure out better way than grabbing the first one)
        rasterFloorPlanManager.updateBaseLayer(layers.firstOrNull()?.id)
    }

    /**
     * Update feature data to the main source
     */
    fun updateFeatures(featureList: List<Feature>) {
        // The whole feature collection is replaced, and the level filters are then applied again.
        source.setGeoJson(FeatureCollection.fromFeatures(featureList))

        updateLayerFilter()
    }

    /**
     * Update amenity data to the map instance
     */
    fun updateAmenities(amenityList: List<Amenity>) {
        for (amenity in amenityList) {
            val icon = amenity.icon
            val id = amenity.id
            if (icon != null && icon.isNotEmpty()) {
                // The icon text must contain a comma. Only the part after the first comma is
                // Base64-decoded, and a missing comma throws.
                val bytes = icon.split(",").toTypedArray()
                val iconData = Base64.decode(bytes[1], Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.size) ?: continue
                bitmap.density = bitmap.density / 2

                // Icons are registered under the amenity id, so a later amenity with the same id
                // replaces the earlier image.
                loadedMapStyle.addImage(id!!, bitmap)
            }
        }
    }

    /**
     * Update floor data to the map instance.
     * This updates the data one would use for floor selector widget for example.
     */
    fun updateFloors(floorList: List<Floor>) {
        Log.d("MapboxManager", "floors updating $floorList")

        rasterFloorPlanManager.updateData(floorList)
    }

    fun updateDisplayLevel(newLevel: Int) {
        level = newLevel

        updateLayerFilter()
    }

    fun setFloorPlanVisibility(visible: Boolean) {
        rasterFloorPlanManager.floorPlanVisible = visible
    }

    /**
     * Vector layers and the raster floor plan always get the same level.
     */
    private fun updateLayerFilter() {
        layers.forEach {
            it.updateLevel(level)
        }

        rasterFloorPlanManager.displayLevel = level
    }
}
