/*
 * Declares the calls an app makes to run guidance and the listeners it can register for features
 * met along the route. Setters configure thresholds, snapping, unit conversion, callbacks and
 * speech. routePreview, routeStart and routeCancel drive the route itself, and the first two
 * return a Boolean.
 */
package io.prinedex.mapbox.library

import android.location.Location
import android.speech.tts.TextToSpeech
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.navigation.LandmarkSide

/**
 * What an app calls to follow a route: the user's position, the guidance thresholds, the feature
 * callbacks and the spoken guidance. All distances are in meters.
 */
interface NavigationInterface {

    /**
     * Gives the location to show, which may be snapped to the route.
     */
    fun updateUserLocation(location: Location?): Location?

    fun updateUserLevel(level: Int)

    fun setStepImmediateThreshold(thresholdInMeters: Double)

    fun setStepPreparationThreshold(thresholdInMeters: Double)

    fun setRouteFinishThreshold(thresholdInMeters: Double)

    fun setUserLocationToRouteSnappingEnabled(enabled: Boolean)

    fun setUserLocationToRouteSnappingThreshold(thresholdInMeters: Double)

    /**
     * The conversion decides which unit name is used, and so which entry of the translation's
     * units map supplies the spoken distance words.
     */
    fun setUnitConversion(conversion: UnitConversion)

    /**
     * Each callback setter accepts null.
     */
    fun hazardCallback(callback: HazardCallback?)

    fun segmentCallback(callback: SegmentCallback?)

    fun decisionCallback(callback: DecisionCallback?)

    fun landmarksCallback(callback: LandmarkCallback?)

    /**
     * metadataKeys are integer indexes, the same kind GuidanceTts keeps for each alert type and
     * sets together in ttsMetadataKeys.
     */
    fun ttsHazardAlert(enabled: Boolean, metadataKeys: List<Int>)

    /**
     * Entering and leaving a segment are switched separately, matching GuidanceTts's
     * segmentEnterEnabled and segmentExitEnabled.
     */
    fun ttsSegmentAlert(enterEnabled: Boolean, exitEnabled: Boolean, metadataKeys: List<Int>)

    fun ttsDecisionAlert(enabled: Boolean, metadataKeys: List<Int>)

    fun ttsLandmarkAlert(enabled: Boolean, metadataKeys: List<Int>)

    fun ttsLevelChangerMetadataKeys(metadataKeys: List<Int>)

    /**
     * GuidanceTts speaks only while an engine is set; its ttsDisable stops current speech and
     * drops the engine.
     */
    fun ttsEnable(tts: TextToSpeech)

    fun ttsDisable()

    fun ttsHeadingCorrectionEnabled(enabled: Boolean)

    fun ttsHeadingCorrectionThresholds(thresholdMeters: Double, thresholdDegrees: Double)

    fun ttsRepeatLastInstruction()

    /**
     * In GuidanceTts, reassurance speaks the current instruction again once the walker has covered
     * the set distance since the last spoken instruction.
     */
    fun ttsReassuranceInstructionEnabled(enabled: Boolean)

    fun ttsReassuranceInstructionDistance(distance: Double)

    fun routePreview(): Boolean

    fun routeStart(): Boolean

    fun routeCancel()

    interface HazardCallback {
        fun enteredHazardRange(hazard: Feature)
        fun exitedHazardRange(hazard: Feature)
    }

    interface SegmentCallback {
        fun onSegmentEntered(segment: Feature)
        fun onSegmentLeft(segment: Feature)
    }

    interface DecisionCallback {
        fun decisionEntered(decision: Feature)
        fun decisionExited(decision: Feature)
    }

    /**
     * Entered events pair each landmark with its side; exited events give the features alone.
     */
    interface LandmarkCallback {
        fun onLandmarkEnteredRange(landmarks: List<Pair<LandmarkSide, Feature>>)
        fun onLandmarkExitedRange(landmarks: List<Feature>)
    }

    interface HeadingCorrectionCallback {
        /**
         * Called when the walker starts heading the wrong way (true) and when they are back on
         * the step's bearing (false).
         */
        fun onWrongWayChanged(wrongWay: Boolean)
    }
}
