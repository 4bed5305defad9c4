/*
 * Listener for route results: onRoute may receive null, and routeEvent's extra text and data are
 * optional.
 */
package io.prinedex.mapbox.library

/**
 * Receives a found route, and the route events: errors, guidance updates and the route's end.
 */
interface RouteCallback {
    fun onRoute(route: Route?)

    fun routeEvent(eventType: RouteUpdateType, text: String?, additionalText: String? = null, data: RouteUpdateData? = null)
}
