// Stand-in for the Mapbox Maps SDK for Android's GeoJsonSource
// (com.mapbox.mapboxsdk.style.sources.GeoJsonSource): keeps the GeoJSON last set on it (a copy, as
// the renderer takes its own) and gives the features back through querySourceFeatures.
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.expressions.Expression

class GeoJsonSource(id: String) : Source(id) {

    private var featureCollection: FeatureCollection = FeatureCollection.fromFeatures(emptyList())

    fun setGeoJson(featureCollection: FeatureCollection) {
        this.featureCollection = FeatureCollection.fromJson(featureCollection.toJson())
    }

    /**
     * The features the source holds. The stand-in evaluates no filter: pass null.
     */
    fun querySourceFeatures(filter: Expression?): List<Feature> {
        if (filter != null) throw UnsupportedOperationException("the stand-in does not evaluate filters")
        return featureCollection.features().orEmpty()
    }
}
