/*
 * Linear interpolation, e.g. lerp(0.25f, 10f, 20f) gives 12.5, and empty (not blank) strings to
 * null.
 */
package app.util

/** The value [fraction] of the way from [start] to [end]. */
fun lerp(fraction: Float, start: Float, end: Float): Float = start + (end - start) * fraction

fun String.nullIfEmpty(): String? = ifEmpty { null }
