/*
 * Kinds of route event that RouteCallback.routeEvent reports and GuidanceTts.onRouteUpdate turns
 * into speech.
 */
package io.prinedex.mapbox.library

enum class RouteUpdateType {
    CALCULATING,
    RECALCULATING,
    ROUTE_NOT_FOUND,
    ROUTE_OSRM_NETWORK_ERROR,
    DIRECTION_NEW,
    DIRECTION_UPDATE,
    DIRECTION_IMMEDIATE,
    DIRECTION_SOON,
    FINISHED,
    CANCELED,
    ;

    /**
     * True for the events that end a followed route.
     */
    val isRouteEnd: Boolean
        get() = this == FINISHED || this == CANCELED
}
