// Stand-in for the Mapbox Maps SDK for Android's Layer (com.mapbox.mapboxsdk.style.layers.Layer),
// whose real class is backed by the native renderer. This one keeps a style layer's id, source id
// and filter (as JSON) in plain fields and draws nothing. The native* accessors are protected, as in
// the SDK, so code in this package (ProximiioMapboxLayerHacks.kt) reaches them.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class Layer {

    private final String id;
    private final String sourceId;
    @Nullable
    private JsonElement filter;

    /**
     * A layer as the style JSON gives it: its id, its source id ("" for none) and its filter
     * expression (null for none).
     */
    public Layer(@NonNull String id, @NonNull String sourceId, @Nullable JsonElement filter) {
        this.id = id;
        this.sourceId = sourceId;
        this.filter = filter;
    }

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * A fresh copy each time, as the renderer converts its filter anew on each call.
     */
    @Nullable
    protected JsonElement nativeGetFilter() {
        return filter == null ? null : filter.deepCopy();
    }

    @NonNull
    protected String nativeGetSourceId() {
        return sourceId;
    }

    protected void nativeSetFilter(Object[] filter) {
        this.filter = new Gson().toJsonTree(filter);
    }
}
