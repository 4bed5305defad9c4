/*
 * Builds a Retrofit client for two routing calls: a single walking-route GET against the fixed
 * base host, and a batched POST whose absolute URL bypasses that base. getInstance sets up Gson
 * with GeoJSON adapters so response geometries deserialize into GeoJSON types. It also sets up an
 * OkHttp client whose interceptor attaches the bearer token and may redirect the batched call.
 * Each getInstance call builds a new client and interceptor around the given token.
 */
package io.prinedex.mapbox.navigation.router.osrm

import com.google.gson.GsonBuilder
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

internal interface OsrmRoutingApi {

    /**
     * The URL puts longitude before latitude, and Retrofit fills each placeholder by name rather
     * than by argument order, so findRoute(52.5, 13.4, ...) produces /13.4,52.5;... in the path.
     */
    @GET("/route/v1/walking/{fromLon},{fromLat};{toLon},{toLat}?geometries=geojson&alternatives=false&steps=true")
    fun findRoute(@Path("fromLat") fromLat: Double,
                  @Path("fromLon") fromLon: Double,
                  @Path("toLat") toLat: Double,
                  @Path("toLon") toLon: Double
    ): Call<RoutesResponse>

    /**
     * An absolute URL here overrides the base host, so this call reaches a different server than
     * findRoute.
     */
    @POST("https://api.routing.example/osrm-bridge")
    fun findRouteBatched(@Body requestDtoList: List<OsrmRoutingRequestDto>): Call<List<RoutesResponse>>

    companion object {
        private const val HOSTNAME = "https://eu1.routing.example/"

        fun getInstance(authToken: String): OsrmRoutingApi {
            return Retrofit.Builder()
                .baseUrl(HOSTNAME)
                .addConverterFactory(GsonConverterFactory
                    .create(GsonBuilder()
                        .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                        .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                        .create()))
                .client(getHttpClient(authToken))
                .build()
                .create(OsrmRoutingApi::class.java)
        }

        // The 20-second callTimeout bounds the whole call, from connecting through reading the
        // full response body, not just a single connect or read.
        private fun getHttpClient(authToken: String): OkHttpClient {
            return OkHttpClient.Builder()
                .addInterceptor(interceptor(authToken))
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        private fun interceptor(authToken: String) = Interceptor { chain ->
            val request = chain.request()
            // Every request carries the bearer token. header() replaces any Authorization value
            // already set. The system property io.prinedex.mapbox.osrmBridgeUrl, when set, is the
            // URL the batched calls go to instead of the bridge named in findRouteBatched.
            val bridgeUrl = System.getProperty("io.prinedex.mapbox.osrmBridgeUrl")?.takeIf { request.url.host == "api.routing.example" }
            // Passing request.method and request.body through keeps the original verb and JSON
            // payload when the URL is swapped.
            chain.proceed(request.newBuilder()
                .url(bridgeUrl ?: request.url.toString())
                .header("Authorization", "Bearer $authToken")
                .method(request.method, request.body)
                .build())
        }
    }
}
