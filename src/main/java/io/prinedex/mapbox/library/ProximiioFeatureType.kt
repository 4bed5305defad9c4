/*
 * Lists the kinds of map features and groups them by whether they change level and whether a
 * change to them affects wayfinding.
 */
package io.prinedex.mapbox.library

enum class ProximiioFeatureType {
    DECISION_POINT,
    DOOR,
    ELEVATOR,
    ENTRANCE,
    ESCALATOR,
    HAZARD,
    LANDMARK,
    OUTDOOR_CONNECTOR,
    PATH,
    POI,
    ROUTABLE_AREA,
    SEGMENT,
    STAIRCASE,
    TICKET_GATE,
    OTHER,
    ;

    fun isLevelChanger(): Boolean {
        return this == ELEVATOR || this == ESCALATOR || this == STAIRCASE
    }

    /**
     * Whether a change to a feature of this type requires wayfinding to be updated.
     */
    internal fun wayfindingRequired(): Boolean {
        // True for level changers plus decision points, doors, hazards, paths and ticket gates; a
        // POI or LANDMARK, for example, returns false.
        return isLevelChanger()
                || this == DECISION_POINT
                || this == DOOR
                || this == HAZARD
                || this == PATH
                || this == TICKET_GATE
    }
}
