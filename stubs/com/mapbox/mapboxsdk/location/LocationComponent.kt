// Stand-in for the Mapbox Maps SDK for Android's LocationComponent
// (com.mapbox.mapboxsdk.location.LocationComponent), which shows the user's location on the map.
// Here: activation takes the location engine from the options; while enabled, the component asks
// that engine for updates and keeps the last location it receives; nothing is drawn.
package com.mapbox.mapboxsdk.location

import android.location.Location
import android.os.Looper
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult

class LocationComponent internal constructor() {

    var locationEngine: LocationEngine? = null
        private set

    var lastKnownLocation: Location? = null
        private set

    private var request: LocationEngineRequest = LocationEngineRequest.Builder(1000).build()

    private val callback = object : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(result: LocationEngineResult) {
            lastKnownLocation = result.lastLocation
        }

        override fun onFailure(exception: Exception) {
        }
    }

    /**
     * Before activation this setter only stores the flag here, while the Mapbox SDK throws
     * LocationComponentNotInitializedException.
     */
    var isLocationComponentEnabled: Boolean = false
        set(value) {
            field = value
            requestUpdates()
        }

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        locationEngine?.removeLocationUpdates(callback)
        locationEngine = options.locationEngine()
        requestUpdates()
    }

    fun setLocationEngineRequest(request: LocationEngineRequest) {
        this.request = request
        requestUpdates()
    }

    private fun requestUpdates() {
        locationEngine?.removeLocationUpdates(callback)
        if (isLocationComponentEnabled) {
            locationEngine?.requestLocationUpdates(request, callback, Looper.getMainLooper())
        }
    }
}
