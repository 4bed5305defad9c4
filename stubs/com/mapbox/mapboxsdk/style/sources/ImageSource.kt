// Stand-in for the Mapbox Maps SDK for Android's ImageSource
// (com.mapbox.mapboxsdk.style.sources.ImageSource): an image placed on four corners, here the
// corners and the image URI kept as given; nothing is loaded or drawn.
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.mapboxsdk.geometry.LatLngQuad
import java.net.URI

class ImageSource(id: String, private val coordinates: LatLngQuad, private val uri: URI) : Source(id) {

    fun getUri(): String = uri.toString()
}
