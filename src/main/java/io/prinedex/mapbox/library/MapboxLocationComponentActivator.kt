/*
 * Activates the Mapbox location component on a map, using a ProximiioMapboxLocationEngine and
 * custom marker options, and lets subclasses change the engine, options and enabled state.
 * activateLocationComponent builds the activation options, passes them through
 * overrideLocationComponentActivationOptions, activates the component, sets the engine request,
 * applies isLocationComponentEnabled and finally calls onLocationComponentActivated.
 */
package io.prinedex.mapbox.library

import android.content.Context
import android.graphics.Color
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import io.prinedex.mapbox.R

open class MapboxLocationComponentActivator(
    private val context: Context
) {

    open val isLocationComponentEnabled = true
    open val locationEngine = ProximiioMapboxLocationEngine()

    fun activateLocationComponent(map: MapboxMap, style: Style) {
        val options = getLocationComponentActivationOptions(style)

        map.locationComponent.activateLocationComponent(options)
        // Asks the engine for updates every 300 ms, at most every 10 ms, batched for no longer
        // than 1000 ms.
        map.locationComponent.setLocationEngineRequest(
            LocationEngineRequest.Builder(300)
                .setFastestInterval(10)
                .setMaxWaitTime(1000)
                .build()
        )
        map.locationComponent.isLocationComponentEnabled = isLocationComponentEnabled
        onLocationComponentActivated()
    }

    private fun getLocationComponentActivationOptions(style: Style): LocationComponentActivationOptions {
        val builder = LocationComponentActivationOptions.builder(context, style)
            .locationComponentOptions(getLocationComponentOptions())
            .locationEngine(locationEngine)
        // The hook runs after the defaults are set, so anything a subclass sets on the builder
        // replaces them.
        overrideLocationComponentActivationOptions(builder)
        return builder.build()
    }

    open fun overrideLocationComponentActivationOptions(builder: LocationComponentActivationOptions.Builder) {

    }

    /**
     * Uses the library's marker drawables, a gray tint when stale and a hidden accuracy circle;
     * 10e6 is 10,000,000 ms, about 2.8 hours.
     */
    open fun getLocationComponentOptions(): LocationComponentOptions {
        return LocationComponentOptions.builder(context)
            .foregroundDrawable(R.drawable.location_marker)
            .bearingDrawable(R.drawable.location_marker_bearing)
            .foregroundStaleTintColor(Color.GRAY)
            .accuracyAlpha(0f)
            .elevation(0.0001f)
            .staleStateTimeout(10e6.toLong()) // ms, big value so that it never goes stale
            .build()
    }

    open fun onLocationComponentActivated() {
        // hook for subclasses
    }
}
