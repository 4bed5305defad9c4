/*
 * Exposes the library to JavaScript as a React Native module. authorize creates and starts the
 * library instance. The location, level and cancel calls forward to that instance, and the three
 * route calls share one helper that finds the destination among the synced features. That helper
 * then settles the promise from the route callbacks. Every call runs on the UI thread through
 * UiThreadUtil. Until authorize has set the instance, the forwarding calls do nothing and the
 * route calls resolve false.
 */
package com.valriren

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import io.prinedex.mapbox.library.ProximiioMapbox
import io.prinedex.mapbox.library.Route
import io.prinedex.mapbox.library.RouteCallback
import io.prinedex.mapbox.library.RouteConfiguration
import io.prinedex.mapbox.library.RouteUpdateData
import io.prinedex.mapbox.library.RouteUpdateType

/**
 * Drives the library from JavaScript. Every route event reaches JavaScript as a [RouteEvent] in JSON
 * under [EVENT_ROUTE]. Promises are only resolved: a failure resolves false, as rejecting needs
 * the native bridge.
 */
class ProximiioMapboxModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Null until authorize runs. Each authorize call replaces it with whatever getInstance returns
     * for that token.
     */
    private var instance: ProximiioMapbox? = null

    /**
     * JavaScript looks the module up under this name.
     */
    override fun getName() = "ProximiioMapbox"

    /**
     * LiveData observers are registered by the library, so it is called on the main thread.
     */
    @ReactMethod
    fun authorize(token: String, promise: Promise) = UiThreadUtil.runOnUiThread {
        instance = ProximiioMapbox.getInstance(reactContext, token).apply { onStart() }
        promise.resolve(true)
    }

    @ReactMethod
    fun routeFind(destinationId: String, promise: Promise) = route(destinationId, promise) { config, callback ->
        routeFind(config, callback)
    }

    @ReactMethod
    fun routeFindAndPreview(destinationId: String, promise: Promise) = route(destinationId, promise) { config, callback ->
        routeFindAndPreview(config, callback)
    }

    @ReactMethod
    fun routeFindAndStart(destinationId: String, promise: Promise) = route(destinationId, promise) { config, callback ->
        routeFindAndStart(config, callback)
    }

    @ReactMethod
    fun routeCancel() = UiThreadUtil.runOnUiThread { instance?.routeCancel() }

    @ReactMethod
    fun updateUserLocation(latitude: Double, longitude: Double, accuracy: Double) = UiThreadUtil.runOnUiThread {
        instance?.updateUserLocation(latitude, longitude, accuracy)
    }

    @ReactMethod
    fun updateUserLevel(level: Int) = UiThreadUtil.runOnUiThread { instance?.updateUserLevel(level) }

    /**
     * Resolves true once a route is found, false when the destination is unknown or no route is
     * found.
     */
    private fun route(destinationId: String, promise: Promise, find: ProximiioMapbox.(RouteConfiguration, RouteCallback) -> Unit) =
            UiThreadUtil.runOnUiThread {
                val proximiio = instance
                // The destination must be an id among the features already synced. Before the
                // first sync delivers them, features may be null or empty, so the call resolves
                // false.
                val destination = proximiio?.features?.value?.find { it.id == destinationId }
                if (proximiio == null || destination == null) {
                    promise.resolve(false)
                    return@runOnUiThread
                }
                // The receiver-typed find parameter lets routeFind, routeFindAndPreview and
                // routeFindAndStart share this lookup and callback. They differ only in which
                // library call is made on the instance.
                proximiio.find(RouteConfiguration.Builder().setDestination(destination).build(), object : RouteCallback {
                    override fun onRoute(route: Route?) {
                        // True for a found route, false when the library passes null.
                        promise.resolve(route != null)
                    }

                    override fun routeEvent(eventType: RouteUpdateType, text: String?, additionalText: String?, data: RouteUpdateData?) {
                        // Every event is forwarded, whether or not it also settles the promise. A
                        // null text is sent as an empty string.
                        emit(RouteEvent(eventType, text ?: "", additionalText, data))
                        if (eventType == RouteUpdateType.ROUTE_NOT_FOUND || eventType == RouteUpdateType.ROUTE_OSRM_NETWORK_ERROR) {
                            promise.resolve(false)
                        }
                    }
                })
            }

    private fun emit(event: RouteEvent) {
        // Gson serialises the whole event, so JavaScript receives one JSON string per event under
        // EVENT_ROUTE.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_ROUTE, Gson().toJson(event))
    }

    companion object {
        /**
         * JavaScript subscribes to route events under this name through the device event emitter.
         */
        const val EVENT_ROUTE = "ProximiioMapbox.RouteEvent"
    }
}
