// Stand-in for the Mapbox Maps SDK for Android's Style (com.mapbox.mapboxsdk.maps.Style): the loaded
// map style, here the sources and layers read from the style JSON (id, source, filter; inline
// GeoJSON data), the sources, layers and images added later, in order, and nothing drawn.
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.Source

class Style internal constructor(json: String) {

    private val sourceList: MutableList<Source> = mutableListOf()
    private val layerList: MutableList<Layer> = mutableListOf()
    private val images: MutableMap<String, Bitmap> = mutableMapOf()

    init {
        val style = JsonParser.parseString(json).asJsonObject
        style.getAsJsonObject("sources")?.entrySet()?.forEach { (id, element) ->
            val source = element.asJsonObject
            if (source.get("type")?.asString == "geojson") {
                val geoJsonSource = GeoJsonSource(id)
                val data = source.get("data")
                // Only inline FeatureCollection data is read; a URL, a single Feature or a
                // geometry leaves the source empty here, unlike the Mapbox SDK, which loads them.
                if (data != null && data.isJsonObject && (data as JsonObject).get("type")?.asString == "FeatureCollection") {
                    geoJsonSource.setGeoJson(FeatureCollection.fromJson(data.toString()))
                }
                sourceList.add(geoJsonSource)
            } else {
                sourceList.add(object : Source(id) {})
            }
        }
        style.getAsJsonArray("layers")?.forEach { element ->
            val layer = element.asJsonObject
            layerList.add(Layer(layer.get("id").asString, layer.get("source")?.asString ?: "", layer.get("filter")))
        }
    }

    /**
     * Bottom to top, as drawn.
     */
    val layers: List<Layer>
        get() = layerList.toList()

    val sources: List<Source>
        get() = sourceList.toList()

    fun getLayer(id: String): Layer? = layerList.find { it.id == id }

    fun getSource(id: String): Source? = sourceList.find { it.id == id }

    fun getImage(name: String): Bitmap? = images[name]

    fun addSource(source: Source) {
        // A duplicate id throws IllegalStateException here, where the Mapbox SDK throws
        // CannotAddSourceException.
        check(getSource(source.id) == null) { "Source ${source.id} already exists" }
        sourceList.add(source)
    }

    fun removeSource(source: Source): Boolean = sourceList.removeAll { it.id == source.id }

    /**
     * Puts the layer right below the layer with id `below`.
     */
    fun addLayerBelow(layer: Layer, below: String) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        val index = layerList.indexOfFirst { it.id == below }
        check(index >= 0) { "Layer $below not found" }
        layerList.add(index, layer)
    }

    fun removeLayer(layer: Layer): Boolean = layerList.removeAll { it.id == layer.id }

    /**
     * A later image of the same name replaces the earlier one.
     */
    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    class Builder {
        internal var json: String = "{}"
            private set

        fun fromJson(styleJson: String): Builder {
            json = styleJson
            return this
        }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
