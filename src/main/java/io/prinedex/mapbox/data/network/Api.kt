/*
 * Retrofit declarations for pulling campus data and the style, and for pushing usage logs. Each
 * method returns an unexecuted Call, so the caller decides whether to run it synchronously or
 * asynchronously. Every path starts with API_VERSION. Floors and the style are fetched in a single
 * request each, and the style arrives as an untyped JsonObject.
 */
package io.prinedex.mapbox.data.network

import com.google.gson.JsonObject

import io.prinedex.mapbox.data.database.SearchLog
import io.prinedex.mapbox.data.database.WayfindingLog
import io.prinedex.mapbox.data.model.Amenity
import io.prinedex.mapbox.data.model.AmenityCategory
import io.prinedex.mapbox.data.model.Campus
import io.prinedex.mapbox.data.model.Feature
import io.prinedex.mapbox.data.model.Floor
import io.prinedex.mapbox.util.Constants.API_VERSION

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The maker's REST API, relative to the host named in the auth token. The paged lists take the
 * number of records to skip, then the page size, and carry the total in the Record-Total header.
 */
internal interface Api {
    @GET("$API_VERSION/core/amenity_categories")
    fun getAmenityCategories(@Query("skip") skip: Int, @Query("limit") limit: Int): Call<List<AmenityCategory>>

    @GET("$API_VERSION/core/amenities")
    fun getAmenities(@Query("skip") skip: Int, @Query("limit") limit: Int): Call<List<Amenity>>

    @GET("$API_VERSION/core/campuses")
    fun getCampuses(@Query("skip") skip: Int, @Query("limit") limit: Int): Call<List<Campus>>

    @GET("$API_VERSION/core/floors")
    fun getFloors(): Call<List<Floor>>

    @GET("$API_VERSION/geo/style")
    fun getStyle(): Call<JsonObject>

    /**
     * The changes made after the given timestamp (milliseconds).
     */
    @GET("$API_VERSION/core/changes")
    fun getChanges(@Query("skip") skip: Int, @Query("limit") limit: Int, @Query("timestamp") timestamp: Long): Call<List<ProximiioChange>>

    /**
     * Unlike the other lists, features come inside an object rather than as a bare array, so the
     * response is read into FeaturesWrapper.
     */
    @GET("$API_VERSION/geo/features")
    fun getFeaturesWrapped(@Query("skip") skip: Int, @Query("limit") limit: Int): Call<FeaturesWrapper>

    /**
     * Each call posts the whole list as one JSON array. The Void body means only the response
     * status carries information.
     */
    @POST("$API_VERSION/logs/search")
    fun sendSearchLogs(@Body searchLogs: List<SearchLog>): Call<Void>

    @POST("$API_VERSION/logs/wayfinding")
    fun sendWayfindingLogs(@Body wayfindingLogs: List<WayfindingLog>): Call<Void>

    /**
     * A page of features as a GeoJSON FeatureCollection.
     */
    class FeaturesWrapper(val features: List<Feature>)
}
