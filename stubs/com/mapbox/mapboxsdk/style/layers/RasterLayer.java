// Stand-in for the Mapbox Maps SDK for Android's RasterLayer
// (com.mapbox.mapboxsdk.style.layers.RasterLayer): a layer showing a raster source, here only its id
// and source id; nothing is drawn.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

public class RasterLayer extends Layer {

    public RasterLayer(@NonNull String layerId, @NonNull String sourceId) {
        super(layerId, sourceId, null);
    }
}
