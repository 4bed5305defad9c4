// Stand-in for the Mapbox Maps SDK for Android's Source (com.mapbox.mapboxsdk.style.sources.Source),
// the base of the style's data sources; here it holds only the source id.
package com.mapbox.mapboxsdk.style.sources

abstract class Source(val id: String)
