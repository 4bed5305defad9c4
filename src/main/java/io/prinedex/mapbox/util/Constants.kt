/*
 * Shared string keys: an API version tag, an auth key name, tags for three sync jobs, names for
 * four data kinds, and ids for a raster floorplan source and layer.
 */
package io.prinedex.mapbox.util

object Constants {
    const val API_VERSION = "v5"
    const val AUTH_KEY = "AUTH_KEY"
    const val FLOORS_SYNC_WORK_TAG = "FLOORS_SYNC_WORK_TAG"
    const val FEATURES_WITH_AMENITIES_SYNC_WORK_TAG = "FEATURES_WITH_AMENITIES_SYNC_WORK_TAG"
    const val ROUTES_SYNC_WORK_TAG = "ROUTES_SYNC_WORK_TAG"

    const val FLOORS = "FLOORS"
    const val FEATURES = "FEATURES"
    const val AMENITIES = "AMENITIES"
    const val ROUTES = "ROUTES"

    /**
     * These two are plain vals, not const, so they cannot be used where Kotlin needs a
     * compile-time constant, such as annotation arguments.
     */
    val SOURCE_RASTER_FLOORPLAN = "SOURCE_RASTER_FLOORPLAN"
    val LAYER_RASTER_FLOORPLAN = "LAYER_RASTER_FLOORPLAN"
}
