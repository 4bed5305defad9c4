// Stand-in for the Mapbox Maps SDK for Android's LocationComponentOptions
// (com.mapbox.mapboxsdk.location.LocationComponentOptions): how the location marker looks. The
// stand-in keeps the values set and draws nothing.
package com.mapbox.mapboxsdk.location

import android.content.Context

class LocationComponentOptions private constructor(
    val foregroundDrawable: Int,
    val bearingDrawable: Int,
    val foregroundStaleTintColor: Int?,
    val accuracyAlpha: Float,
    val elevation: Float,
    val staleStateTimeout: Long
) {

    /**
     * Defaults here are fixed and the context goes unread; the SDK's builder takes them from the
     * context's location component style.
     */
    class Builder internal constructor(val context: Context) {
        private var foregroundDrawable = 0
        private var bearingDrawable = 0
        private var foregroundStaleTintColor: Int? = null
        private var accuracyAlpha = 0.15f
        private var elevation = 0f
        private var staleStateTimeout = 30000L

        fun foregroundDrawable(drawableRes: Int): Builder {
            foregroundDrawable = drawableRes
            return this
        }

        fun bearingDrawable(drawableRes: Int): Builder {
            bearingDrawable = drawableRes
            return this
        }

        fun foregroundStaleTintColor(color: Int?): Builder {
            foregroundStaleTintColor = color
            return this
        }

        fun accuracyAlpha(alpha: Float): Builder {
            accuracyAlpha = alpha
            return this
        }

        fun elevation(elevation: Float): Builder {
            this.elevation = elevation
            return this
        }

        fun staleStateTimeout(timeout: Long): Builder {
            staleStateTimeout = timeout
            return this
        }

        /**
         * No check here; the SDK's build rejects negative elevation.
         */
        fun build(): LocationComponentOptions = LocationComponentOptions(
            foregroundDrawable, bearingDrawable, foregroundStaleTintColor, accuracyAlpha, elevation, staleStateTimeout
        )
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
