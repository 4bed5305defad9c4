// Stand-in for the Mapbox Maps SDK for Android's LocationComponentActivationOptions
// (com.mapbox.mapboxsdk.location.LocationComponentActivationOptions): what a LocationComponent is
// activated with, here the location engine and the component options.
package com.mapbox.mapboxsdk.location

import android.content.Context
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.mapboxsdk.maps.Style

class LocationComponentActivationOptions private constructor(
    private val locationEngine: LocationEngine?,
    private val locationComponentOptions: LocationComponentOptions?
) {

    /**
     * Null when the builder got no engine, whereas the Mapbox SDK falls back to its default
     * location engine unless told not to.
     */
    fun locationEngine(): LocationEngine? = locationEngine

    fun locationComponentOptions(): LocationComponentOptions? = locationComponentOptions

    class Builder internal constructor(val context: Context, val style: Style) {
        private var locationEngine: LocationEngine? = null
        private var locationComponentOptions: LocationComponentOptions? = null

        fun locationEngine(locationEngine: LocationEngine?): Builder {
            this.locationEngine = locationEngine
            return this
        }

        fun locationComponentOptions(options: LocationComponentOptions): Builder {
            this.locationComponentOptions = options
            return this
        }

        fun build(): LocationComponentActivationOptions = LocationComponentActivationOptions(locationEngine, locationComponentOptions)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style): Builder = Builder(context, style)
    }
}
