// Stand-in for the Mapbox Maps SDK for Android's LatLng (com.mapbox.mapboxsdk.geometry.LatLng):
// a latitude / longitude pair.
package com.mapbox.mapboxsdk.geometry

/**
 * No range check here; the Mapbox SDK throws IllegalArgumentException for a latitude outside -90
 * to 90.
 */
data class LatLng(val latitude: Double, val longitude: Double)
