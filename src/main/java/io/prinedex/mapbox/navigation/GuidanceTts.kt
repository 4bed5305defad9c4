/*
 * Turns route events into TextToSpeech calls while tracking, per route, which node's instructions
 * were spoken, the last instruction, and which features are already announced. onRouteUpdate is
 * the main entry: a route state (no data) resets that tracking, and direction events are
 * deduplicated by node index. Feature callbacks only queue text. All output goes through speak,
 * which drops empty text and numbers each utterance id.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType

/**
 * Speaks the guidance through the TextToSpeech given to ttsEnable; nothing is spoken without one.
 * Each node's instruction is spoken once per kind (new, soon, immediate); a level change speaks
 * the new instruction again. Route states flush what is queued; feature alerts are queued after
 * the instruction. Which feature alerts come here is decided by Guidance from the flags below.
 */
internal class GuidanceTts(context: Context) {

    var decisionEnabled = false
    var decisionMetadataKeys: List<Int> = listOf()
    var destinationMetadataKeys: List<Int> = listOf()
    var hazardEnabled = false
    var hazardMetadataKeys: List<Int> = listOf()
    var landmarkEnabled = false
    var landmarkMetadataKeys: List<Int> = listOf()
    var segmentEnterEnabled = false
    var segmentExitEnabled = false
    var segmentMetadataKeys: List<Int> = listOf()

    private var tts: TextToSpeech? = null
    /**
     * Makes each utterance id unique within this instance.
     */
    private var utteranceCount = 0

    private var headingCorrectionEnabled = false
    private var reassuranceEnabled = false

    /**
     * Meters walked along the route after the last spoken instruction before the confirmation
     * (DIRECTION_UPDATE) text is spoken.
     */
    private var reassuranceDistance = 20.0

    /**
     * A step no longer than this (meters) gets no soon announcement after its new one.
     */
    private var soonUpdateThreshold = 5.0

    /**
     * The node of the latest direction update. It is null before a route's first update, and the
     * start-heading checks treat null as node 0.
     */
    private var nodeIndex: Int? = null
    /**
     * These three hold the node whose new, soon or immediate announcement was last spoken. An
     * incoming index equal to the stored one is not spoken again.
     */
    private var newSpokenIndex: Int? = null
    private var soonSpokenIndex: Int? = null
    private var immediateSpokenIndex: Int? = null
    /**
     * The remainingDistance at the last spoken instruction. Reassurance waits until the walker has
     * covered reassuranceDistance from it.
     */
    private var lastSpokenRemainingDistance: Double? = null
    private var lastInstruction: String? = null
    private var startHeadingText: String? = null
    /**
     * Ids of decisions, hazards and segments that were announced and not yet exited. A second
     * enter with the same id stays silent.
     */
    private val activeFeatureIds = mutableSetOf<String>()

    fun ttsEnable(tts: TextToSpeech) {
        this.tts = tts
    }

    fun ttsDisable() {
        tts?.stop()
        tts = null
    }

    fun ttsHeadingCorrectionEnabled(enabled: Boolean) {
        headingCorrectionEnabled = enabled
    }

    /**
     * Sets the metadata keys of every kind of alert and of the destination at once.
     */
    fun ttsMetadataKeys(vararg indexes: Int) {
        // All five properties share one list; assigning a single property later replaces only that
        // one.
        val keys = indexes.toList()
        decisionMetadataKeys = keys
        destinationMetadataKeys = keys
        hazardMetadataKeys = keys
        landmarkMetadataKeys = keys
        segmentMetadataKeys = keys
    }

    fun ttsRepeatLastInstruction() {
        // Flushes the queue. The start heading is appended only if it is still pending.
        lastInstruction?.let { speak(withStartHeading(it), TextToSpeech.QUEUE_FLUSH) }
    }

    fun ttsReassuranceInstructionEnabled(enabled: Boolean) {
        reassuranceEnabled = enabled
    }

    fun ttsReassuranceInstructionDistance(distance: Double) {
        reassuranceDistance = distance
    }

    fun ttsSoonUpdateThreshold(thresholdMeters: Double) {
        soonUpdateThreshold = thresholdMeters
    }

