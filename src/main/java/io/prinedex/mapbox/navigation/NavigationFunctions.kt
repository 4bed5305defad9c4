/*
 * Navigation helpers: a Mapbox Point turned into an Android Location, a level test for features,
 * and angles wrapped into one turn or read as a clock hour. Each extension marked with JvmName
 * just forwards to the plain function of the same name.
 */
@file:JvmName("NavigationFunctions")

package io.prinedex.mapbox.navigation

import android.location.Location
import com.mapbox.geojson.Point
import io.prinedex.mapbox.data.model.Feature
import kotlin.math.roundToInt

fun Point.toLocation(): Location {
    val location = Location("")
    location.latitude = latitude()
    location.longitude = longitude()
    return location
}

/**
 * A feature is on a level when its `level` is that level or its `levels` list holds it (level
 * changers serve several levels).
 */
fun isOnLevel(feature: Feature, level: Int): Boolean =
    feature.level == level || feature.levels?.contains(level) == true

/**
 * The JvmName keeps this extension's JVM signature apart from isOnLevel(Feature, Int) above.
 */
@JvmName("isOnLevelExtension")
fun Feature.isOnLevel(level: Int): Boolean = isOnLevel(this, level)

/**
 * Wraps an angle in degrees into [-180, 180]. For example, 350 gives -10 and -540 gives -180.
 */
fun degreeNormalized(degrees: Double): Double {
    var normalized = degrees % 360
    if (normalized > 180) {
        normalized -= 360
    } else if (normalized < -180) {
        normalized += 360
    }
    return normalized
}

@JvmName("degreeNormalizedExtension")
fun Double.degreeNormalized(): Double = degreeNormalized(this)

/**
 * The clock hour of a relative angle: each hour covers 30° centred on it, 0° is 12 o'clock and
 * positive angles are clockwise. For example, 40 gives 1, -100 gives 9 and ±180 gives 6.
 */
fun Double.degreesToClock(): Int {
    // roundToInt rounds halves up: 15 gives 0.5 and hour 1, while -15 gives -0.5, hour 0, shown as
    // 12.
    val hour = (degreeNormalized() / 30).roundToInt()
    return if (hour <= 0) hour + 12 else hour
}
