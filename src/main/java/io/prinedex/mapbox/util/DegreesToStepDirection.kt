/*
 * Maps a change of bearing to a turn instruction; the extension marked with JvmName forwards to
 * the plain function.
 */
@file:JvmName("DegreesToStepDirection")

package io.prinedex.mapbox.util

import io.prinedex.mapbox.library.RouteStepDirection
import kotlin.math.abs

/**
 * The turn for a bearing difference in degrees (positive turns right), taken into -180..180 first.
 * Sectors of 45°: up to 22.5° is STRAIGHT, then SLIGHT, plain and HARD turns, and beyond 157.5°
 * TURN_AROUND.
 */
fun degreesToStepDirection(degrees: Double): RouteStepDirection {
    // Adding 540 keeps the value positive before the second %. For example, 350 gives 890 % 360 -
    // 180 = -10, which is STRAIGHT, and 180 gives -180, which is TURN_AROUND.
    val difference = ((degrees % 360.0) + 540.0) % 360.0 - 180.0
    val right = difference > 0
    return when {
        abs(difference) <= 22.5 -> RouteStepDirection.STRAIGHT
        abs(difference) <= 67.5 -> if (right) RouteStepDirection.SLIGHT_RIGHT else RouteStepDirection.SLIGHT_LEFT
        abs(difference) <= 112.5 -> if (right) RouteStepDirection.RIGHT else RouteStepDirection.LEFT
        abs(difference) <= 157.5 -> if (right) RouteStepDirection.HARD_RIGHT else RouteStepDirection.HARD_LEFT
        else -> RouteStepDirection.TURN_AROUND
    }
}

@JvmName("degreesToStepDirectionOf")
fun Double.degreesToStepDirection(): RouteStepDirection = degreesToStepDirection(this)
