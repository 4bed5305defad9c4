// Replacement for the maker's API server (the REST API behind io.prinedex.mapbox.data.network.Api).
// It runs in-process on 127.0.0.1 with a free port and serves exactly the endpoints of Api from a
// data folder, one JSON file per endpoint (a missing file is empty):
//   amenity_categories.json  array of {id, title_i18n, description_i18n, createdAt, updatedAt}
//   amenities.json           array of {id, category_id, title_i18n, description_i18n, icon, createdAt, updatedAt}
//   campuses.json            array of {id, name, address, polygon (GeoJSON geometry), createdAt, updatedAt}
//   features.json            GeoJSON FeatureCollection
//   floors.json              array of {id, level, floorplan_image_url, anchors: [{lat, lng}], updatedAt}
//   style.json               a Mapbox style object
//   changes.json             array of {entity, action, id, timestamp, data}
// The files are read on every request, so a caller may change them between syncs. The paged lists
// take skip and limit and carry the Record-Total header; changes are those after `timestamp`.
// Search and wayfinding log uploads are kept (searchLogs, wayfindingLogs). A request without the
// bearer token of a token made by makeToken() is refused with 401. failWhen makes chosen requests
// fail with 500. The library finds the server through the `api` claim of the token.
package io.prinedex.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections

class ApiServer(private val dataDir: File) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())

    /** Base URL of the server, ending in "/" as Retrofit needs. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    /** Uploaded search logs, one JSON object per log, in arrival order. */
    val searchLogs: MutableList<JsonElement> = Collections.synchronizedList(mutableListOf())

    /** Uploaded wayfinding logs, one JSON object per log, in arrival order. */
    val wayfindingLogs: MutableList<JsonElement> = Collections.synchronizedList(mutableListOf())

    /** Path and query of every request served, in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** When set and it returns true for a request's path and query, that request fails with 500. */
    @Volatile
    var failWhen: ((path: String, query: Map<String, String>) -> Boolean)? = null

    fun start(): ApiServer {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                runCatching { respond(exchange, 500, "{\"error\":\"${e.message}\"}") }
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    /** Makes a new token (a three-part JWT) whose `api` claim is [url]; the server accepts it. */
    fun makeToken(): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = JsonObject().apply { addProperty("alg", "HS256"); addProperty("typ", "JWT") }
        val payload = JsonObject().apply {
            addProperty("type", "application")
            addProperty("application_id", "test-application")
            addProperty("api", url)
            addProperty("jti", tokens.size + 1)
        }
        val token = listOf(header.toString(), payload.toString(), "signature")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        tokens.add(token)
        return token
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        requests.add(exchange.requestURI.toString())

        val authorization = exchange.requestHeaders.getFirst("Authorization")
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.removePrefix("Bearer ") !in tokens) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}")
            return
        }
        if (failWhen?.invoke(path, query) == true) {
            respond(exchange, 500, "{\"error\":\"failure requested\"}")
            return
        }

        val skip = query["skip"]?.toInt() ?: 0
        val limit = query["limit"]?.toInt() ?: Int.MAX_VALUE
        when (exchange.requestMethod to path) {
            "GET" to "/v5/core/amenity_categories" -> page(exchange, readArray("amenity_categories.json"), skip, limit)
            "GET" to "/v5/core/amenities" -> page(exchange, readArray("amenities.json"), skip, limit)
            "GET" to "/v5/core/campuses" -> page(exchange, readArray("campuses.json"), skip, limit)
            "GET" to "/v5/core/floors" -> respond(exchange, 200, readArray("floors.json").toString())
            "GET" to "/v5/core/changes" -> {
                val since = query["timestamp"]?.toLong() ?: 0L
                val changes = JsonArray()
                readArray("changes.json").filter { it.asJsonObject.get("timestamp").asLong > since }.forEach(changes::add)
                page(exchange, changes, skip, limit)
            }
            "GET" to "/v5/geo/features" -> {
                val features = read("features.json")?.asJsonObject?.getAsJsonArray("features") ?: JsonArray()
                val collection = JsonObject()
                collection.addProperty("type", "FeatureCollection")
                collection.add("features", slice(features, skip, limit))
                exchange.responseHeaders.add("Record-Total", features.size().toString())
                respond(exchange, 200, collection.toString())
            }
            "GET" to "/v5/geo/style" -> respond(exchange, 200, (read("style.json") ?: JsonObject()).toString())
            "POST" to "/v5/logs/search" -> upload(exchange, searchLogs)
            "POST" to "/v5/logs/wayfinding" -> upload(exchange, wayfindingLogs)
            else -> respond(exchange, 404, "{\"error\":\"not found\"}")
        }
    }

    private fun page(exchange: HttpExchange, items: JsonArray, skip: Int, limit: Int) {
        exchange.responseHeaders.add("Record-Total", items.size().toString())
        respond(exchange, 200, slice(items, skip, limit).toString())
    }

    private fun slice(items: JsonArray, skip: Int, limit: Int): JsonArray {
        val page = JsonArray()
        items.drop(skip).take(limit).forEach(page::add)
        return page
    }

    private fun upload(exchange: HttpExchange, into: MutableList<JsonElement>) {
        val body = exchange.requestBody.bufferedReader().use { it.readText() }
        into.addAll(JsonParser.parseString(body).asJsonArray)
        respond(exchange, 200, "{}")
    }

    private fun read(name: String): JsonElement? {
        val file = File(dataDir, name)
        return if (file.exists()) JsonParser.parseString(file.readText()) else null
    }

    private fun readArray(name: String): JsonArray = read(name)?.asJsonArray ?: JsonArray()

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
