/*
 * Two values only, so a Kotlin when over them needs no else branch.
 */
package io.prinedex.mapbox.navigation

/**
 * The side of the walker's path a landmark is on.
 */
enum class LandmarkSide {
    LEFT,
    RIGHT
}