    fun onRouteUpdate(
        type: RouteUpdateType,
        text: String?,
        additionalText: String? = null,
        data: RouteUpdateData? = null,
        levelChanged: Boolean = false,
        keepTts: Boolean = false
    ) {
        // Null and empty parts are dropped before joining with a space. For example, "Turn left"
        // with an empty additional text gives "Turn left".
        val utterance = listOfNotNull(text, additionalText).filter { it.isNotEmpty() }.joinToString(" ")
        // keepTts lets a caller queue behind current speech instead of cutting it off.
        val queueMode = if (keepTts) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH
        if (data == null) {
            // A route state: a new calculation or the route's end starts the next route afresh.
            resetRouteState()
            // Only FINISHED is kept for repetition; other states leave the previous instruction in
            // place.
            if (type == RouteUpdateType.FINISHED) lastInstruction = utterance
            speak(utterance, TextToSpeech.QUEUE_FLUSH)
            return
        }
        nodeIndex = data.nodeIndex
        when (type) {
            RouteUpdateType.DIRECTION_NEW -> {
                // A level change lets the same node's new instruction be spoken again.
                if (newSpokenIndex == data.nodeIndex && !levelChanged) return
                // The route's first instruction keeps what was queued at its start (segments).
                val mode = if (newSpokenIndex == null) TextToSpeech.QUEUE_ADD else queueMode
                newSpokenIndex = data.nodeIndex
                speakInstruction(utterance, data, mode)
            }
            RouteUpdateType.DIRECTION_SOON -> {
                // The index is marked before the length check, so a skipped soon announcement is
                // not retried at this node. For example, with threshold 5, a 4 m step whose new
                // instruction was already spoken gets no soon announcement.
                if (soonSpokenIndex == data.nodeIndex) return
                soonSpokenIndex = data.nodeIndex
                if (newSpokenIndex == data.nodeIndex && data.stepDistanceFromLastNode <= soonUpdateThreshold) return
                speakInstruction(utterance, data, queueMode)
            }
            RouteUpdateType.DIRECTION_IMMEDIATE -> {
                if (immediateSpokenIndex == data.nodeIndex) return
                immediateSpokenIndex = data.nodeIndex
                speakInstruction(utterance, data, queueMode)
            }
            RouteUpdateType.DIRECTION_UPDATE -> {
                // There is nothing to measure from until an instruction has been spoken on this
                // route.
                val from = lastSpokenRemainingDistance ?: return
                // For example, an instruction spoken at 120 m remaining with a distance of 20
                // makes the update text speak at 100 m or less. speakInstruction then moves the
                // mark to that point, so the next reassurance comes about 20 m later.
                if (reassuranceEnabled && from - data.remainingDistance >= reassuranceDistance) {
                    speakInstruction(utterance, data, queueMode)
                }
            }
            else -> speak(utterance, queueMode)
        }
    }

    fun onRouteReady(text: String) {
        // Always flushes whatever is queued.
        speak(text, TextToSpeech.QUEUE_FLUSH)
    }

    fun onHeadingCorrection(text: String) {
        if (headingCorrectionEnabled) speak(text, TextToSpeech.QUEUE_FLUSH)
    }

    /**
     * Kept to be spoken after the first instruction of the route (or its repetition); ignored
     * once the walker is past the first step.
     */
    fun onStartHeadingCorrection(text: String) {
        // The text is stored only at node 1 or earlier, or before any update.
        if ((nodeIndex ?: 0) <= 1) startHeadingText = text
    }

    fun onDecisionEntered(id: String, text: String) = onFeatureEntered(id, text)

    fun onDecisionExited(id: String) {
        // Exiting only forgets the id, so a later re-entry is announced again; decisions and
        // hazards say nothing on exit.
        activeFeatureIds.remove(id)
    }

    fun onHazardEntered(id: String, text: String) = onFeatureEntered(id, text)

    fun onHazardExited(id: String) {
        activeFeatureIds.remove(id)
    }

    fun onSegmentEntered(id: String, text: String) = onFeatureEntered(id, text)

    fun onSegmentExited(id: String, text: String) {
        activeFeatureIds.remove(id)
        // Segment exits are spoken every time, without the active-id check.
        speak(text, TextToSpeech.QUEUE_ADD)
    }

    fun enteredLandmark(text: String) {
        // Landmarks have no id check here, so every call is spoken.
        speak(text, TextToSpeech.QUEUE_ADD)
    }

    private fun onFeatureEntered(id: String, text: String) {
        // add returns false for an id already present, which silences repeated enters.
        if (activeFeatureIds.add(id)) speak(text, TextToSpeech.QUEUE_ADD)
    }

    private fun speakInstruction(utterance: String, data: RouteUpdateData, queueMode: Int) {
        // The instruction is stored without the start heading, so a repeat carries the heading
        // only while it is still pending.
        lastInstruction = utterance
        lastSpokenRemainingDistance = data.remainingDistance
        speak(withStartHeading(utterance), queueMode)
    }

    private fun withStartHeading(utterance: String): String {
        val heading = startHeadingText
        // The heading is appended only with heading correction on and only at node 1 or earlier.
        // It is then cleared, so it is spoken once.
        if (!headingCorrectionEnabled || heading == null || (nodeIndex ?: 0) > 1) return utterance
        startHeadingText = null
        return "$utterance $heading"
    }

    /**
     * lastInstruction survives the reset, so the previous text can still be repeated.
     */
    private fun resetRouteState() {
        nodeIndex = null
        newSpokenIndex = null
        soonSpokenIndex = null
        immediateSpokenIndex = null
        lastSpokenRemainingDistance = null
        startHeadingText = null
        activeFeatureIds.clear()
    }

    private fun speak(text: String, queueMode: Int) {
        if (text.isEmpty()) return
        // With no engine set the text is dropped, not kept for later.
        tts?.speak(text, queueMode, null, "guidance-${utteranceCount++}")
    }
}
