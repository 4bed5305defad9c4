/*
 * A single change from the changes endpoint, whose JSON payload is decoded only when asked. The
 * entity value tells the caller which dataAs* property fits. Every getter returns null when data
 * is absent and parses data again with a new Gson instance on each read, so reading a property
 * once per change avoids repeated work.
 */
package io.prinedex.mapbox.data.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory

import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.AmenityCategory
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.GuidanceTranslation
import io.prinedex.mapbox.data.model.Style

/**
 * One change of one record since an earlier sync. The record itself comes in data, read as the
 * type its entity names.
 */
internal class ProximiioChange(
    val entity: ProximiioChangeEntity,
    val action: ProximiioChangeAction,
    val id: String,
    val timestamp: Long,
    private val data: JsonObject? = null
) {
    /**
     * Gson maps these enums by constant name, so the JSON must carry the exact upper-case names.
     */
    enum class ProximiioChangeAction { CREATE, UPDATE, DELETE }

    enum class ProximiioChangeEntity { AMENITY, AMENITY_CATEGORY, FEATURE, STYLE, TRANSLATION }

    val dataAsAmenity: Amenity?
        get() = data?.let { Gson().fromJson(it, Amenity::class.java) }

    val dataAsAmenityCategory: AmenityCategory?
        get() = data?.let { Gson().fromJson(it, AmenityCategory::class.java) }

    val dataAsFeature: Feature?
        get() = data?.let {
            // Features need the Mapbox GeoJSON and geometry adapter factories to read their
            // GeoJSON types; the plain Gson used by the other getters has neither factory.
            GsonBuilder().registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                .registerTypeAdapterFactory(GeometryAdapterFactory.create()).create()
                .fromJson(it, Feature::class.java)
        }

    val dataAsTranslation: GuidanceTranslation?
        get() = data?.let { Gson().fromJson(it, GuidanceTranslation::class.java) }

    /**
     * The style JSON is stored as it came.
     */
    val dataAsStyle: Style?
        get() = data?.let { Style(style = it.toString()) }
}
