/*
 * Turns route events and route geometry into localized guidance text by filling Mustache templates
 * held in a GuidanceTranslation. generateUpdateString is the entry point: it maps each
 * RouteUpdateType either to a fixed translated string or to a template built from the current
 * route's nodes (bearings, distances, levels, waypoint flags). It can also rewrite the result to
 * announce leaving a level changer. Landmarks and level changers come from GuidanceFeatureManager,
 * and distances go through UnitConversion. textData must be set, through the constructor or
 * onTranslationUpdated, before any text is produced, and route must be set before direction,
 * finish or level-change text is built.
 */
package io.prinedex.mapbox.navigation

import android.content.Context
import android.location.Location

import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import com.samskivert.mustache.Mustache

import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteStepDirection
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType
import io.prinedex.mapbox.library.UnitConversion
import io.prinedex.mapbox.util.degreesToStepDirection

import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds the translation, unit conversion and route shared by every text builder below. When
 * defaultTextData is null, textData stays unset until onTranslationUpdated is called.
 */
class GuidanceTextGenerator internal constructor(
    private val context: Context,
    private val featureManager: GuidanceFeatureManager,
    private val guidanceTts: GuidanceTts,
    defaultTextData: GuidanceTranslation? = null
) {

    /**
     * Reading this lateinit property before it is assigned throws
     * UninitializedPropertyAccessException, so every generator method depends on it being set
     * first.
     */
    private lateinit var textData: GuidanceTranslation

    /**
     * Assigns only when a default translation was given; otherwise initialization is left to
     * onTranslationUpdated.
     */
    init {
        defaultTextData?.let {
            textData = it
        }
    }

    var levelChangerMetadataKeys: List<Int> = listOf()
    /**
     * Replaces a node's level number with the number spoken in level-change text; levels missing
     * from the map are used as they are. It is read by generateLevelChangerData and copied into
     * clones.
     */
    var levelOverrideMap: Map<Int, Int>? = null
    /**
     * Read from the default locale on every access. It is used both as the xml:lang attribute and
     * as the key for picking a translated metadata string.
     */
    val language: String
        get() = Locale.getDefault().language

    /**
     * Changed only through setUnitConversion. When it is DEFAULT,
     * generateStaticInstructionsForRoute leaves the route's custom distance fields unset.
     */
    internal var conversion: UnitConversion =
        UnitConversion.DEFAULT
        private set
    /**
     * HTML escaping is off, so values such as the <speak> fragments from the metadata builders
     * reach the output unchanged. Templates are compiled again on each call, not cached.
     */
    private val mustache = Mustache.compiler().escapeHTML(false)
    /**
     * Most builders read route!!.nodeList, so direction, finish and level-change text need this to
     * be non-null.
     */
    var route: Route? = null

    fun setUnitConversion(conversion: UnitConversion) {
        this.conversion = conversion
    }

    fun onTranslationUpdated(translation: GuidanceTranslation) {
        this.textData = translation
    }

    /**
     * Fills each node's instruction list by rendering a DIRECTION_NEW update for it, as if the
     * user had just arrived at the previous node.
     */
    internal fun generateStaticInstructionsForRoute(route: Route) {
        // Works on a copy, so assigning the route does not replace the route of the instance used
        // for live guidance.
        val copied = this.cloneForRoute(route)

        if (conversion != UnitConversion.DEFAULT) {
            val converted = conversion.convert(route.distanceMeters)
            route.distanceCustom = converted.value
            route.distanceCustomUnit = converted.unitName
        }

        // Node 0 is the start and has no incoming step. Level-change exit nodes are skipped
        // because their text is folded into the following node through addLevelChangerTurn.
        for ((i, node) in route.nodeList.withIndex()) {
            if (i == 0) continue
            if (node.direction.isLevelChangeExit()) continue
            // True when node i-2 is a level change, so node i-1 is its exit and node i gets the
            // exit announcement. For example, with node 2 UP_ELEVATOR, node 3 is skipped and node
            // 4 is rendered with the flag set. The i > 1 test keeps i - 2 in range.
            val afterLevelChanger = i > 1 && RouteStepDirection.isLevelChange(
                route.nodeList[i - 2].direction
            )
            // The next-node bearing, distance and direction are null for the last node. The
            // previous node's coordinates are passed as the last argument.
            val result = copied.generateUpdateString(
                RouteUpdateType.DIRECTION_NEW,
                RouteUpdateData(
                    i,
                    node.bearingFromLastNode,
                    node.direction,
                    node.distanceFromLastNode,
                    node.distanceFromLastNode,
                    if (i < route.nodeList.lastIndex) route.nodeList[i + 1].bearingFromLastNode else null,
                    if (i < (route.nodeList.lastIndex)) route.nodeList[i + 1].distanceFromLastNode else null,
                    if (i < (route.nodeList.lastIndex)) route.nodeList[i + 1].direction else null,
                    0.0,
                    route.nodeList[i - 1].coordinates
                ),
                addLevelChangerTurn = afterLevelChanger
            )
            // The main text comes first, then any additional text, and empty strings are dropped.
            // A result of ("Turn left", "") gives one entry.
            val instructions = mutableListOf<String>()
            if (result.updateText.isNotEmpty()) {
                instructions += result.updateText
            }
            result.additionalText?.let { additionalText ->
                if (additionalText.isNotEmpty()) {
                    instructions += additionalText
                }
            }
            node.instruction = instructions
        }
    }

    /**
     * The copy shares the context, feature manager, TTS object and current translation, and takes
     * the unit conversion and level override map. Because it reads textData, the translation must
     * already be set.
     */
    private fun cloneForRoute(route: Route): GuidanceTextGenerator {
        val copied = GuidanceTextGenerator(context, featureManager, guidanceTts, textData)
        val conversion = conversion
        copied.setUnitConversion(conversion)
        copied.levelOverrideMap = levelOverrideMap
        copied.route = route
        return copied
    }

    /**
     * Returns the fixed routeReady text; the location is not read.
     */
    fun generateRouteReadyString(location: Location): String {
        return textData.routeReady
    }

    /**
     * For the DIRECTION_* types, data is required (it is dereferenced with !!); the status types
     * ignore it. Only DIRECTION_IMMEDIATE and FINISHED can fill additionalText before any
     * level-changer rewrite.
     */
    fun generateUpdateString(
        eventType: RouteUpdateType,
        data: RouteUpdateData? = null,
        addLevelChangerTurn: Boolean = false
    ): RouteUpdateTextResult {
        val updateText = when (eventType) {
            RouteUpdateType.CALCULATING -> {
                RouteUpdateTextResult(textData.stateCalculating)
            }

            RouteUpdateType.ROUTE_OSRM_NETWORK_ERROR -> {
                RouteUpdateTextResult(textData.stateRouteOsrmError)
            }

            RouteUpdateType.RECALCULATING -> {
                RouteUpdateTextResult(textData.stateRecalculating)
            }

            // Uses the same builder as DIRECTION_SOON, so both types produce identical text for
            // the same data.
            RouteUpdateType.DIRECTION_NEW -> {
                RouteUpdateTextResult(
                    generateUpdate(data!!),
                )
            }

            // Wraps the plain update text as {{update}} inside the updateTurnConfirmation
            // template.
            RouteUpdateType.DIRECTION_UPDATE -> {
                RouteUpdateTextResult(
                    generateUpdateConfirmation(data!!),
                )
            }

            RouteUpdateType.DIRECTION_IMMEDIATE -> {
                generateImmediateUpdate(
                    data!!,
                    featureManager.levelChangerList,
                    featureManager.landmarkList
                )
            }

            RouteUpdateType.DIRECTION_SOON -> {
                RouteUpdateTextResult(
                    generateUpdate(data!!)
                )
            }

            // The destination sentence is the main text, and any destination metadata becomes the
            // additional text. This needs route.destinationProperties to be non-null.
            RouteUpdateType.FINISHED -> {
                RouteUpdateTextResult(
                    getDestinationString(),
                    getDestinationMetadataString()
                )
            }

            RouteUpdateType.CANCELED -> {
                RouteUpdateTextResult(textData.stateCanceled)
            }

            RouteUpdateType.ROUTE_NOT_FOUND -> {
                RouteUpdateTextResult(textData.stateRouteNotFound)
            }
        }

        // The level-changer rewrite runs only when the caller sets the flag (the node two steps
        // back is a level change) and data is present.
        if (!addLevelChangerTurn || data == null) return updateText

        return processLevelChangerExit(data, eventType, updateText)
    }

    /**
     * Renders the decision template with {{title}}, which is empty when the feature has no title,
     * then appends the feature's metadata fragments.
     */
    fun generateDecisionText(decisionFeature: Feature, metadataKeys: List<Int>): String {
        val data = mutableMapOf<String, Any>(
            "title" to (decisionFeature.title ?: "")
        )
        return mustache.compile(textData.decision)
            .execute(data) + getFeatureMetadataString(
            decisionFeature,
            metadataKeys
        )
    }

    /**
     * Picks ahead, left or right by comparing the step bearing with the bearing from the current
     * position to the hazard. The hazard geometry must be a Point, or the cast fails.
     */
    fun generateHazardText(
        data: RouteUpdateData,
        hazardFeature: Feature,
        metadataKeys: List<Int>
    ): String {


        val position = data.position

        val heading = TurfMeasurement.bearing(
            position,
            hazardFeature.featureGeometry as Point
        )
        // Values within ±20 degrees count as ahead, positive as left and negative as right. For
        // example, with a step bearing of 90 and a hazard bearing of 30, the result is 60, which
        // means left.
        val relativeBearing = degreeNormalized(data.stepBearing - heading)
        val hazardSide = when {
            abs(relativeBearing) < 20 -> textData.hazardSideAhead
            relativeBearing > 0 -> textData.hazardSideLeft
            relativeBearing < 0 -> textData.hazardSideRight
            else -> textData.hazardSideAhead
        }

        // This map shadows the data parameter and becomes the template context holding {{title}}
        // and {{side}}.
        val data = mutableMapOf<String, Any>(
            "title" to (hazardFeature.title ?: ""),
            "side" to hazardSide
        )
        return mustache.compile(textData.hazard)
            .execute(data) + getFeatureMetadataString(
            hazardFeature,
            metadataKeys
        )
    }

    /**
     * Like the decision text, but uses the segmentEnter template.
     */
    fun generateSegmentEnteredText(
        segmentFeature: Feature,
        metadataKeys: List<Int>
    ): String {
        val data = mutableMapOf<String, Any>(
            "title" to (segmentFeature.title ?: "")
        )
        return mustache.compile(textData.segmentEnter)
            .execute(data) + getFeatureMetadataString(segmentFeature, metadataKeys)
    }

    /**
     * Unlike the other feature texts, no metadata is appended when leaving a segment.
     */
    fun generateSegmentExitedText(segmentFeature: Feature): String {
        val data = mutableMapOf<String, Any>(
            "title" to (segmentFeature.title ?: "")
        )
        return mustache.compile(textData.segmentLeave)
            .execute(data)
    }

    /**
     * Uses the same number and clock formatting as generateHeadingCorrection, but with the
     * headingStart template.
     */
    fun generateStartHeadingCorrection(heading: Double): String {
        val templateKey = textData.headingStart
        return headingCorrectionWithTemplateKey(heading, templateKey)
    }

    fun generateHeadingCorrection(heading: Double): String {
        val templateKey = textData.headingCorrection
        return headingCorrectionWithTemplateKey(heading, templateKey)
    }

    fun generateHeadingCorrectionWrongWay(): String {
        return textData.headingWrongWay
    }

    /**
     * Returns null for an empty list. Otherwise each landmark becomes a {landmark, meta} entry in
     * a left or right list, and any side other than LEFT goes to the right list. The template can
     * branch on the has* flags and iterate the lists.
     */
    fun generateLandmarkString(
        landmarkList: List<Pair<LandmarkSide, Feature>>,
        landmarkMetadataKeys: List<Int>
    ): String? {
        if (landmarkList.isEmpty()) return null
        val leftLandmarks = mutableListOf<Map<String, Any>>()
        val rightLandmarks = mutableListOf<Map<String, Any>>()

        for (landmark in landmarkList) {
            val data = mutableMapOf<String, Any>(
                "landmark" to (landmark.second.title ?: ""),
                "meta" to getFeatureMetadataString(landmark.second, landmarkMetadataKeys)
            )
            val list = if (landmark.first == LandmarkSide.LEFT) leftLandmarks else rightLandmarks
            list.add(data)
        }

        val data = mutableMapOf<String, Any>(
            "hasLeftLandmarks" to leftLandmarks.isNotEmpty(),
            "hasRightLandmarks" to rightLandmarks.isNotEmpty(),
            "leftLandmarks" to leftLandmarks,
            "rightLandmarks" to rightLandmarks
        )
        return mustache.compile(textData.passingLandmark).execute(data)
    }

    /**
     * Turn directions and FINISH use the turn template, and the six up/down level-change
     * directions use the level-change template. Any other direction, such as a level-change exit,
     * throws.
     */
    private fun generateUpdate(data: RouteUpdateData): String {
        return when (data.stepDirection) {
            RouteStepDirection.TURN_AROUND,
            RouteStepDirection.HARD_LEFT,
            RouteStepDirection.LEFT,
            RouteStepDirection.SLIGHT_LEFT,
            RouteStepDirection.STRAIGHT,
            RouteStepDirection.SLIGHT_RIGHT,
            RouteStepDirection.RIGHT,
            RouteStepDirection.HARD_RIGHT,
            RouteStepDirection.FINISH -> {
                getTurnUpdateString(data)
            }

            RouteStepDirection.UP_ELEVATOR,
            RouteStepDirection.UP_ESCALATOR,
            RouteStepDirection.UP_STAIRS,
            RouteStepDirection.DOWN_ELEVATOR,
            RouteStepDirection.DOWN_ESCALATOR,
            RouteStepDirection.DOWN_STAIRS -> {
                getLevelChangeUpdateString(data)
            }

            else -> throw IllegalStateException("Unsupported step direction.")
        }
    }

    /**
     * Builds the plain update and puts it into the confirmation template as {{update}}.
     */
    private fun generateUpdateConfirmation(data: RouteUpdateData): String {
        val update = generateUpdate(data)
        val confirmationData = mapOf(
            "update" to update
        )
        return mustache.compile(textData.updateTurnConfirmation).execute(confirmationData)
    }

    /**
     * TurnData supplies {{distance}}, {{distanceUnit}} and {{direction}} to the updateTurn
     * template through its properties.
     */
    private fun getTurnUpdateString(data: RouteUpdateData): String {
        val turnData = generateTurnData(data)
        return mustache.compile(textData.updateTurn).execute(turnData)
    }

    /**
     * The node at nodeIndex must carry a levelChangerId, or the !! throws.
     */
    private fun getLevelChangeUpdateString(data: RouteUpdateData): String {
        val levelChanger =
            featureManager.getLevelChangerById(
                route!!.nodeList[data.nodeIndex].levelChangerId!!
            )
        val levelChangerData = generateLevelChangerData(
            levelChanger,
            data
        )

        // Up and down share one template per changer type; the direction word comes from
        // levelDirection in the data. The string chosen here is already rendered by
        // getLevelChangerString and is then compiled and rendered a second time against the same
        // LevelChangerData.
        val template = when (data.stepDirection) {
            RouteStepDirection.UP_ELEVATOR -> {
                getLevelChangerString(textData.updateLevelchangeElevator, data)
            }
            RouteStepDirection.UP_ESCALATOR -> {
                getLevelChangerString(textData.updateLevelchangeEscalator, data)
            }
            RouteStepDirection.UP_STAIRS -> {
                getLevelChangerString(textData.updateLevelchangeStairs, data)
            }

            RouteStepDirection.DOWN_ELEVATOR -> {
                getLevelChangerString(textData.updateLevelchangeElevator, data)
            }
            RouteStepDirection.DOWN_ESCALATOR -> {
                getLevelChangerString(textData.updateLevelchangeEscalator, data)
            }
            RouteStepDirection.DOWN_STAIRS -> {
                getLevelChangerString(textData.updateLevelchangeStairs, data)
            }
            else -> throw IllegalStateException("Unsupported direction found.")
        }
        return mustache.compile(template).execute(levelChangerData)
    }

    /**
     * Returns the short turn text as updateText, plus an additionalText that previews what
     * follows.
     */
    private fun generateImmediateUpdate(
        data: RouteUpdateData,
        levelChangerList: List<Feature>,
        landmarkList: List<Feature>
    ): RouteUpdateTextResult {
        // For plain turns, the translation string is used as it is, without Mustache rendering.
        // FINISH and level-change directions are rendered here.
        var templateKey = when (data.stepDirection) {
            RouteStepDirection.TURN_AROUND -> textData.immediateTurnAround
            RouteStepDirection.HARD_LEFT -> textData.immediateTurnLeftHard
            RouteStepDirection.LEFT -> textData.immediateTurnLeft
            RouteStepDirection.SLIGHT_LEFT -> textData.immediateTurnLeftSlight
            RouteStepDirection.STRAIGHT -> textData.immediateTurnStraight
            RouteStepDirection.SLIGHT_RIGHT -> textData.immediateTurnRightSlight
            RouteStepDirection.RIGHT -> textData.immediateTurnRight
            RouteStepDirection.HARD_RIGHT -> textData.immediateTurnRightHard
            RouteStepDirection.FINISH -> {
                getDestinationString()
            }

            RouteStepDirection.UP_ELEVATOR -> {
                getLevelChangerString(textData.immediateLevelchangeElevator, data)
            }
            RouteStepDirection.UP_ESCALATOR -> {
                getLevelChangerString(textData.immediateLevelchangeEscalator, data)
            }
            RouteStepDirection.UP_STAIRS -> {
                getLevelChangerString(textData.immediateLevelchangeStairs, data)
            }

            RouteStepDirection.DOWN_ELEVATOR -> {
                getLevelChangerString(textData.immediateLevelchangeElevator, data)
            }
            RouteStepDirection.DOWN_ESCALATOR -> {
                getLevelChangerString(textData.immediateLevelchangeEscalator, data)
            }
            RouteStepDirection.DOWN_STAIRS -> {
                getLevelChangerString(textData.immediateLevelchangeStairs, data)
            }
            else -> throw IllegalStateException("Unsupported step direction.")
        }
        // At a waypoint, the turn text is put into the immediateWaypoint template as {{turn}}.
        // waypointTitle is empty when the waypoint is not found, and the key is absent when the
        // node has no waypointId.
        if (route!!.nodeList[data.nodeIndex].isWaypoint) {
            val vars = mutableMapOf<String, Any>(
                "turn" to templateKey
            )
            route!!.nodeList[data.nodeIndex].waypointId?.let { waypointId ->
                val waypointTitle = route!!.configuration.getWaypointById(waypointId)?.title
                vars["waypointTitle"] = waypointTitle ?: ""
            }
            templateKey = mustache.compile(textData.immediateWaypoint).execute(vars)
        }
        // The pieces are joined with single spaces in a fixed order: destination metadata, then
        // the next-turn preview, then the next-finish preview, then the next level-change preview.
        var alert = ""
        if (data.stepDirection == RouteStepDirection.FINISH) {
            alert += getDestinationMetadataString()
        }
        // Add next step instruction, only if the current direction is not a levelChange event.
        if (!RouteStepDirection.isLevelChange(data.stepDirection)
            && RouteStepDirection.isTurn(data.nextStepDirection)
        ) {
            // Describes the step into the next node, including landmarks near it.
            val nextStepString = getImmediateUpdateNextStepTurnText(
                data.nodeIndex + 1,
                landmarkList
            )
            alert = if (alert.isEmpty()) {
                nextStepString
            } else {
                "$alert $nextStepString"
            }
        }
        // When the next step is the destination, nextStepDistance must be non-null.
        if (RouteStepDirection.FINISH == data.nextStepDirection) {
            val nextStepString = getImmediateUpdateNextStepFinishText(data.nextStepDistance!!)
            alert = if (alert.isEmpty()) {
                nextStepString
            } else {
                "$alert $nextStepString"
            }
        }
        // When the next step is a level change, nextStepDistance must be non-null and the next
        // node must carry a level changer from levelChangerList.
        if (RouteStepDirection.isLevelChange(data.nextStepDirection)) {
            val nextStepString = getImmediateUpdateNextStepLevelChangeText(
                data.nodeIndex + 1,
                data.nextStepDistance!!,
                levelChangerList
            )
            alert = if (alert.isEmpty()) {
                nextStepString
            } else {
                "$alert $nextStepString"
            }
        }
        // updateText is either a raw turn string, a rendered level-change or destination string,
        // or its waypoint-wrapped form. additionalText may be an empty string.
        return RouteUpdateTextResult(
            updateText = templateKey,
            additionalText = alert
        )
    }

    /**
     * Converts the distance and picks the unit word by quantity, so the plural form can follow the
     * number.
     */
    private fun getImmediateUpdateNextStepFinishText(nextStepDistance: Double): String {
        val converted = conversion.convert(nextStepDistance)
        val data = mapOf(
            "distance" to converted.valueString,
            "distanceUnit" to getUnitStringByKey(
                converted.unitName,
                converted.value
            )
        )
        return mustache.compile(textData.nextStepDestination).execute(data)
    }

    /**
     * Uses the bearing and length of the step into nodeIndex, and the previous node as the
     * observer. nodeIndex must be at least 1.
     */
    private fun getImmediateUpdateNextStepTurnText(
        nodeIndex: Int,
        landmarkList: List<Feature>
    ): String {
        val nextStepAngle = route!!.nodeList[nodeIndex].bearingFromLastNode
        val distance = route!!.nodeList[nodeIndex].distanceFromLastNode
        val distanceConverted = conversion.convert(distance)

        val data = mutableMapOf<String, Any>(
            "distance" to distanceConverted.valueString,
            "distanceUnit" to getUnitStringByKey(
                distanceConverted.unitName,
                distanceConverted.value
            ),
        )
        // Calculate passing or heading towards landmarks.
        if (landmarkList.isNotEmpty()) {
            // Holds landmarks that will be passed on the left or right during the step.
            val passingLandmarkList = mutableListOf<MutableMap<String, Any>>()
            // Holds landmarks nearly straight ahead that lie beyond the end of the step.
            val towardsLandmarksList = mutableListOf<MutableMap<String, Any>>()
            landmarkList
                .filter { landmark ->
                    isOnLevel(
                        landmark,
                        route!!.nodeList[nodeIndex].level
                    )
                }
                .filter { landmark ->
                    if (landmark.range != null &&
                        route!!.nodeList[nodeIndex].lineStringFeatureTo != null
                    ) {
                        // A landmark is kept only when it lies on the node's level and within its
                        // own range of the step's line. Landmarks without a range, or steps
                        // without a line, are dropped.
                        val lineDistance = lineToPointDistance(
                            route!!.nodeList[nodeIndex].lineStringFeatureTo!!,
                            landmark.featureGeometry as Point
                        )
                        lineDistance < landmark.range!!
                    } else {
                        false
                    }
                }
                .sortedBy { landmark ->
                    landmark.pointToPointDistance(route!!.nodeList[nodeIndex - 1].coordinates)
                }
                .forEach { landmark ->
                    val landmarkDistance = landmark.pointToPointDistance(
                        route!!.nodeList[nodeIndex - 1].coordinates
                    )!!

                    // The bearing from the previous node to the landmark, compared below with the
                    // step bearing.
                    val heading = TurfMeasurement.bearing(
                        route!!.nodeList[nodeIndex - 1].coordinates,
                        landmark.featureGeometry as Point
                    )
                    // A positive value means left. For example, with a step bearing of 0 and a
                    // landmark bearing of 330, the difference is -330, which wraps to 30, so the
                    // landmark is on the left.
                    val degrees = degreeNormalized(nextStepAngle - heading)
                    // Landmarks more than 90 degrees off the step direction are behind the walker
                    // and are skipped; return@forEach moves to the next landmark.
                    if (abs(degrees) > 90) {
                        return@forEach
                    }
                    val landmarkItem = mutableMapOf<String, Any>(
                        "landmark" to (landmark.title ?: "")
                    )

                    // A landmark within 20 degrees of straight ahead and farther away than the
                    // step length is one the user walks towards, not one they pass.
                    if (abs(degrees) < 20 &&
                        (landmarkDistance > distance)
                    ) {
                        towardsLandmarksList.add(landmarkItem)
                    } else if (degrees > 0) {
                        landmarkItem["landmarkPosition"] =
                            textData.nextStepLandmarksLandmarkPositionLeft
                        passingLandmarkList.add(landmarkItem)
                    } else {
                        landmarkItem["landmarkPosition"] =
                            textData.nextStepLandmarksLandmarkPositionRight
                        passingLandmarkList.add(landmarkItem)
                    }
                }
            // The landmark lists stay sorted from nearest to farthest from the previous node, so
            // the first and last flags follow that order.
            markFirstAndLastLandmarkInList(passingLandmarkList)
            markFirstAndLastLandmarkInList(towardsLandmarksList)
            data["passingLandmarks"] = passingLandmarkList
            data["towardsLandmarks"] = towardsLandmarksList
            data["hasPassingLandmarks"] = passingLandmarkList.isNotEmpty()
            data["hasTowardsLandmarks"] = towardsLandmarksList.isNotEmpty()
        }

        // The template is always rendered. When landmarkList is empty, only the distance keys are
        // present.
        return mustache.compile(textData.nextStepLandmarks).execute(data)
    }

    /**
     * Sets both positive and negated flags on every entry so templates can place separators
     * between items. For a list of three, index 0 is first, index 2 is last and index 1 is
     * neither. A single entry is both first and last.
     */
    private fun markFirstAndLastLandmarkInList(landmarkList: MutableList<MutableMap<String, Any>>) {

        for ((index, map) in landmarkList.withIndex()) {
            if (index == 0) {
                map["isFirst"] = true
                map["notFirst"] = false
            } else {
                map["isFirst"] = false
                map["notFirst"] = true
            }
            if (index == landmarkList.size - 1) {
                map["isLast"] = true
                map["notLast"] = false
            } else {
                map["isLast"] = false
                map["notLast"] = true
            }
        }
    }

    /**
     * Node nodeIndex-1 is the level-change exit and nodeIndex-2 the level change itself. If the
     * exit node has no levelChangerId, or its changer is not in the feature manager's list, the
     * unchanged result is returned.
     */
    private fun processLevelChangerExit(
        data: RouteUpdateData,
        eventType: RouteUpdateType,
        defaultRouteUpdateTextResult: RouteUpdateTextResult
    ): RouteUpdateTextResult {
        if (route!!.nodeList[data.nodeIndex - 1].levelChangerId == null) {
            return defaultRouteUpdateTextResult
        }

        val levelChanger =
            featureManager.levelChangerList.find { levelChanger -> levelChanger.id == route!!.nodeList[data.nodeIndex - 1].levelChangerId }
                ?: return defaultRouteUpdateTextResult

        // Treats the exit as happening at this node when the level changer's point lies within 0.2
        // of the exit node, as measured by pointToPointDistance.
        val isOnThisNode =
            (levelChanger.featureGeometry as Point).pointToPointDistance(route!!.nodeList[data.nodeIndex - 1].coordinates) < 0.2

        return if (isOnThisNode) {
            // Exiting levelchanger; in immediate mode the angle of the following turn is passed on.
            val updateTextWithExit = if (route!!.nodeList[data.nodeIndex].direction.isTurn()) {
                if (eventType == RouteUpdateType.DIRECTION_IMMEDIATE) {
                    // The next-step angle is the turn at the current node: the bearing of the
                    // following step minus the bearing of the current step. This requires a node
                    // at nodeIndex + 1.
                    val turnLastAngle = route!!.nodeList[data.nodeIndex].bearingFromLastNode
                    val turnNextAngle = (
                        route!!.nodeList[data.nodeIndex + 1].bearingFromLastNode - turnLastAngle
                    ).degreeNormalized()
                    val exitString = getLevelChangerExitString(
                        data,
                        featureManager.levelChangerList,
                        nextStepDegreesOverride = turnNextAngle
                    )
                    RouteUpdateTextResult(exitString)
                } else {
                    // Outside immediate mode, the exit text gets a zero next-step angle, and the
                    // original update moves to the additional text.
                    val exitString = getLevelChangerExitString(
                        data,
                        featureManager.levelChangerList,
                        nextStepDegreesOverride = 0.0
                    )
                    RouteUpdateTextResult(exitString, defaultRouteUpdateTextResult.updateText)
                }
            } else {
                // When the current node is not a turn, the same exit text with a zero angle is
                // used, and the original update is kept as additional text.
                val exitString = getLevelChangerExitString(
                    data,
                    featureManager.levelChangerList,
                    nextStepDegreesOverride = 0.0
                )
                RouteUpdateTextResult(exitString, defaultRouteUpdateTextResult.updateText)
            }
            updateTextWithExit
        } else {
            // When the exit is away from this node, the exit text uses the computed next-step
            // angle, and the additional text previews the current step based on its direction. The
            // preview is null for directions that are neither turn, finish nor level change.
            val exitString = getLevelChangerExitString(data, featureManager.levelChangerList)
            // Process next step
            val nextStepString = if (RouteStepDirection.isTurn(data.stepDirection)) {
                getImmediateUpdateNextStepTurnText(
                    data.nodeIndex,
                    featureManager.landmarkList
                )
            } else if (RouteStepDirection.isTurn(data.stepDirection)) {
                getImmediateUpdateNextStepTurnText(
                    data.nodeIndex,
                    featureManager.landmarkList
                )
            } else if (RouteStepDirection.FINISH == data.stepDirection) {
                getImmediateUpdateNextStepFinishText(data.stepDistance)
            } else if (RouteStepDirection.isLevelChange(data.stepDirection)) {
                getImmediateUpdateNextStepLevelChangeText(
                    data.nodeIndex,
                    data.stepDistance,
                    featureManager.levelChangerList
                )
            } else {
                null
            }
            RouteUpdateTextResult(
                exitString,
                nextStepString
            )
        }
    }

    /**
     * Describes leaving the level changer that was entered at node nodeIndex-2. first{} throws if
     * either changer id is missing from levelChangerList.
     */
    private fun getLevelChangerExitString(
        data: RouteUpdateData,
        levelChangerList: List<Feature>,
        nextStepDegreesOverride: Double? = null
    ): String {
        val previousLevelChanger = levelChangerList.first { levelChanger ->
            levelChanger.id == route!!.nodeList[data.nodeIndex - 2].levelChangerId
        }

        // The heading while walking into the changer, from the entry node to the changer's point.
        val previousLevelChangerHeading = TurfMeasurement.bearing(
            route!!.nodeList[data.nodeIndex - 2].coordinates,
            previousLevelChanger.featureGeometry as Point
        )
        // The heading while walking out, from the exit changer's point to the exit node.
        val levelChangerToHeading = TurfMeasurement.bearing(
            levelChangerList.first { levelChanger ->
                levelChanger.id == route!!.nodeList[data.nodeIndex - 1].levelChangerId
            }.featureGeometry as Point,
            route!!.nodeList[data.nodeIndex - 1].coordinates
        )

        // The turn between the walk in and the walk out. For example, walking in at 0 and out at
        // 180 gives 180, which is 6 o'clock, meaning the user exits behind.
        val exitDegrees =
            degreeNormalized(levelChangerToHeading - previousLevelChangerHeading)

        // The template is chosen by the direction of the entry node. Exiting through a changer
        // type other than elevator, escalator or stairs throws.
        val type = route!!.nodeList[data.nodeIndex - 2].direction
        val templateKey = when (type) {
            RouteStepDirection.UP_ELEVATOR, RouteStepDirection.DOWN_ELEVATOR -> textData.exitLevelChangerElevator
            RouteStepDirection.UP_ESCALATOR, RouteStepDirection.DOWN_ESCALATOR -> textData.exitLevelChangerEscalator
            RouteStepDirection.UP_STAIRS, RouteStepDirection.DOWN_STAIRS -> textData.exitLevelChangerStairs
            else -> throw IllegalStateException("Unsupported direction!")
        }

        // Unless overridden, this is the bearing of the step into nodeIndex relative to the exit
        // heading.
        val nextStepAngle = nextStepDegreesOverride ?: (
            route!!.nodeList[data.nodeIndex].bearingFromLastNode - levelChangerToHeading
        ).degreeNormalized()

        // Angles are offered as clock hours, rounded integers and one-decimal strings. The
        // levelchanger entry is the Feature itself, so templates can read its properties.
        val data = mapOf(
            "exitHours" to degreesToClock(exitDegrees).toString(),
            "exitDegreesInt" to exitDegrees.roundToInt().toString(),
            "exitDegreesDec" to roundToSingleDecimalString(exitDegrees),
            "nextStepHours" to nextStepAngle.degreesToClock(),
            "nextStepDegreesInt" to nextStepAngle.roundToInt().toString(),
            "nextStepDegreesDec" to roundToSingleDecimalString(nextStepAngle),
            "nextStepDirection" to getTurnDataDirectionString(
                degreesToStepDirection(
                    nextStepAngle
                )
            ),
            "levelchanger" to previousLevelChanger
        )

        return mustache.compile(templateKey).execute(data)
    }

    /**
     * Looks up the next node's level changer. A changer that is missing or of a type other than
     * elevator, escalator or staircase throws, while a missing title becomes a null
     * {{levelchanger}}.
     */
    private fun getImmediateUpdateNextStepLevelChangeText(
        nextNodeIndex: Int,
        nextStepDistance: Double,
        levelChangerList: List<Feature>
    ): String {
        val levelChanger =
            levelChangerList.find { levelChanger ->
                levelChanger.id == route!!.nodeList[nextNodeIndex].levelChangerId
            }

        val converted = conversion.convert(nextStepDistance)
        val data = mutableMapOf<String, Any?>(
            "distance" to converted.valueString,
            "distanceUnit" to getUnitStringByKey(
                converted.unitName,
                converted.value
            ),
            "levelchanger" to levelChanger?.title
        )
        val template = when (levelChanger?.type) {
            ProximiioFeatureType.ELEVATOR -> textData.nextStepLevelchangerElevator
            ProximiioFeatureType.ESCALATOR -> textData.nextStepLevelchangerEscalator
            ProximiioFeatureType.STAIRCASE -> textData.nextStepLevelchangerStairs
            else -> throw IllegalStateException("Unsupported POI type!")
        }
        return mustache.compile(template).execute(data)
    }

    /**
     * Gives the direction to the destination relative to the last step's bearing. When the last
     * node is within 0.5 of the destination, the angle is 0, which means straight ahead.
     */
    private fun getDestinationString(): String {

        val previousDirection = route!!.nodeList.last().bearingFromLastNode
        val direction = TurfMeasurement.bearing(
            route!!.nodeList.last().coordinates,
            route!!.destinationPoint
        )
        val relative = if (route!!.nodeList.last().coordinates.pointToPointDistance(
                route!!.destinationPoint
            ) > 0.5
        ) {
            (direction - previousDirection).degreeNormalized()
        } else {
            0.0
        }

        val data = mutableMapOf<String, Any?>(
            "destination" to route!!.destinationTitle,
            "degreesInt" to relative.roundToInt().toString(),
            "degreesDec" to roundToSingleDecimalString(relative),
            "hours" to relative.degreesToClock()
        )
        return mustache.escapeHTML(false).compile(textData.destinationArrived).execute(data)
    }

    /**
     * route.destinationProperties must be non-null. Returns an empty string when there is no
     * wayfinding_metadata object.
     */
    private fun getDestinationMetadataString(): String {
        val destinationProperties = route!!.destinationProperties!!
        if (!destinationProperties.has("wayfinding_metadata")) return ""

        val metadataProperties =
            destinationProperties["wayfinding_metadata"].asJsonObject

        // Each key from the TTS destination keys that is present becomes a <speak> element with
        // the current-language string, followed by ". "; absent keys add nothing. Each present
        // entry must hold a string for the current language.
        return guidanceTts.destinationMetadataKeys.joinToString(separator = "") { key ->
            if (metadataProperties.has(key.toString())) {
                "<speak xml:lang=\"$language\">${
                    metadataProperties["$key"].asJsonObject[language].asString
                }</speak>. "
            } else {
                ""
            }
        }
    }

    /**
     * Collects the distance, the side of the level changer and the level change into one object
     * for the level-change templates.
     */
    private fun generateLevelChangerData(
        levelChanger: Feature,
        data: RouteUpdateData
    ): LevelChangerData {

        val distanceConverted = conversion.convert(data.stepDistance)
        val distance = distanceConverted.valueString
        val distanceUnit = getUnitStringByKey(
            distanceConverted.unitName,
            distanceConverted.value
        )

        val lastBearing =
            TurfMeasurement.bearing(
                data.position,
                levelChanger.featureGeometry as Point
            )
        // A positive value means right, which is the reverse of the hazard convention. For
        // example, with a step bearing of 0 and a changer at 30, the value is +30, which gives the
        // right-side text. Values within ±20 give the ahead text.
        val headingTo = (lastBearing - data.stepBearing).degreeNormalized()
        val headingDirection = when {
            headingTo < -20 -> textData.immediateLevelchangeSideLeft
            headingTo > 20 -> textData.immediateLevelchangeSideRight
            else -> textData.immediateLevelchangeSideAhead
        }

        // The override map replaces raw level numbers. For example, with {0: 1}, level 0 is
        // announced as 1.
        val levelFrom = if (levelOverrideMap != null) {
            if (levelOverrideMap!!.containsKey(route!!.nodeList[data.nodeIndex].level)) {
                levelOverrideMap!![route!!.nodeList[data.nodeIndex].level]!!
            } else {
                route!!.nodeList[data.nodeIndex].level
            }
        } else {
            route!!.nodeList[data.nodeIndex].level
        }

        // The target level comes from node nodeIndex + 1, so a level-change node must be followed
        // by another node.
        val levelTo = if (levelOverrideMap != null) {
            if (levelOverrideMap!!.containsKey(route!!.nodeList[data.nodeIndex + 1].level)) {
                levelOverrideMap!![route!!.nodeList[data.nodeIndex + 1].level]!!
            } else {
                route!!.nodeList[data.nodeIndex + 1].level
            }
        } else {
            route!!.nodeList[data.nodeIndex + 1].level
        }

        // Equal levels give the down text, since only a strictly rising level counts as up.
        val levelDirection =
            if (levelFrom < levelTo) {
                textData.directionUp
            } else {
                textData.directionDown
            }
        // The absolute difference, for example 3 when moving from level 0 to level 3. It also
        // chooses the plural form of the level word.
        val levelsChanged = abs(levelFrom - levelTo)

        val levelUnitString =
            textData.levels.getStringForQuantity(context, levelsChanged)

        // headingTo is truncated toward zero when converted to Int.
        return LevelChangerData(
            distance = distance,
            distanceUnit = distanceUnit,
            headingTo = headingTo.toInt(),
            headingDirection = headingDirection,
            levelFrom = levelFrom,
            levelsChanged = levelsChanged,
            levelUnitString = levelUnitString!!,
            levelDirection = levelDirection,
            levelTo = levelTo
        )
    }

    /**
     * Renders the given template with the LevelChangerData for the node's level changer. The node
     * must carry a levelChangerId.
     */
    private fun getLevelChangerString(
        template: String,
        data: RouteUpdateData
    ): String {
        val levelChanger =
            featureManager.getLevelChangerById(route!!.nodeList[data.nodeIndex].levelChangerId!!)
        val levelChangerData = generateLevelChangerData(levelChanger, data)

        return mustache.compile(template).execute(levelChangerData)
    }

    /**
     * Converts the step distance and picks the direction word. At a waypoint, the direction word
     * is wrapped in the updateWaypoint template, the same way generateImmediateUpdate handles
     * waypoints.
     */
    private fun generateTurnData(data: RouteUpdateData): TurnData {
        val distanceConverted = conversion.convert(data.stepDistance)
        val distance = distanceConverted.valueString
        val distanceUnit = getUnitStringByKey(
            distanceConverted.unitName,
            distanceConverted.value
        )

        var directionString = getTurnDataDirectionString(data.stepDirection)
        if (route!!.nodeList[data.nodeIndex].isWaypoint) {
            val vars = mutableMapOf<String, Any>(
                "turn" to directionString
            )
            route!!.nodeList[data.nodeIndex].waypointId?.let { waypointId ->
                val waypointTitle = route!!.configuration.getWaypointById(waypointId)?.title
                vars["waypointTitle"] = waypointTitle ?: ""
            }
            directionString = mustache.compile(textData.updateWaypoint).execute(vars)
        }

        return TurnData(distance, distanceUnit, directionString)
    }

    /**
     * Level-change and other non-turn directions throw, so callers must route only turns and
     * FINISH here.
     */
    private fun getTurnDataDirectionString(stepDirection: RouteStepDirection): String {
        return when (stepDirection) {
            RouteStepDirection.TURN_AROUND -> textData.updateTurnAround
            RouteStepDirection.HARD_LEFT -> textData.updateTurnLeftHard
            RouteStepDirection.LEFT -> textData.updateTurnLeft
            RouteStepDirection.SLIGHT_LEFT -> textData.updateTurnLeftSlight
            RouteStepDirection.STRAIGHT -> textData.updateTurnStraight
            RouteStepDirection.SLIGHT_RIGHT -> textData.updateTurnRightSlight
            RouteStepDirection.RIGHT -> textData.updateTurnRight
            RouteStepDirection.HARD_RIGHT -> textData.updateTurnRightHard
            RouteStepDirection.FINISH -> textData.updateDestination
            else -> throw IllegalStateException("Unsupported direction.")
        }
    }

    /**
     * Unit names produced by UnitConversion must have an entry in textData.units, or this throws.
     * The quantity chooses the singular or plural form.
     */
    private fun getUnitStringByKey(key: String, quantity: Double): String {
        val translation = textData.units[key] ?: throw IllegalStateException(
            "No translations found for unit: $key"
        )
        return translation.getStringForQuantity(context, quantity)
    }

    /**
     * Rounds to one decimal through tenths. For example, 12.36 becomes 123.6, then 124, then 12.4.
     */
    private fun roundToSingleDecimalString(value: Double): String {
        val rounded = (value * 10).roundToInt() / 10.0
        return rounded.toString()
    }

    /**
     * Empty when the feature has no properties or no wayfinding_metadata. Otherwise it uses the
     * same <speak> format as the destination metadata, with the caller's keys.
     */
    private fun getFeatureMetadataString(
        feature: Feature,
        metadataKeys: List<Int>
    ): String {
        if (feature.featureProperties?.has("wayfinding_metadata") != true) return ""
        val metadataProperties = feature.featureProperties!!["wayfinding_metadata"].asJsonObject

        return metadataKeys.joinToString(separator = "") { key ->
            if (metadataProperties.has(key.toString())) {
                "<speak xml:lang=\"$language\">${
                    metadataProperties["$key"].asJsonObject[language].asString
                }</speak>. "
            } else {
                ""
            }
        }
    }

    /**
     * Maps an angle to 30-degree sectors centred on the clock hours, with 12 straight ahead and
     * positive angles moving clockwise. For example, 50 gives 2, -100 gives 9, and both 170 and
     * -170 give 6.
     */
    private fun degreesToClock(degrees: Double): Int {
        val relative = degrees.degreeNormalized()
        return when {
            relative < -165 -> 6
            relative < -135 -> 7
            relative < -105 -> 8
            relative < -75 -> 9
            relative < -45 -> 10
            relative < -15 -> 11
            relative < 15 -> 12
            relative < 45 -> 1
            relative < 75 -> 2
            relative < 105 -> 3
            relative < 135 -> 4
            relative < 165 -> 5
            else -> 6
        }
    }

    /**
     * degreesInt truncates toward zero, unlike the rounded values elsewhere. For example, 44.9
     * gives "44", "44.9" and hour 1.
     */
    private fun headingCorrectionWithTemplateKey(heading: Double, templateKey: String): String {
        val data = mutableMapOf<String, Any>(
            "degreesInt" to heading.toInt().toString(),
            "degreesDec" to roundToSingleDecimalString(heading),
            "hours" to degreesToClock(heading).toString()
        )
        return mustache.compile(templateKey).execute(data)
    }

    // Wraps a single out-of-range angle back into [-180, 180].
    private fun degreeNormalized(degrees: Double): Double {
        // Turf bearings lie within [-180, 180], so the difference of two bearings lies within
        // [-360, 360], and one wrap brings it back into range. For example, 170 - (-170) = 340,
        // which becomes -20.
        var normalized = degrees
        if (normalized > 180) {
            normalized -= 360
        } else if (normalized < -180) {
            normalized += 360
        }
        return normalized
    }

    /**
     * The property names match the template variables read by the updateTurn template.
     */
    data class TurnData(
        val distance: String,
        val distanceUnit: String,
        val direction: String
    )

    /**
     * The property names are read by name as variables of the level-change templates.
     */
    data class LevelChangerData(
        val distance: String,
        val distanceUnit: String,
        val headingTo: Int,
        val headingDirection: String,
        val levelFrom: Int,
        val levelsChanged: Int,
        val levelUnitString: String,
        val levelDirection: String,
        val levelTo: Int
    ) {
        /**
         * The clock hour derived from headingTo, exposed to templates as {{headingHours}}.
         */
        val headingHours: Int
            get() {
                return headingTo.toDouble().degreesToClock()
            }
    }

    /**
     * updateText is the main utterance; additionalText is an optional second one that may be null
     * or empty. Both are var fields, so callers can change them after they are built.
     */
    data class RouteUpdateTextResult(
        var updateText: String,
        var additionalText: String? = null
    )

}
