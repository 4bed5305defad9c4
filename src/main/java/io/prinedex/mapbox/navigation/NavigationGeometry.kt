/*
 * Geometry helpers over GeoJSON features built on Turf: point and location conversion, distances
 * in meters to a point or to a line's nearest point, the level property, and whether a feature
 * lies wholly inside a polygon. lineToPointDistance reuses pointToPointDistance, and getLevel and
 * setLevel read and write the same property.
 */
@file:JvmName("NavigationGeometry")

package io.prinedex.mapbox.navigation

import android.location.Location
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfJoins
import com.mapbox.turf.TurfMeasurement
import com.mapbox.turf.TurfMeta
import com.mapbox.turf.TurfMisc

/**
 * fromLngLat takes longitude before latitude.
 */
fun Location.toPoint(): Point = Point.fromLngLat(longitude, latitude)

/**
 * Distance in meters.
 */
fun pointToPointDistance(pointA: Point, pointB: Point): Double =
    TurfMeasurement.distance(pointA, pointB, TurfConstants.UNIT_METERS)

@JvmName("pointToPointDistanceFrom")
fun Point.pointToPointDistance(point: Point): Double = pointToPointDistance(this, point)

/**
 * Distance in meters from the point to the nearest point of the LineString feature.
 */
fun lineToPointDistance(line: Feature, point: Point): Double {
    // The cast throws ClassCastException for any geometry other than a LineString.
    val nearest = TurfMisc.nearestPointOnLine(point, (line.geometry() as LineString).coordinates())
    return pointToPointDistance(nearest.geometry() as Point, point)
}

@JvmName("lineToPointDistanceFrom")
fun Feature.lineToPointDistance(point: Point): Double = lineToPointDistance(this, point)

/**
 * The `level` property, 0 when it is missing.
 */
fun Feature.getLevel(): Int =
    if (hasNonNullValueForProperty("level")) getNumberProperty("level").toInt() else 0

fun Feature.setLevel(level: Int) {
    addNumberProperty("level", level)
}

/**
 * Whether every coordinate of the feature lies inside the Polygon or MultiPolygon of `polygon`.
 */
fun testInside(polygon: Feature, feature: Feature): Boolean {
    val area = polygon.geometry()
    // A feature without geometry yields no points; coordAll with false keeps a polygon ring's
    // closing coordinate too.
    val points = if (feature.geometry() != null) TurfMeta.coordAll(feature, false) else emptyList()
    // isNotEmpty stops all from returning true for an empty list of points.
    return points.isNotEmpty() && points.all { point ->
        when (area) {
            is Polygon -> TurfJoins.inside(point, area)
            is MultiPolygon -> TurfJoins.inside(point, area)
            else -> false
        }
    }
}
