package io.prinedex.mapbox.library

import io.prinedex.mapbox.data.model.Feature

/**
 * Custom filter for feature search.
 */
interface ProximiioSearchFilter {

    /**
     * Identifier of the filter.
     */
    fun tag(): String

    /**
     * Tag of the filter, the [tag] with the prefix "custom:".
     */
    val filterTag: String
        get() = "custom:${tag()}"

    /**
     * All possible feature property names used by this filter.
     */
    fun inputNames(): Array<String>

    /**
     * Decides whether a feature should be accepted by the filter.
     *
     * @param feature Feature to be filtered
     * @param input Input values for the filter
     * @return [Boolean] value is true if feature passes the filter
     *
     * @see [Feature]
     */
    fun filterItem(feature: Feature, vararg input: String): Boolean
}
