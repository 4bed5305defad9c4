/*
 * Holds one nullable MapboxMap set through setMapboxMap. Each update looks the source up anew and
 * replaces its whole content, so only the latest call's lines stay drawn. A call made before the
 * style is loaded draws nothing.
 */
package io.prinedex.mapbox.navigation

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Draws the route being followed: the completed and the remaining lines go into the map's "route"
 * GeoJSON source, told apart by their boolean `completed` property (their `level` is kept, so the
 * level filters apply). Does nothing while no map, or no style with that source, is set.
 */
class NavigationMapboxPathManager {
    private val SOURCE_ROUTE = "route"

    private var mapboxMap: MapboxMap? = null

    fun setMapboxMap(mapboxMap: MapboxMap?) {
        this.mapboxMap = mapboxMap
    }

    fun update(completed: List<Feature>, remaining: List<Feature>) {
        // The safe cast also returns early when the source exists but is not a GeoJsonSource.
        val source = mapboxMap?.style?.getSource(SOURCE_ROUTE) as? GeoJsonSource ?: return
        source.setGeoJson(FeatureCollection.fromFeatures(completed.marked(true) + remaining.marked(false)))
    }

    /**
     * Copies, so the route's own features are left unchanged.
     */
    private fun List<Feature>.marked(completed: Boolean): List<Feature> = map { feature ->
        val properties = feature.properties()?.deepCopy() ?: JsonObject()
        // addProperty replaces any `completed` value the feature already had.
        properties.addProperty("completed", completed)
        Feature.fromGeometry(feature.geometry(), properties)
    }
}
