/*
 * Carries one route update: its type, text, and optional extra text and data.
 */
package com.valriren

import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType

data class RouteEvent(val eventType: RouteUpdateType, val text: String, val additionalText: String? = null, val data: RouteUpdateData? = null)
