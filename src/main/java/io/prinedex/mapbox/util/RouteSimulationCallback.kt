/*
 * A single abstract method, so Java callers can pass a lambda and Kotlin callers an object
 * expression.
 */
package io.prinedex.mapbox.util

import android.location.Location

/**
 * Told of every simulated position while a route is walked by RouteSimulationPlayer, and of the
 * real level and location once they are restored (finished = true).
 */
interface RouteSimulationCallback {
    fun update(level: Int, location: Location?, finished: Boolean)
}
