// Replacement for the OSRM bridge (the routing service behind OsrmRoutingApi.findRouteBatched, which
// routes the outdoor legs between campuses). It runs in-process on 127.0.0.1 with a free port and
// answers each from/to pair of a batched request with a straight walking route in OSRM's form: one
// route whose geometry is the line from `from` to `to`, one leg with a depart step (that line) and
// an arrive step (at `to`), and weight = distance = the length in meters. A request without a bearer
// token is refused with 401. The library is pointed at it with the system property
// io.prinedex.mapbox.osrmBridgeUrl = url.
package io.prinedex.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

class OsrmBridgeServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** URL of the bridge endpoint. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/osrm-bridge"

    /** The from/to pairs asked for, one JSON object {from, to} per pair, in arrival order. */
    val requests: MutableList<JsonElement> = Collections.synchronizedList(mutableListOf())

    fun start(): OsrmBridgeServer {
        server.createContext("/osrm-bridge") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, "{\"error\":\"${e.message}\"}")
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

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}")
            return
        }
        val pairs = JsonParser.parseString(exchange.requestBody.bufferedReader().readText()).asJsonArray
        val answers = JsonArray()
        pairs.forEach { pair ->
            requests.add(pair)
            answers.add(straightRoute(point(pair.asJsonObject["from"]), point(pair.asJsonObject["to"])))
        }
        respond(exchange, 200, answers.toString())
    }

    private fun point(feature: JsonElement): Point {
        val coordinates = feature.asJsonObject["geometry"].asJsonObject["coordinates"].asJsonArray
        return Point.fromLngLat(coordinates[0].asDouble, coordinates[1].asDouble)
    }

    private fun straightRoute(from: Point, to: Point): JsonObject {
        val length = TurfMeasurement.distance(from, to, TurfConstants.UNIT_METERS)
        fun line(vararg points: Point) = JsonParser.parseString(LineString.fromLngLats(points.toList()).toJson())
        fun step(type: String, geometry: JsonElement, distance: Double) = JsonObject().apply {
            add("geometry", geometry)
            add("maneuver", JsonObject().apply { addProperty("type", type) })
            addProperty("distance", distance)
            addProperty("weight", distance)
        }
        val leg = JsonObject().apply {
            add("steps", JsonArray().apply {
                add(step("depart", line(from, to), length))
                add(step("arrive", line(to, to), 0.0))
            })
            addProperty("distance", length)
            addProperty("weight", length)
        }
        val route = JsonObject().apply {
            add("geometry", line(from, to))
            add("legs", JsonArray().apply { add(leg) })
            addProperty("distance", length)
            addProperty("weight", length)
            addProperty("weight_name", "distance")
        }
        return JsonObject().apply {
            addProperty("code", "Ok")
            add("routes", JsonArray().apply { add(route) })
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
