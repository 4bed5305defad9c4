/*
 * Keeps one raster image layer per floor of the displayed level on a Mapbox Style. Any change to
 * the floor data, the level or the visibility triggers update, which removes every source and
 * layer this manager created and rebuilds them from floorList. updateLayerPlacement then puts the
 * layers directly below the base layer. sourceList and layerList record what this manager added to
 * the shared style, so the next rebuild can remove it.
 */
package io.prinedex.mapbox.library

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngQuad
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.sources.ImageSource
import com.mapbox.mapboxsdk.style.sources.Source

import io.prinedex.mapbox.data.model.Anchor
import io.prinedex.mapbox.data.model.Floor
import io.prinedex.mapbox.util.Constants

import java.net.URI

class RasterFloorPlanManager internal constructor(private val style: Style) {

    private val sourceList: MutableList<Source> = mutableListOf()
    private val layerList: MutableList<RasterLayer> = mutableListOf()

    private var baseLayerId: String? = null
    fun updateBaseLayer(baseLayerId: String?) {
        this.baseLayerId = baseLayerId
        updateLayerPlacement()
    }

    var floorPlanVisible: Boolean = true
        set(value) {
            field = value
            update()
        }

    var displayLevel: Int = 0
        set(value) {
            // Rebuilds only on an actual change, so setting the same level again does nothing;
            // floorPlanVisible, by contrast, rebuilds on every assignment.
            if(field != value) {
                field = value
                update()
            }
        }

    private var floorList: List<Floor> = emptyList()
    fun updateData(floorList: List<Floor>) {
        this.floorList = floorList
        update()
    }

    private fun update() {
        layerList.forEach(style::removeLayer)
        layerList.clear()

        sourceList.forEach {
            if(style.getSource(it.id) != null) {
                style.removeSource(it)
            }
        }
        sourceList.clear()


        if(!floorPlanVisible)
            return

        val currentLevelFloorList = floorList.filter { it.level == displayLevel }

        // A floor qualifies only with an image URL and exactly four anchors; other floors on the
        // level are skipped silently. Source and layer ids append the floor id to fixed prefixes.
        currentLevelFloorList.forEach { floor: Floor ->
            if(floor.floorplanImageUrl != null && floor.anchors != null && floor.anchors?.size == 4) {
                // create sources
                val sourceId = Constants.SOURCE_RASTER_FLOORPLAN + floor.id
                val quad = floor.anchors!!.anchorsToLatLngQuad()
                val imageUri = URI.create(floor.floorplanImageUrl!!)
                val source = ImageSource(sourceId, quad, imageUri)
                sourceList.add(source)
                style.addSource(source)

                //create layers
                val layerId = Constants.LAYER_RASTER_FLOORPLAN + floor.id
                val layer = RasterLayer(layerId, sourceId)
                layerList.add(layer)
            }
        }

        updateLayerPlacement()
    }

    /**
     * Does nothing while baseLayerId is null. Layers reach the style only here: each is removed
     * and re-added below the base layer, so repeated calls leave them in the same place.
     */
    private fun updateLayerPlacement() {
        if(baseLayerId != null) {
            layerList.forEach { layer ->
                style.removeLayer(layer)
                style.addLayerBelow(layer, baseLayerId!!)
            }
        }
    }

    // @formatter:off
    private fun List<Anchor>.anchorsToLatLngQuad(): LatLngQuad {
        // LatLngQuad takes its corners as top-left, top-right, bottom-right, bottom-left, so
        // anchors 0, 1, 3, 2 fill those slots in that order; a null lat or lng throws.
        return LatLngQuad(
                LatLng(this[0].lat!!, this[0].lng!!),
                LatLng(this[1].lat!!, this[1].lng!!),
                LatLng(this[3].lat!!, this[3].lng!!),
                LatLng(this[2].lat!!, this[2].lng!!))
    }
    // @formatter:on
}
