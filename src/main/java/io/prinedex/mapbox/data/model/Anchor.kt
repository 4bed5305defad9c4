/*
 * One latitude and longitude pair read by Gson; either value may be absent.
 */
package io.prinedex.mapbox.data.model

import com.google.gson.annotations.SerializedName

data class Anchor(
    @SerializedName("lat") var lat: Double? = null,
    @SerializedName("lng") var lng: Double? = null
)
