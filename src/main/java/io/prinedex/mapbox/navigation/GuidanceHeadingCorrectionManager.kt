/*
 * Keeps the last raw location and the sensor heading, and decides on each route update whether the
 * walker has turned away from the step. processWrongWay does nothing until updateRawLocation has
 * supplied a location. onStart and onStop bound the sensor listening, and resetWrongWay restarts
 * both the state and the distance check.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import com.mapbox.turf.TurfMeasurement
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.RouteUpdateData
import kotlin.math.abs

/**
 * Tells when the walker heads away from the current step's bearing. Between onStart and onStop
 * the device heading is read from the rotation vector sensor. Once the walker has moved
 * wrongWayThresholdMeters from where the last check ended, the heading (or, without a sensor, the
 * bearing of that movement) is compared with the step's bearing: more than
 * wrongWayThresholdDegrees off is the wrong way.
 */
internal class GuidanceHeadingCorrectionManager(context: Context) : SensorEventListener {

    var callback: NavigationInterface.HeadingCorrectionCallback? = null

    /**
     * The device heading in degrees within [-180, 180] (0 is north), null while unknown.
     */
    var heading: Double? = null
        private set

    var wrongWayThresholdMeters = 3.0
    var wrongWayThresholdDegrees = 120.0

    /**
     * May be null, and every use goes through a safe call, so without the service only movement
     * bearings are used.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var rawLocation: Location? = null
    private var checkStartLocation: Location? = null
    private var wrongWay = false

    fun onStart() {
        // Without a rotation vector sensor nothing is registered and heading stays null.
        sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun onStop() {
        sensorManager?.unregisterListener(this)
        // Cleared so a stale heading is not used after the sensor stops; the movement bearing
        // takes over instead.
        heading = null
    }

    fun resetWrongWay() {
        wrongWay = false
        checkStartLocation = null
    }

    fun updateRawLocation(location: Location) {
        rawLocation = location
    }

    /**
     * True only when the walker turns onto the wrong way; the callback hears every change.
     */
    fun processWrongWay(data: RouteUpdateData): Boolean {
        // The first call only records a start point. Later calls wait until the walker is
        // wrongWayThresholdMeters away and then move the start there. With 3.0, moves of 1 m and 2
        // m from the start return false, and the check runs at 3.2 m.
        val location = rawLocation ?: return false
        val start = checkStartLocation
        if (start == null) {
            checkStartLocation = location
            return false
        }
        if (start.distanceTo(location) < wrongWayThresholdMeters) return false
        checkStartLocation = location

        val movingBearing = heading ?: TurfMeasurement.bearing(start.toPoint(), location.toPoint())
        // For example, a heading of 170 and a step bearing of -20 differ by 190, which normalizes
        // to -170. Its absolute value, 170, is above 120, so this is the wrong way.
        val isWrongWay = abs(degreeNormalized(movingBearing - data.stepBearing)) > wrongWayThresholdDegrees
        // Only a change of state reaches the callback, so continuing the wrong way reports it
        // once.
        if (isWrongWay == wrongWay) return false
        wrongWay = isWrongWay
        callback?.onWrongWayChanged(isWrongWay)
        return isWrongWay
    }

    override fun onSensorChanged(event: SensorEvent) {
        val rotation = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, orientation)
        // orientation[0] is the azimuth in radians about the vertical axis, measured from magnetic
        // north.
        heading = degreeNormalized(Math.toDegrees(orientation[0].toDouble()))
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
