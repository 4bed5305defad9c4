/*
 * Provides extension functions on Mapbox `Layer` that read a layer's filter and source id through
 * its native accessors, and rewrite the filter for a chosen level. `updateLevel` walks the
 * top-level filter array as a Gson tree and edits matching sub-expressions in place. It replaces
 * the compared value in `level`, `level_min` and `level_max` comparisons. For layers whose id
 * contains "levelchangers", it also replaces strings containing "__level_". The edited tree is
 * sent back to the native layer only when at least one sub-expression changed.
 */
package com.mapbox.mapboxsdk.style.layers

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mapbox.mapboxsdk.style.expressions.Expression

/**
 * Returns the filter as a Gson tree, or null when the layer reports none.
 */
fun Layer.getFilter(): JsonElement? {
    return nativeGetFilter()
}

fun Layer.getSourceId(): String {
    return nativeGetSourceId()
}

/**
 * Each array sub-expression must have a string at index 0; an empty array or a non-string first
 * element makes the `asString` and index calls throw.
 */
fun Layer.updateLevel(level: Int) {
    val filter = this.getFilter()
    // A null or non-array filter leaves the layer untouched.
    if (filter != null && filter.isJsonArray) {
        var updated = false
        for (filterExpression in filter.asJsonArray) {
            if (filterExpression.isJsonArray) {
                val filterExpressionArray = filterExpression.asJsonArray
                // Example: `["==", ["to-number", ["get", "level"]], 2]` with level 5 becomes
                // `[..., 5]`, and `continue` skips the remaining checks.
                if (filterExpressionArray[0].asString == "==") {
                    val filterExprForEqualsLevel = filterExpressionArray[1]
                    if (filterExprForEqualsLevel is JsonArray) {
                        if (filterExprForEqualsLevel[0].asString == "to-number" && filterExprForEqualsLevel[1] is JsonArray) {
                            val filterExprForEqualsLevelNumbered = filterExprForEqualsLevel[1] as JsonArray
                            if (filterExprForEqualsLevelNumbered[0].asString == "get" && filterExprForEqualsLevelNumbered[1].asString == "level") {
                                filterExpressionArray[2] = JsonPrimitive(level)
                                updated = true
                                continue
                            }
                        }
                    }
                }

                // Setting `level_min <= level` and `level_max >= level` to the same level keeps
                // features whose min-max range contains it: a feature with min 1 and max 4 passes
                // for level 3.
                if (filterExpressionArray[0].asString == "<=" && filterExpressionArray[1] is JsonArray && (filterExpressionArray[1] as JsonArray)[0].asString == "to-number" && (filterExpressionArray[1] as JsonArray)[1] is JsonArray && ((filterExpressionArray[1] as JsonArray)[1] as JsonArray)[0].asString == "get" && ((filterExpressionArray[1] as JsonArray)[1] as JsonArray)[1].asString == "level_min") {
                    filterExpressionArray[2] = JsonPrimitive(level)
                    updated = true
                } else if (filterExpressionArray[0].asString == ">=" && filterExpressionArray[1] is JsonArray && (filterExpressionArray[1] as JsonArray)[0].asString == "to-number" && (filterExpressionArray[1] as JsonArray)[1] is JsonArray && ((filterExpressionArray[1] as JsonArray)[1] as JsonArray)[0].asString == "get" && ((filterExpressionArray[1] as JsonArray)[1] as JsonArray)[1].asString == "level_max") {
                    filterExpressionArray[2] = JsonPrimitive(level)
                    updated = true
                } else if (id.contains("levelchangers", ignoreCase = true)) {
                    // For level 3 this is "__level_3".
                    val updateToValue = "__level_$level"
                    // Two-element form `[op, "__level_1"]`: the string itself is swapped for the
                    // new token.
                    if (filterExpressionArray.size() == 2 && filterExpressionArray[1].isJsonPrimitive && filterExpressionArray[1].asString.contains("__level_")) {
                        filterExpressionArray[1] = JsonPrimitive(updateToValue)
                        updated = true
                        continue
                    }
                    // Three-element form `[op, [x, "__level_1"], value]`: the token sits second in
                    // the nested array.
                    if (filterExpressionArray.size() == 3 && filterExpressionArray[1].isJsonArray && filterExpressionArray[1].asJsonArray[1].isJsonPrimitive && filterExpressionArray[1].asJsonArray[1].asString.contains("__level_")) {
                        filterExpressionArray[1].asJsonArray[1] = JsonPrimitive(updateToValue)
                        updated = true
                    }
                }
            }
        }
        // The tree is serialized and re-parsed through `Expression.raw` so the native layer
        // receives the edited filter.
        if (updated) {
            this.nativeSetFilter(Expression.raw(filter.toString()).toArray())
        }
    }
}
