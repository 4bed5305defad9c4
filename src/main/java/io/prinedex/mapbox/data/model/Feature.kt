/*
 * A map feature model that keeps its raw GeoJSON properties as a JsonObject and reads each typed
 * value from that object when asked, so the JSON stays the single store of data. The feature's
 * type is worked out from those properties once and then held in a private field. It becomes a
 * Mapbox GeoJSON Feature by writing itself to JSON with Gson, using adapters that handle Geometry,
 * and parsing that JSON back. As a Parcelable, it writes the amenity, geometry and properties as
 * JSON strings in a fixed order, and the parcel constructor reads them back in that same order.
 */
package io.prinedex.mapbox.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.Point
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import com.mapbox.turf.TurfMeasurement
import io.prinedex.mapbox.library.ProximiioFeatureType
import io.prinedex.mapbox.util.Constants.API_VERSION
import io.prinedex.mapbox.util.JwtUtils
import java.util.Locale

data class Feature(
    @SerializedName("id")
    var id: String = "",
    var amenity: Amenity? = null,
    @SerializedName("type")
    var featureType: String? = null,
    @SerializedName("geometry")
    var featureGeometry: Geometry? = null,
    @SerializedName("properties")
    var featureProperties: JsonObject? = null
) : Parcelable {
    /**
     * Filled on the first read of type; after that the getter returns it without looking at
     * featureProperties again.
     */
    private var internalType: ProximiioFeatureType? = null

    var amenityId: String? = null
        get() = featureProperties?.get("amenity")?.asString

    /**
     * Tries the device language's entry in title_i18n and falls back to "en" when that entry is
     * missing or blank; for example, language "fi" with {"fi":"", "en":"Lobby"} gives "Lobby".
     */
    val title: String?
        get() = (
            featureProperties?.get("title_i18n")?.asJsonObject?.get(Locale.getDefault().language)?.asString
                ?.takeIf {
                    it.isNotBlank()
                } ?: featureProperties?.get(
                    "title_i18n"
                )?.asJsonObject?.get("en")?.asString
        )

    /**
     * Unlike title, this has no fallback to "en".
     */
    fun getTitle(language: Locale): String? =
        featureProperties?.get("title_i18n")?.asJsonObject?.get(language.language)?.asString

    val imageIdList: List<String>?
        get() = featureProperties
            ?.takeIf { it.has("images") }?.get("images")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }

    /**
     * Builds one URL per image id in the form host/API_VERSION/geo/id?token=authToken, taking the
     * host from the token through JwtUtils.
     */
    fun getImageUrlList(authToken: String): List<String>? {
        val key = JwtUtils.getHostnameFromToken(authToken)
        return featureProperties
            ?.takeIf { it.has("images") }?.get("images")?.takeIf { it.isJsonArray }?.asJsonArray?.map { "$key/$API_VERSION/geo/${it.asString}?token=$authToken" }
    }

    val metadata: JsonObject?
        get() = featureProperties?.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * A JSON null yields null instead of reaching asInt.
     */
    val level: Int?
        get() = featureProperties?.get("level")?.takeIf { !it.isJsonNull }?.asInt

    val levels: Array<Int?>?
        get() {
            val x =
                featureProperties?.takeIf { it.has("levels") }?.get("levels")?.takeIf { it.isJsonArray }?.asJsonArray
            if (x != null) {
                // Every slot is filled with asInt, even though the element type allows null.
                return Array(x.size()) { x.get(it).asInt }
            }
            return null
        }

    var campusId: String?
        get() = featureProperties?.get("campusId")?.asString
        /**
         * Writes straight into the properties; does nothing when featureProperties is null.
         */
        internal set(value) {
            featureProperties?.addProperty("campusId", value)
        }

    /**
     * Goes through type, so the first call also fills internalType.
     */
    val isConnector: Boolean
        get() = this@Feature.type == ProximiioFeatureType.OUTDOOR_CONNECTOR

    val placeId: String?
        get() = featureProperties?.get("place_id")?.asString

    val floorId: String?
        get() = featureProperties?.get("floor_id")?.asString

    /**
     * The SerializedName keys id, type, geometry and properties match the GeoJSON member names,
     * which lets Mapbox parse the JSON that Gson writes.
     */
    fun toMapboxFeature(): com.mapbox.geojson.Feature {
        return com.mapbox.geojson.Feature.fromJson(
            GsonBuilder().registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                .registerTypeAdapterFactory(GeometryAdapterFactory.create()).create().toJson(this)
        )
    }

    val updatedAt: String?
        get() = featureProperties?.get("updatedAt")?.asString

    val createdAt: String?
        get() = featureProperties?.get("createdAt")?.asString

    val segmentPriority: Int
        get() {
            return if (featureProperties?.has("priority") == true) {
                featureProperties?.get("priority")!!.asInt
            } else 0
        }

    val range: Double?
        get() {
            return if (featureProperties?.has("range") == true) {
                featureProperties?.get("range")?.asDouble
            } else null
        }

    val type: ProximiioFeatureType
        get() {
            // The cached value wins over the properties.
            internalType?.let { return it }

            // Any string "type" decides the result by itself: an unknown string gives OTHER
            // without checking class, segment or routable.
            return (featureProperties?.get("type")?.takeIf { it.isJsonPrimitive }?.asString?.let {
                when (it) {
                    "entrance" -> ProximiioFeatureType.ENTRANCE
                    "outdoor_connector" -> ProximiioFeatureType.OUTDOOR_CONNECTOR
                    "landmark" -> ProximiioFeatureType.LANDMARK
                    "hazard" -> ProximiioFeatureType.HAZARD
                    "elevator" -> ProximiioFeatureType.ELEVATOR
                    "poi" -> ProximiioFeatureType.POI
                    "door" -> ProximiioFeatureType.DOOR
                    "ticket_gate" -> ProximiioFeatureType.TICKET_GATE
                    "decision" -> ProximiioFeatureType.DECISION_POINT
                    "escalator" -> ProximiioFeatureType.ESCALATOR
                    "staircase" -> ProximiioFeatureType.STAIRCASE
                    else -> ProximiioFeatureType.OTHER
                }
            } ?: run {
                // Reached only when "type" is absent or not a primitive. The checks run in order,
                // so a feature with both segment and routable set to true is SEGMENT.
                if (featureProperties?.get("class")?.asString == "path") {
                    ProximiioFeatureType.PATH
                } else if (featureProperties?.get("segment")?.asBoolean == true) {
                    ProximiioFeatureType.SEGMENT
                } else if (featureProperties?.get("routable")?.asBoolean == true) {
                    ProximiioFeatureType.ROUTABLE_AREA
                } else {
                    ProximiioFeatureType.OTHER
                }
            }).apply {
                internalType = this
            }
        }

    /**
     * Only a Point geometry gives a distance, in meters; every other geometry gives null.
     */
    fun pointToPointDistance(point: Point): Double? {
        val geometry = featureGeometry
        return (geometry as? Point)?.let {
            TurfMeasurement.distance(
                it, point, "meters"
            )
        }
    }

    /**
     * Reads the same five strings that writeToParcel writes, in the same order; a null string
     * stays a null field, except id, which must be present.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()?.let {
            gson.fromJson(it, Amenity::class.java)
        },
        parcel.readString(),
        parcel.readString()?.let {
            gson.fromJson(it, Geometry::class.java)
        },
        parcel.readString()?.let {
            gson.fromJson(it, JsonObject::class.java)
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Built on each call with the same adapters as the companion's shared instance, so written
        // JSON reads back the same way.
        val gson = GsonBuilder().registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
            .registerTypeAdapterFactory(GeometryAdapterFactory.create()).create()
        parcel.writeString(id)
        parcel.writeString(amenity?.let { gson.toJson(it) })
        parcel.writeString(featureType)
        parcel.writeString(featureGeometry?.let { gson.toJson(it) })
        parcel.writeString(featureProperties?.let { gson.toJson(it) })
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Feature> {
        override fun createFromParcel(parcel: Parcel): Feature {
            return Feature(parcel)
        }

        override fun newArray(size: Int): Array<Feature?> {
            return arrayOfNulls(size)
        }

        /**
         * Created lazily once and shared by every parcel read. The geometry adapters are needed to
         * turn JSON back into the abstract Geometry type.
         */
        private val gson by lazy {
            GsonBuilder().registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                .registerTypeAdapterFactory(GeometryAdapterFactory.create()).create()
        }
    }
}
