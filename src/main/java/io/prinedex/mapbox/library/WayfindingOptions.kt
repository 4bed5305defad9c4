package io.prinedex.mapbox.library

/**
 * What a route avoids, and how far apart (meters) corridor ends may lie and still be joined. Gson
 * writes it, under these property names, into the wayfinding script's setConfiguration.
 */
data class WayfindingOptions(
        val avoidBarriers: Boolean,
        val avoidElevators: Boolean,
        val avoidEscalators: Boolean,
        val avoidNarrowPaths: Boolean,
        val avoidRamps: Boolean,
        val avoidRevolvingDoors: Boolean,
        val avoidStaircases: Boolean,
        val avoidTicketGates: Boolean,
        val pathFixDistance: Double
)
