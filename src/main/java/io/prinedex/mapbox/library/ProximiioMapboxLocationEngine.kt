/*
 * Feeds positions supplied by the caller to Mapbox as a LocationEngine. Callers push each fix
 * through newLocation, which caches it and passes it to every callback registered with
 * requestLocationUpdates. Request parameters and loopers are ignored, so callbacks run
 * synchronously on whatever thread calls newLocation. The PendingIntent variants only log a
 * warning.
 */
package io.prinedex.mapbox.library

import android.app.PendingIntent
import android.location.Location
import android.os.Looper
import android.util.Log

import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult

class ProximiioMapboxLocationEngine : LocationEngine {

    private val TAG = "ProximiioMapboxLocationEngine"

    private val locationListeners: MutableList<LocationEngineCallback<LocationEngineResult>> = mutableListOf()

    /**
     * Null until the first newLocation call; until then getLastLocation never invokes its
     * callback.
     */
    private var lastLocation: Location? = null

    fun newLocation(location: Location) {
        lastLocation = location
        locationListeners.forEach {
            it.onSuccess(LocationEngineResult.create(location))
        }
    }

    override fun removeLocationUpdates(callback: LocationEngineCallback<LocationEngineResult>) {
        locationListeners.removeAll {
            it == callback
        }
    }

    override fun removeLocationUpdates(pendingIntent: PendingIntent) {
        Log.w(TAG, "PendingIntent: remove nearestLocationOnPath updates not supported.")
    }

    override fun requestLocationUpdates(request: LocationEngineRequest, callback: LocationEngineCallback<LocationEngineResult>, looper: Looper?) {
        // Registering the same callback twice changes nothing, so it is notified once per fix.
        if (!locationListeners.contains(callback)) {
            locationListeners.add(callback)
        }
    }

    override fun requestLocationUpdates(request: LocationEngineRequest, pendingIntent: PendingIntent?) {
        Log.w(TAG, "PendingIntent: remove requestLocationUpdates updates not supported.")
    }

    override fun getLastLocation(callback: LocationEngineCallback<LocationEngineResult>) {
        lastLocation?.let {
            callback.onSuccess(LocationEngineResult.create(it))
        }
    }
}
