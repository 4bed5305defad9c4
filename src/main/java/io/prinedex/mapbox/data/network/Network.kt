/*
 * Builds a Retrofit Api whose base URL comes from JwtUtils.getHostnameFromToken(authKey), with
 * Gson set up for Mapbox GeoJSON types and an OkHttp interceptor that stamps every request with
 * auth and client headers. Each api() call builds a new client, so each Network made by Repository
 * or SyncLogsWorker gets its own.
 */
package io.prinedex.mapbox.data.network

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.mapbox.geojson.GeometryAdapterFactory
import com.mapbox.geojson.gson.GeoJsonAdapterFactory
import com.securepreferences.SecurePreferences
import io.prinedex.mapbox.util.JwtUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Network (private val context: Context, private val authKey: String) {
    internal fun api(): Api {
        val hostname = JwtUtils.getHostnameFromToken(authKey)
        val client = OkHttpClient.Builder()
                .addInterceptor(interceptor())
                .build()
        // Both adapter factories are registered so response bodies can hold GeoJSON features and
        // geometries.
        return Retrofit.Builder()
                .baseUrl(hostname)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                        .registerTypeAdapterFactory(GeoJsonAdapterFactory.create())
                        .registerTypeAdapterFactory(GeometryAdapterFactory.create())
                        .create()
                ))
                .client(client)
                .build()
                .create(Api::class.java)
    }

    private fun interceptor(): Interceptor {
        return Interceptor { chain ->
            val original = chain.request()
            // The visitor ID is read again for every request, so a value stored later is sent
            // without rebuilding the client.
            val visitorId = getVisitorId()

            // Request customization: add request headers
            val requestBuilder = original.newBuilder()
                    .header("Authorization", "Bearer $authKey")
                    .header("X-PROXIMIIO-VISITOR_ID", visitorId)
                    .header("X-PROXIMIIO-MAP-SDK-VERSION", "5.1.6")
                    .header("X-PROXIMIIO-PLATFORM", "android")
                    .method(original.method, original.body)

            val request = requestBuilder.build()
            chain.proceed(request)
        }
    }

    /**
     * Reads key "ID" from SecurePreferences, or from the plain "ProximiioStorage" file when
     * SecurePreferences throws IllegalStateException; this file name differs from the one
     * Repository falls back to. With no stored ID, String?.toString() yields the text "null",
     * which is then sent as the header value.
     */
    private fun getVisitorId(): String {
        val preferences: SharedPreferences = try {
            SecurePreferences(context)
        } catch (exception: IllegalStateException) {
            context.getSharedPreferences("ProximiioStorage", Context.MODE_PRIVATE)
        }

        return preferences.getString("ID", null).toString()
    }
}
