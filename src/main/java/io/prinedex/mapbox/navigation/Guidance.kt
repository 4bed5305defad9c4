/*
 * Turns route lifecycle events and node-index progress into guidance events, spoken prompts and
 * callbacks. Each progress update is classified as a RouteUpdateType from the distance to the
 * current node and the previously seen node index. The text is built by textGenerator and then
 * delivered to routeCallback, onRouteUpdate and guidanceTts. The same update feeds the feature
 * manager (segments, decisions, hazards, landmarks) and the wrong-way heading check. The shared
 * state is route and lastNodeIndex: onRouteStarted must run first, because progress updates are
 * dropped while route is null, and onRouteEnd clears route again.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.location.Location
import android.speech.tts.TextToSpeech
import android.util.Log
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.library.NavigationInterface
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteCallback
import io.prinedex.mapbox.library.RouteStepDirection
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.UnitConversion

internal class Guidance(context: Context, val onRouteUpdate: Navigation.OnRouteUpdate) {

    /**
     * Null when no route is active. onRouteCalculating reads it to choose between CALCULATING and
     * RECALCULATING.
     */
    private var route: Route? = null
    /**
     * Node index of the last processed update. onRouteStarted resets it to null so that the first
     * update is reported as DIRECTION_NEW; onRouteEnd does not reset it.
     */
    private var lastNodeIndex: Int? = null

    private val guidanceFeatureManager = GuidanceFeatureManager()
    private val headingCorrectionManager = GuidanceHeadingCorrectionManager(context)
    private val guidanceTts = GuidanceTts(context)

    /**
     * Both thresholds are compared with the distance from the fixed position to the current node.
     * With the defaults, a distance of 2.0 gives DIRECTION_SOON and 0.5 gives DIRECTION_IMMEDIATE.
     */
    var stepPreparationThreshold = 3.0
    var stepImmediateThreshold = 1.0
    var routeCallback: RouteCallback? = null
    /**
     * Built with the same feature manager and TTS instances this class uses, so the generated text
     * sees the same entered and exited features and TTS settings.
     */
    internal var textGenerator: GuidanceTextGenerator = GuidanceTextGenerator(context, guidanceFeatureManager, guidanceTts)

    fun onStart() {
        headingCorrectionManager.onStart()
    }

    fun onStop() {
        headingCorrectionManager.onStop()
    }

    fun updateFeatureList(featureList: List<Feature>) {
        guidanceFeatureManager.updateFeatureList(featureList)
    }

    fun setUnitConversion(conversion: UnitConversion) = textGenerator.setUnitConversion(conversion)

    fun onTranslationUpdated(translationList: GuidanceTranslation) = textGenerator.onTranslationUpdated(translationList)

    fun destinationMetadataKeys(metadataKeys: List<Int>) {
        guidanceTts.destinationMetadataKeys = metadataKeys
    }

    fun hazardCallback(callback: NavigationInterface.HazardCallback?) {
        guidanceFeatureManager.hazardCallback = callback
    }

    fun ttsHazardAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidanceTts.hazardEnabled = enabled
        guidanceTts.hazardMetadataKeys = metadataKeys
    }

    fun segmentCallback(callback: NavigationInterface.SegmentCallback?) {
        guidanceFeatureManager.segmentCallback = callback
    }

    fun ttsSegmentAlert(enterEnabled: Boolean, exitEnabled: Boolean, metadataKeys: List<Int>) {
        guidanceTts.segmentEnterEnabled = enterEnabled
        guidanceTts.segmentExitEnabled = exitEnabled
        guidanceTts.segmentMetadataKeys = metadataKeys
    }

    fun decisionCallback(callback: NavigationInterface.DecisionCallback?) {
        guidanceFeatureManager.decisionCallback = callback
    }

    fun ttsDecisionAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidanceTts.decisionEnabled = enabled
        guidanceTts.decisionMetadataKeys = metadataKeys
    }

    fun ttsLevelChangerMetadataKeys(metadataKeys: List<Int>) {
        textGenerator.levelChangerMetadataKeys = metadataKeys
    }

    fun ttsHeadingCorrectionThresholds(thresholdMeters: Double, thresholdDegrees: Double) {
        headingCorrectionManager.wrongWayThresholdMeters = thresholdMeters
        headingCorrectionManager.wrongWayThresholdDegrees = thresholdDegrees
    }

    fun ttsLandmarkAlert(enabled: Boolean, metadataKeys: List<Int>) {
        guidanceTts.landmarkEnabled = enabled
        guidanceTts.landmarkMetadataKeys = metadataKeys
    }

    fun landmarkCallback(callback: NavigationInterface.LandmarkCallback?) {
        guidanceFeatureManager.landmarkCallback = callback
    }

    fun levelOverrideMap(map: Map<Int, Int>?) {
        textGenerator.levelOverrideMap = map
    }

    fun headingCorrectionCallback(callback: NavigationInterface.HeadingCorrectionCallback?) {
        headingCorrectionManager.callback = callback
    }

    fun generateStaticRouteInstructions(route: Route) {
        textGenerator.generateStaticInstructionsForRoute(route)
    }

    /**
     * Any existing route means this is a recalculation rather than a first calculation.
     */
    fun onRouteCalculating() {
        if (route == null) {
            Log.d("NAVIGATION_LOOP", "Guidance calculation triggering event")
            onRouteUpdateEvent(RouteUpdateType.CALCULATING)
        } else {
            onRouteUpdateEvent(RouteUpdateType.RECALCULATING)
        }
    }

    /**
     * TTS is given the text before the callbacks are notified. No RouteUpdateData is attached, so
     * listeners receive null data for these events.
     */
    fun onRouteUpdateEvent(error: RouteUpdateType) {
        val result = textGenerator.generateUpdateString(error)
        guidanceTts.onRouteUpdate(error, result.updateText)
        notifyCallbacks(error, result.updateText)
    }

    /**
     * This only speaks; no callbacks are notified for a ready route.
     */
    fun onRouteReady(location: Location) {
        guidanceTts.onRouteReady(textGenerator.generateRouteReadyString(location))
    }

    /**
     * The node list must be non-empty, since node 0 supplies the start position. Segments
     * containing the start are registered before processSegments announces them, and the start
     * heading correction is queued last.
     */
    fun onRouteStarted(newRoute: Route) {
        route = newRoute
        lastNodeIndex = null
        textGenerator.route = newRoute
        headingCorrectionManager.resetWrongWay()
        guidanceFeatureManager.updateRoute(newRoute)
        guidanceFeatureManager.processAndNotifySegments(route!!.nodeList[0].coordinates, route!!.nodeList[0].level)
        processSegments()
        updateStartHeadingCorrectionText()
    }

    /**
     * When the index moves forward, each node from the previous index up to the new one that has a
     * lineStringFeatureTo is replayed at its own coordinates with keepTts set. The real position
     * is then processed. For example, going from 3 to 6 replays nodes 3, 4 and 5 (those with a
     * feature), then 6. Backward or unchanged indexes go straight through with keepTts false.
     */
    fun onRouteUpdate(nodeIndex: Int, fixedPosition: Location, rawPosition: Location) {
        val lastNodeIndex = lastNodeIndex
        if (lastNodeIndex != null) {
            if (nodeIndex - lastNodeIndex > 0) {
                for (i in lastNodeIndex until nodeIndex) {
                    if (route?.nodeList?.get(i)?.lineStringFeatureTo != null) {
                        // The node's coordinates stand in for both the fixed and the raw position
                        // of the replayed step.
                        val location = route!!.nodeList[i].coordinates.toLocation()
                        onRouteUpdateInternal(i, location, location, true)
                    }
                }
                onRouteUpdateInternal(nodeIndex, fixedPosition, rawPosition, true)
                return
            }
        }
        onRouteUpdateInternal(nodeIndex, fixedPosition, rawPosition)
    }

    private fun onRouteUpdateInternal(nodeIndex: Int, fixedPosition: Location, rawPosition: Location, keepTts: Boolean = false) {
        val route = route
        if (route != null) {
            val node = route.nodeList[nodeIndex]
            val routeNextNode = route.nodeList.getOrNull(nodeIndex + 1)

            // Distance from the fixed position to the current node's coordinates; it drives the
            // choice of event type below.
            val previousDistance = node.coordinates.pointToPointDistance(fixedPosition.toPoint())
            var distanceToNextNode = previousDistance
            // Adds the leg length of every later node, giving the remaining route distance. For
            // example, 2 to the current node plus later legs of 5 and 7 gives 14.
            for (i in route.nodeList.subList(nodeIndex + 1, route.nodeList.size)) {
                distanceToNextNode += i.distanceFromLastNode
            }

            //detect level change
            var levelChanged = false
            val lastNodeIndex = lastNodeIndex
            if (lastNodeIndex == null || lastNodeIndex != nodeIndex) {
                // Only a forward move is checked. With a null last index the comparison uses 0, so
                // nodeIndex is at least 1 here and nodeIndex - 1 is a valid index.
                if ((lastNodeIndex ?: 0) < nodeIndex) {
                    //we moved on to a later node, check if we passed a level changer

                    val oldNode = route.nodeList[nodeIndex - 1]
                    if (route.nodeList[nodeIndex - 1].levelChangerId != null) {
                        val distance = oldNode.coordinates.pointToPointDistance(fixedPosition.toPoint())
                        // Being within 5.0 of the level-changer node counts as having passed it.
                        if (distance < 5.0) levelChanged = true
                    }
                }
            }
            // Order matters. A first update or a level change always yields NEW. Proximity is
            // tested before the index change, so arriving at a new node 0.5 away gives IMMEDIATE,
            // not NEW.
            val eventType = when {
                lastNodeIndex == null -> RouteUpdateType.DIRECTION_NEW
                levelChanged -> RouteUpdateType.DIRECTION_NEW
                previousDistance < stepImmediateThreshold -> RouteUpdateType.DIRECTION_IMMEDIATE
                previousDistance < stepPreparationThreshold -> RouteUpdateType.DIRECTION_SOON
                nodeIndex != lastNodeIndex -> RouteUpdateType.DIRECTION_NEW
                else -> RouteUpdateType.DIRECTION_UPDATE
            }
            // When the current node is a level changer, the look-ahead values skip the next node
            // and come from nodeIndex + 2. Past the end of the list they are null.
            val nextNextBearing: Double?
            val nextNextDistance: Double?
            val nextNextDirection: RouteStepDirection?
            if (node.levelChangerId == null) {
                nextNextBearing = routeNextNode?.bearingFromLastNode
                nextNextDistance = routeNextNode?.distanceFromLastNode
                nextNextDirection = routeNextNode?.direction
            } else {
                val node2 = route.nodeList.getOrNull(nodeIndex + 2)
                nextNextBearing = node2?.bearingFromLastNode
                nextNextDistance = node2?.distanceFromLastNode
                nextNextDirection = node2?.direction
            }

            // The same data object goes to the text generator, callbacks, TTS, feature TTS and
            // heading correction.
            val data = RouteUpdateData(nodeIndex, node.bearingFromLastNode, node.direction,
                    previousDistance, node.distanceFromLastNode, nextNextBearing, nextNextDistance, nextNextDirection, distanceToNextNode, fixedPosition.toPoint())
            val result = textGenerator.generateUpdateString(eventType, data, levelChanged)
            notifyCallbacks(eventType, result.updateText, result.additionalText, data)
            guidanceTts.onRouteUpdate(eventType, result.updateText, result.additionalText, data, levelChanged, keepTts)

            // The location must be updated before processFeatureTtsUpdates, which reads the
            // entered and exited lists this call produces.
            guidanceFeatureManager.updateLocation(node, fixedPosition.toPoint(), node.level)
            processFeatureTtsUpdates(nodeIndex, eventType, data)

            //handle wrong way corrections
            headingCorrectionManager.updateRawLocation(rawPosition)
            if(headingCorrectionManager.processWrongWay(data)){
                Log.d("HeadingCorrection", "heading correction: wrong way")
                val headingCorrectionText = textGenerator.generateHeadingCorrectionWrongWay()
                guidanceTts.onHeadingCorrection(headingCorrectionText)
            } else {
                Log.d("HeadingCorrection", "heading correction: right way")
            }

            // Stored last, so every comparison above is made against the previous update's index.
            this.lastNodeIndex = nodeIndex
        }
    }

    /**
     * Canceled and finished routes share the same teardown and differ only in event type.
     */
    fun onRouteCanceled() {
        onRouteEnd(RouteUpdateType.CANCELED)
    }

    fun onRouteFinished() {
        onRouteEnd(RouteUpdateType.FINISHED)
    }

    fun ttsEnable(tts: TextToSpeech) {
        guidanceTts.ttsEnable(tts)
    }

    fun ttsDisable() {
        guidanceTts.ttsDisable()
    }

    fun ttsHeadingCorrectionEnabled(enabled: Boolean){
        guidanceTts.ttsHeadingCorrectionEnabled(enabled)
    }

    fun ttsMetadataKeys(vararg indexes: Int) {
        guidanceTts.ttsMetadataKeys(*indexes)
    }

    /**
     * The start heading text is recomputed from the current heading before the repeat, so the
     * repeated prompt reflects where the user now faces.
     */
    fun ttsRepeatLastInstruction() {
        updateStartHeadingCorrectionText()
        guidanceTts.ttsRepeatLastInstruction()
    }

    fun ttsReassuranceInstructionEnabled(enabled: Boolean) {
        guidanceTts.ttsReassuranceInstructionEnabled(enabled)
    }

    fun ttsReassuranceInstructionDistance(distance: Double) {
        guidanceTts.ttsReassuranceInstructionDistance(distance)
    }

    fun ttsSoonUpdateThreshold(thresholdMeters: Double) {
        guidanceTts.ttsSoonUpdateThreshold(thresholdMeters)
    }

    /**
     * For decisions and hazards, entered features get generated text while exited ones pass only
     * their id. Each kind runs only if its TTS flag is on. Landmarks are announced only when the
     * step distance exceeds twice the immediate threshold, which is 2.0 with the defaults.
     */
    private fun processFeatureTtsUpdates(nodeIndex: Int, eventType: RouteUpdateType, data: RouteUpdateData) {
        if (guidanceTts.decisionEnabled) {
            for (i in guidanceFeatureManager.enteredDecisionList) {
                val text = textGenerator.generateDecisionText(i, guidanceTts.decisionMetadataKeys)
                guidanceTts.onDecisionEntered(i.id, text)
            }

            for (i in guidanceFeatureManager.exitedDecisionList) {
                guidanceTts.onDecisionExited(i.id)
            }
        }

        if (guidanceTts.hazardEnabled) {
            for (i in guidanceFeatureManager.enteredHazardList) {
                val text = textGenerator.generateHazardText(data, i, guidanceTts.hazardMetadataKeys)
                guidanceTts.onHazardEntered(i.id, text)
            }

            for (i in guidanceFeatureManager.exitedHazardList) {
                guidanceTts.onHazardExited(i.id)
            }
        }

        processSegments()

        if (guidanceTts.landmarkEnabled && data.stepDistance > stepImmediateThreshold * 2) {
            val text = textGenerator.generateLandmarkString(guidanceFeatureManager.enteredLandmarkList, guidanceTts.landmarkMetadataKeys)
            if (text != null) guidanceTts.enteredLandmark(text)
        }
    }

    /**
     * Exits are announced before entries, so moving from one segment into another speaks the exit
     * first. Each direction has its own enable flag.
     */
    private fun processSegments() {
        if (guidanceTts.segmentExitEnabled) {
            for (i in guidanceFeatureManager.exitedSegmentList) {
                val text = textGenerator.generateSegmentExitedText(i)
                guidanceTts.onSegmentExited(i.id, text)
            }
        }

        if (guidanceTts.segmentEnterEnabled) {
            for (i in guidanceFeatureManager.enteredSegmentList) {
                val text = textGenerator.generateSegmentEnteredText(i, guidanceTts.segmentMetadataKeys)
                guidanceTts.onSegmentEntered(i.id, text)
            }
        }
    }

    /**
     * At least two nodes are needed because the first leg's bearing comes from node 1, and nothing
     * happens without a known heading. The deviation is not wrapped: a bearing of 90 and heading
     * of 30 gives 60, while 10 and 350 gives -340.
     */
    private fun updateStartHeadingCorrectionText(){
        route?.let {
            if (it.nodeList.size < 2) {
                Log.d("Guidance", "route with less than 2 nodes! This should not happen: ${it.asJsonObject()}")
                return
            }
            headingCorrectionManager.heading?.let { heading ->
                //calculate deviation between heading and route p1 p2
                val route = route!!
                val deviation = route.nodeList[1].bearingFromLastNode - heading
                val headingText = textGenerator.generateStartHeadingCorrection(deviation)
                guidanceTts.onStartHeadingCorrection(headingText)
            }
        }
    }

    /**
     * Text and callbacks go out before the route is cleared, and the text generator's route is
     * cleared too so no further text refers to it.
     */
    private fun onRouteEnd(eventType: RouteUpdateType) {
        val result = textGenerator.generateUpdateString(eventType)
        guidanceTts.onRouteUpdate(eventType, result.updateText, result.additionalText)
        notifyCallbacks(eventType, result.updateText, result.additionalText)
        route = null
        textGenerator.route = null

        guidanceFeatureManager.onGuidanceStop()
    }

    /**
     * routeCallback is optional and receives the full text and data, while onRouteUpdate is always
     * called with only the event type.
     */
    private fun notifyCallbacks(eventType: RouteUpdateType, text: String?, additionalText: String? = null, data: RouteUpdateData? = null) {
        routeCallback?.routeEvent(eventType, text, additionalText, data)
        onRouteUpdate.routeUpdate(eventType)
    }
}
