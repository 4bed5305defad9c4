// Stand-in for the Mapbox Maps SDK for Android's MapboxMap (com.mapbox.mapboxsdk.maps.MapboxMap), the
// map a MapView hands to an app. Here a plain object an app or test builds itself: setStyle reads
// the style JSON into a Style and hands it to OnStyleLoaded; it has a LocationComponent; nothing is
// drawn.
package com.mapbox.mapboxsdk.maps

import com.mapbox.mapboxsdk.location.LocationComponent

class MapboxMap {

    /**
     * The style last loaded, null before the first.
     */
    var style: Style? = null
        private set

    val locationComponent = LocationComponent()

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loadedStyle = Style(builder.json)
        style = loadedStyle
        // Calls back at once on the caller's thread, while the Mapbox SDK loads a style
        // asynchronously.
        callback.onStyleLoaded(loadedStyle)
    }
}
