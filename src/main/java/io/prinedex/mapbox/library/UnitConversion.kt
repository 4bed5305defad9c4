/*
 * Converts meters into a spoken unit together with the text of its value. DEFAULT gives whole
 * meters.
 */
package io.prinedex.mapbox.library

import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Turns a distance in meters into the unit spoken in the guidance texts: meters times multiplier,
 * rounded to the given number of decimals. unitName is the key of the unit's words in the
 * translation's `units` (for example "meter" or "foot").
 */
class UnitConversion @JvmOverloads constructor(val unitName: String, val multiplier: Double, val decimals: Int = 0) {

    data class ConversionResult(val value: Double, val unitName: String, val valueString: String)

    /**
     * For example, feet (multiplier 3.28084, no decimals) turn 10 m into 33.0 and "33".
     */
    fun convert(meters: Double): ConversionResult {
        /**
         * Rounding happens on the value scaled by 10^decimals. With 2 decimals and multiplier 1,
         * 1.2345 m becomes 123.45, rounds to 123, and then 1.23. roundToLong rounds ties upward,
         * so 2.5 becomes 3.
         */
        val scale = 10.0.pow(decimals)
        val value = (meters * multiplier * scale).roundToLong() / scale
        /**
         * Locale.ROOT keeps the decimal separator a dot whatever the device locale is.
         */
        return ConversionResult(value, unitName, String.format(Locale.ROOT, "%.${decimals}f", value))
    }

    companion object {
        @JvmField
        val DEFAULT = UnitConversion("meter", 1.0)
    }
}
