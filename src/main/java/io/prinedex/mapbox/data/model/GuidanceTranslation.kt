/*
 * Holds one language's guidance texts as a single Room row and picks the right plural word for a
 * count. Each constructor parameter is one column. Only updateWaypoint and immediateWaypoint are
 * declared nullable. The levels and units words are QuantityString values, and units is keyed by
 * the unit name that UnitConversion.unitName carries. GuidanceTranslation holds the texts, and its
 * nested QuantityString resolves a number to one of up to six stored forms, falling back to other.
 */
package io.prinedex.mapbox.data.model

import android.content.Context
import android.icu.text.PluralRules

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The guidance texts of one language: mustache templates filled by GuidanceTextGenerator, and the
 * plural forms of the level and distance unit words. Read with Gson from the bundled
 * res/raw/guidance_*.json (keys are the property names) and stored by TranslationDao_Impl in the
 * `translation` table, one row per language (`id` holds lang).
 */
@Entity(tableName = "translation")
class GuidanceTranslation(
    @PrimaryKey @ColumnInfo(name = "id") val lang: String,
    @ColumnInfo(name = "route_ready") val routeReady: String,
    @ColumnInfo(name = "update_turn") val updateTurn: String,
    @ColumnInfo(name = "update_turn_confirmation") val updateTurnConfirmation: String,
    @ColumnInfo(name = "update_turn_left_hard") val updateTurnLeftHard: String,
    @ColumnInfo(name = "update_turn_left") val updateTurnLeft: String,
    @ColumnInfo(name = "update_turn_left_slight") val updateTurnLeftSlight: String,
    @ColumnInfo(name = "update_turn_straight") val updateTurnStraight: String,
    @ColumnInfo(name = "update_turn_right_slight") val updateTurnRightSlight: String,
    @ColumnInfo(name = "update_turn_right") val updateTurnRight: String,
    @ColumnInfo(name = "update_turn_right_hard") val updateTurnRightHard: String,
    @ColumnInfo(name = "update_turn_around") val updateTurnAround: String,
    @ColumnInfo(name = "update_waypoint") val updateWaypoint: String?,
    @ColumnInfo(name = "update_destination") val updateDestination: String,
    @ColumnInfo(name = "update_levelchange_elevator") val updateLevelchangeElevator: String,
    @ColumnInfo(name = "update_levelchange_escalator") val updateLevelchangeEscalator: String,
    @ColumnInfo(name = "update_levelchange_stairs") val updateLevelchangeStairs: String,
    @ColumnInfo(name = "immediate_turn_left_hard") val immediateTurnLeftHard: String,
    @ColumnInfo(name = "immediate_turn_left") val immediateTurnLeft: String,
    @ColumnInfo(name = "immediate_turn_left_slight") val immediateTurnLeftSlight: String,
    @ColumnInfo(name = "immediate_turn_straight") val immediateTurnStraight: String,
    @ColumnInfo(name = "immediate_turn_right_slight") val immediateTurnRightSlight: String,
    @ColumnInfo(name = "immediate_turn_right") val immediateTurnRight: String,
    @ColumnInfo(name = "immediate_turn_right_hard") val immediateTurnRightHard: String,
    @ColumnInfo(name = "immediate_turn_around") val immediateTurnAround: String,
    @ColumnInfo(name = "immediate_waypoint") val immediateWaypoint: String?,
    @ColumnInfo(name = "immediate_levelchange_elevator") val immediateLevelchangeElevator: String,
    @ColumnInfo(name = "immediate_levelchange_escalator") val immediateLevelchangeEscalator: String,
    @ColumnInfo(name = "immediate_levelchange_stairs") val immediateLevelchangeStairs: String,
    @ColumnInfo(name = "direction_up") val directionUp: String,
    @ColumnInfo(name = "direction_down") val directionDown: String,
    @ColumnInfo(name = "immediate_levelchange_side_left") val immediateLevelchangeSideLeft: String,
    @ColumnInfo(name = "immediate_levelchange_side_right") val immediateLevelchangeSideRight: String,
    @ColumnInfo(name = "immediate_levelchange_side_ahead") val immediateLevelchangeSideAhead: String,
    @ColumnInfo(name = "next_step_destination") val nextStepDestination: String,
    @ColumnInfo(name = "next_step_landmarks") val nextStepLandmarks: String,
    @ColumnInfo(name = "next_step_landmarks_landmark_position_left") val nextStepLandmarksLandmarkPositionLeft: String,
    @ColumnInfo(name = "next_step_landmarks_landmark_position_right") val nextStepLandmarksLandmarkPositionRight: String,
    @ColumnInfo(name = "next_step_levelchanger_elevator") val nextStepLevelchangerElevator: String,
    @ColumnInfo(name = "next_step_levelchanger_escalator") val nextStepLevelchangerEscalator: String,
    @ColumnInfo(name = "next_step_levelchanger_stairs") val nextStepLevelchangerStairs: String,
    @ColumnInfo(name = "exit_levelchanger_elevator") val exitLevelChangerElevator: String,
    @ColumnInfo(name = "exit_levelchanger_escalator") val exitLevelChangerEscalator: String,
    @ColumnInfo(name = "exit_levelchanger_stairs") val exitLevelChangerStairs: String,
    @ColumnInfo(name = "passing_landmark") val passingLandmark: String,
    @ColumnInfo(name = "destination_arriving") val destinationArriving: String,
    @ColumnInfo(name = "destination_arrived") val destinationArrived: String,
    @ColumnInfo(name = "state_calculating") val stateCalculating: String,
    @ColumnInfo(name = "state_recalculating") val stateRecalculating: String,
    @ColumnInfo(name = "state_route_not_found") val stateRouteNotFound: String,
    @ColumnInfo(name = "state_route_osrm_error") val stateRouteOsrmError: String,
    @ColumnInfo(name = "state_canceled") val stateCanceled: String,
    @ColumnInfo(name = "hazard") val hazard: String,
    @ColumnInfo(name = "hazard_side_left") val hazardSideLeft: String,
    @ColumnInfo(name = "hazard_side_right") val hazardSideRight: String,
    @ColumnInfo(name = "hazard_side_ahead") val hazardSideAhead: String,
    @ColumnInfo(name = "decision") val decision: String,
    @ColumnInfo(name = "segment_enter") val segmentEnter: String,
    @ColumnInfo(name = "segment_leave") val segmentLeave: String,
    @ColumnInfo(name = "heading_correction") val headingCorrection: String,
    @ColumnInfo(name = "heading_start") val headingStart: String,
    @ColumnInfo(name = "heading_wrong_way") val headingWrongWay: String,
    @ColumnInfo(name = "levels") val levels: QuantityString,
    @ColumnInfo(name = "units") val units: Map<String, QuantityString>
) {
    /**
     * One word in the plural forms of CLDR (zero, one, two, few, many, other). A form the
     * language does not need may be left out; other is used in its place.
     */
    class QuantityString(
        val zero: String? = null,
        val one: String? = null,
        val two: String? = null,
        val few: String? = null,
        val many: String? = null,
        val other: String
    ) {
        /**
         * Converts to Double so that integer and fractional counts share one path through the
         * plural rules.
         */
        fun getStringForQuantity(context: Context, quantity: Int): String =
            getStringForQuantity(context, quantity.toDouble())

        /**
         * The form is chosen by the plural rules of the context's locale. For example, in Arabic
         * 2 gives two, 5 gives few and 12 gives many; in English and Finnish 1 gives one and 1.5
         * gives other.
         */
        fun getStringForQuantity(context: Context, quantity: Double): String {
            // The rules come from the first locale of the context's configuration, not from lang,
            // so the chosen form follows the device locale.
            val rules = PluralRules.forLocale(context.resources.configuration.locales[0])
            // select returns a CLDR keyword. Any keyword not listed below, including other itself,
            // goes to other. English has no zero category, so English 0 selects other and never
            // reaches the zero form.
            val form = when (rules.select(quantity)) {
                PluralRules.KEYWORD_ZERO -> zero
                PluralRules.KEYWORD_ONE -> one
                PluralRules.KEYWORD_TWO -> two
                PluralRules.KEYWORD_FEW -> few
                PluralRules.KEYWORD_MANY -> many
                else -> other
            }
            // A form the rules ask for but this word leaves null falls back to other. For example,
            // if Arabic 0 selects zero and zero is null, the other string is returned.
            return form ?: other
        }
    }
}
