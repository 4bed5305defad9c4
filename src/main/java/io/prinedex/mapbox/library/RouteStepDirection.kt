/*
 * The order of these constants matters, because the range checks below compare by ordinal. A new
 * constant must be placed inside the range it belongs to.
 */
package io.prinedex.mapbox.library

/**
 * What a route node asks of the walker: start, finish, a turn, or getting on (UP_ / DOWN_) and off
 * (EXIT_) a level changer.
 */
enum class RouteStepDirection {
    START,
    FINISH,
    TURN_AROUND,
    HARD_LEFT,
    LEFT,
    SLIGHT_LEFT,
    STRAIGHT,
    SLIGHT_RIGHT,
    RIGHT,
    HARD_RIGHT,
    UP_ELEVATOR,
    UP_ESCALATOR,
    UP_STAIRS,
    DOWN_ELEVATOR,
    DOWN_ESCALATOR,
    DOWN_STAIRS,
    EXIT_ELEVATOR,
    EXIT_ESCALATOR,
    EXIT_STAIRS,
    ;

    /**
     * TURN_AROUND to HARD_RIGHT, STRAIGHT included.
     */
    fun isTurn(): Boolean = this in TURN_AROUND..HARD_RIGHT

    /**
     * Covers EXIT_ELEVATOR through EXIT_STAIRS by ordinal, so reordering the constants changes the
     * result.
     */
    fun isLevelChangeExit(): Boolean = this in EXIT_ELEVATOR..EXIT_STAIRS

    companion object {
        /**
         * A null direction counts as no turn.
         */
        fun isTurn(direction: RouteStepDirection?): Boolean = direction?.isTurn() == true

        /**
         * Getting on a level changer (UP_ or DOWN_); the EXIT_ directions are not included.
         */
        fun isLevelChange(direction: RouteStepDirection?): Boolean = direction != null && direction in UP_ELEVATOR..DOWN_STAIRS
    }
}
