/*
 * Accepts a feature only when its type is POI and its title contains input[0], ignoring case; a
 * feature without a title is rejected, and tag() and filterTag both return default.
 */
package io.prinedex.mapbox.library

import io.prinedex.mapbox.data.model.Feature

/**
 * By default applied search filter.
 */
class DefaultSearchFilter : ProximiioSearchFilter {

    override fun tag(): String {
        return "default"
    }

    override fun inputNames(): Array<String> {
        return arrayOf("title")
    }

    override val filterTag: String get() {
        return tag()
    }

    /**
     * input[0] is read unconditionally, so calling with no input throws.
     */
    override fun filterItem(feature: Feature, vararg input: String): Boolean {
        var accept = true
        val title = input[0]

        if (feature.type != ProximiioFeatureType.POI) {
            accept = false
        } else if (feature.title?.contains(title, true) != true) {
            accept = false
        }

        return accept
    }
}
