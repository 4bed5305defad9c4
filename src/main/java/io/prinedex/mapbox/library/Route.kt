package io.prinedex.mapbox.library

/**
 * Extra keys for raw coordinates, which must match wherever these extras are written or read.
 */
private const val PRINEDEX_LOCATION_EXTRA_RAW_LATITUDE = "io.prinedex.proximiiolibrary.snapping.rawLatitude"
private const val PRINEDEX_LOCATION_EXTRA_RAW_LONGITUDE = "io.prinedex.proximiiolibrary.snapping.rawLongitude"
private const val TAG = "Route"
