/*
 * Routes between two GeoJSON features by running a JavaScript A* pathfinder inside an embedded V8
 * engine. findPath serializes the options and endpoints with Gson. setupRuntime loads turf and the
 * pathfinding script from raw resources and seeds them with corridors and level changers. The JSON
 * string that comes back is parsed into a Feature list. A new runtime is built and released on
 * every call, so no script state carries over between calls.
 */
package io.prinedex.mapbox.navigation.router.wayfinding

import android.content.Context
import android.util.Log
import androidx.annotation.RawRes
import com.eclipsesource.v8.V8
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.mapbox.geojson.Feature
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import io.prinedex.mapbox.R
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.library.WayfindingOptions

internal class Wayfinding2 (
    private val context: Context
) {

    private val gson = GsonBuilder()
        .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
        .registerTypeAdapterFactory(GeometryAdapterFactory.create())
        .create()

    /**
     * Returns null for an empty feature list, for any exception while building or running the
     * scripts, and for a non-string, blank or "undefined" result.
     */
    internal suspend fun findPath(
        from: Feature,
        to: Feature,
        featureList: List<io.prinedex.mapbox.data.model.Feature>,
        options: WayfindingOptions
    ): List<com.mapbox.geojson.Feature>? {
        if (featureList.isEmpty()) {
            return null
        }

        val stringOptions = gson.toJson(options)
        var routesStringResult: String? = null
        var runtime: V8? = null
        try {
            runtime = setupRuntime(featureList)
            // Options are spliced in as a JSON object literal, and pathFixDistance is passed as a
            // separate numeric argument.
            runtime.executeVoidScript("wayfinding.setConfiguration(${stringOptions}, ${options.pathFixDistance});")
            val result = runtime
                .executeScript("JSON.stringify(wayfinding.runAStar(${gson.toJson(from)}, ${gson.toJson(to)}));")

            // Any result that is not a String leaves routesStringResult null, and the check below
            // then turns that into a null return.
            if (result is String) {
                routesStringResult = result
            }
        } catch (e: Exception) {
            Log.w("Wayfinding2", "error occured while calculating a path: ${e.message}")
            e.printStackTrace()
        } finally {
            // Release runs even after a failure, so the native runtime is freed on every path.
            runtime?.release()
        }
        if (routesStringResult.isNullOrBlank() || routesStringResult == "undefined") {
            return null
        }

        val parsedResultType = object : TypeToken<List<Feature>>() {}.type
        return gson
            .fromJson(routesStringResult, parsedResultType)
    }

    private suspend fun setupRuntime(featureList: List<io.prinedex.mapbox.data.model.Feature>): V8 {
        Log.d("Wayfinding2", "feature count: ${featureList.count()}")

        // Corridors are path features and any feature flagged "routable"
        val routeableFeatures = featureList
            .filter {
                // A null featureProperties or a missing "routable" value counts as not routable.
                it.type == ProximiioFeatureType.PATH ||
                    it.featureProperties?.get("routable")?.asBoolean == true
            }

        val levelChangers = featureList
            .filter { it.type.isLevelChanger() }

        val levelChangersString = gson.toJson(levelChangers)
        val routablePathsString = gson.toJson(routeableFeatures)

        return V8
            .createV8Runtime()
            .apply {
                val pathfindingAlgorithm = loadRawStringResource(R.raw.pathfinding_algorithm)

                // turf is evaluated before the pathfinding script and before any data, because the
                // lines below call turf.featureCollection and new Wayfinding.
                executeVoidScript(loadRawStringResource(R.raw.turf))
                executeVoidScript(pathfindingAlgorithm)

                // Feature lists are inlined into the script as literal JSON arrays.
                executeVoidScript("let corridors = $routablePathsString;")
                executeVoidScript("let levelChangers = $levelChangersString;")
                executeVoidScript("let featureList = [...corridors, ...levelChangers];")
                executeVoidScript("let featureCollection = turf.featureCollection([...corridors, ...levelChangers]);")
                executeVoidScript("let wayfinding = new Wayfinding(featureCollection);")
                // preprocess runs once here, before findPath sets the configuration and calls
                // runAStar.
                executeVoidScript("wayfinding.preprocess();")
            }
    }

    /**
     * use closes the reader and the underlying resource stream after the whole resource is read as
     * text.
     */
    private fun loadRawStringResource(
        @RawRes resourceId: Int
    ): String {
        return context
            .resources
            .openRawResource(resourceId)
            .bufferedReader()
            .use { it.readText() }
    }
}
