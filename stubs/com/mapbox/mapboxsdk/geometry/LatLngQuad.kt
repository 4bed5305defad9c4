// Stand-in for the Mapbox Maps SDK for Android's LatLngQuad
// (com.mapbox.mapboxsdk.geometry.LatLngQuad): the four corners of an image source.
package com.mapbox.mapboxsdk.geometry

data class LatLngQuad(val topLeft: LatLng, val topRight: LatLng, val bottomRight: LatLng, val bottomLeft: LatLng)
