/*
 * Describes what a route request asks for: an optional start, a required destination, ordered
 * waypoints, and the avoidance flags plus a path-fix threshold bundled into WayfindingOptions.
 * Instances are assembled through Builder. Its setters validate features and convert them to
 * Mapbox features, and build checks that a destination was set. During navigation,
 * getUpdatedConfig derives a copy with a new start and the completed waypoints removed, and
 * getWaypointById resolves a waypoint feature by id.
 */
package io.prinedex.mapbox.library

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import io.prinedex.mapbox.data.model.Feature as ProximiioFeature

data class RouteConfiguration(
        @SerializedName("start")
        val start: Feature?,

        @SerializedName("destination")
        val destination: Feature,

        @SerializedName("waypointList")
        val waypointList: List<Waypoint>,

        @SerializedName("wayfindingOptions")
        val wayfindingOptions: WayfindingOptions
) {
    interface Waypoint

    /**
     * Every avoid flag starts false and pathFixThreshold starts at 1.0; each setter returns the
     * builder for chaining.
     */
    class Builder {
        private var start: Feature? = null
        private var destination: Feature? = null
        private val waypointList: MutableList<Waypoint> = mutableListOf()
        private var avoidBarriers = false
        private var avoidElevators = false
        private var avoidEscalators = false
        private var avoidNarrowPaths = false
        private var avoidRamps = false
        private var avoidRevolvingDoors = false
        private var avoidStaircases = false
        private var avoidTicketGates = false

        private var pathFixThreshold: Double = 1.0

        /**
         * Throws IllegalStateException when no destination was set. toList copies the waypoint
         * list, so later addWaypoints calls on this builder do not alter the built configuration.
         */
        @Throws(IllegalStateException::class)
        fun build(): RouteConfiguration {
            validateMinimalConfiguration()

            // The arguments are positional, so their order must follow the WayfindingOptions
            // constructor.
            val wayfindingOptions = WayfindingOptions(
                    avoidBarriers,
                    avoidElevators,
                    avoidEscalators,
                    avoidNarrowPaths,
                    avoidRamps,
                    avoidRevolvingDoors,
                    avoidStaircases,
                    avoidTicketGates,
                    pathFixThreshold
            )

            return RouteConfiguration(
                    start,
                    destination!!,
                    waypointList.toList(),
                    wayfindingOptions
            )
        }

        fun setAvoidBarriers(value: Boolean) = apply {
            avoidBarriers = value
        }

        fun setAvoidElevators(value: Boolean) = apply {
            avoidElevators = value
        }

        fun setAvoidEscalators(value: Boolean) = apply {
            avoidEscalators = value
        }

        fun setAvoidNarrowPaths(value: Boolean) = apply {
            avoidNarrowPaths = value
        }

        fun setAvoidRamps(value: Boolean) = apply {
            avoidRamps = value
        }

        fun setAvoidRevolvingDoors(value: Boolean) = apply {
            avoidRevolvingDoors = value
        }

        fun setAvoidStaircases(value: Boolean) = apply {
            avoidStaircases = value
        }

        fun setAvoidTicketGates(value: Boolean) = apply {
            avoidTicketGates = value
        }

        fun setPathFixThreshold(threshold: Double) = apply {
            pathFixThreshold = threshold
        }

        @Throws(IllegalStateException::class)
        fun setStart(feature: ProximiioFeature) = apply {
            validateFeatureForNavigation(feature)
            start = feature.toMapboxFeature()
        }

        /**
         * Takes latitude first, while Point.fromLngLat wants longitude first. JvmOverloads lets
         * Java callers omit level, which then defaults to 0.
         */
        @JvmOverloads
        fun setStart(latitude: Double, longitude: Double, level: Int = 0) = apply {
            start = Feature.fromGeometry(Point.fromLngLat(longitude, latitude)).apply {
                addNumberProperty("level", level)
            }
        }

        @Throws(IllegalStateException::class)
        fun setDestination(feature: ProximiioFeature) = apply {
            validateFeatureForNavigation(feature)
            destination = feature.toMapboxFeature()
        }

        @JvmOverloads
        fun setDestination(latitude: Double, longitude: Double, title: String? = null, level: Int = 0) = apply {
            destination = Feature.fromGeometry(Point.fromLngLat(longitude, latitude)).apply {
                addNumberProperty("level", level)
                addStringProperty("title", title)
            }
        }

        /**
         * Appends waypoints in call order and keeps duplicates.
         */
        fun addWaypoints(vararg waypoints: Waypoint) = apply {
            waypointList.addAll(waypoints)
        }

        private fun validateMinimalConfiguration() {
            if (destination == null)
                throw IllegalStateException("Destination must be defined!")
        }

        /**
         * Rejects non-point geometry. A feature tied to a campus must carry level or levels; a
         * feature without a campusId needs neither.
         */
        @Throws(IllegalStateException::class)
        private fun validateFeatureForNavigation(feature: ProximiioFeature) {
            if (feature.featureGeometry !is Point)
                throw IllegalStateException("Feature must have point geometry!")
            if (feature.campusId != null && feature.level == null && feature.levels == null)
                throw IllegalStateException("Feature does not have level specified! Features inside campus must have level specified!")
        }
    }

    /**
     * Validation runs in the constructor, so a SimpleWaypoint with non-point geometry cannot be
     * created.
     */
    class SimpleWaypoint(val feature: ProximiioFeature) : Waypoint {
        init {
            if(feature.featureGeometry !is Point) throw IllegalStateException("Waypoint must have geometry of Point!")
        }
    }

    /**
     * Every candidate feature must be a point; an empty list passes the check.
     */
    class VariableWaypoint(val features: List<ProximiioFeature>) : Waypoint {
        init {
            features.forEach {
                if(it.featureGeometry !is Point) throw IllegalStateException("Waypoint must have geometry of Point!")
            }
        }
    }

    /**
     * Drops the first waypointsCompleted waypoints: with three waypoints and 1 completed, the last
     * two remain. A count above the list size throws IndexOutOfBoundsException.
     */
    fun getUpdatedConfig(start: Feature, waypointsCompleted: Int) =
            copy(start = start, waypointList = waypointList.subList(waypointsCompleted, waypointList.size))

    /**
     * Searches the features of every waypoint, expanding VariableWaypoint candidates, and returns
     * the first one with a matching id, or null. A Waypoint implementation other than
     * SimpleWaypoint or VariableWaypoint throws.
     */
    internal fun getWaypointById(id: String): ProximiioFeature? {
        return waypointList.flatMap { waypoint ->
            when (waypoint) {
                is SimpleWaypoint -> {
                    listOf(waypoint.feature)
                }
                is VariableWaypoint -> {
                    waypoint.features
                }
                else -> throw IllegalStateException("Unsupported waypoint subclass!")
            }

        }.find {
            it.id == id
        }
    }
}
