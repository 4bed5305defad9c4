/*
 * Reads the API host from a JWT. The token is split on dots, and the middle part is
 * Base64url-decoded to UTF-8 JSON. Gson maps that JSON onto a payload class whose "api" claim
 * gives the host. A token without three parts, or a payload without that claim, yields a fixed
 * default host.
 */
package io.prinedex.mapbox.util

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

object JwtUtils {

    fun getHostnameFromToken(token: String): String {
        val tokenPayload = getTokenPayload(token)
        return if (tokenPayload != null && tokenPayload.apiHostname != null) {
            tokenPayload.apiHostname
        } else {
            "https://api.vendor.example"
        }
    }

    private fun getTokenPayload(token: String): JwtPayload? {
        val tokenParts = token.split(".")
        // Only header, payload and signature make a JWT here; for example "a.b" or "a.b.c.d"
        // returns null.
        if (tokenParts.size != 3) {
            return null
        }
        val payload = getJson(tokenParts[1])
        return Gson().fromJson(payload, JwtPayload::class.java)
    }

    private fun getJson(strEncoded: String): String {
        // URL_SAFE expects the '-' and '_' alphabet that JWTs use; input that is not valid Base64
        // makes decode throw instead of returning a value.
        val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, charset("UTF-8"))
    }

    private data class JwtPayload(
        @SerializedName("typ") val typ: String?,
        @SerializedName("alg") val alg: String?,
        @SerializedName("iss") val iss: String?,
        @SerializedName("type") val type: String?,
        @SerializedName("application_id") val appId: String?,
        @SerializedName("api") val apiHostname: String?
    )
}
