/*
 * A single-method listener that takes one value, callable from Java as well as Kotlin.
 */
package flipboard.util

/** Receives one value. */
interface Callback<T> {
    fun call(t: T)
}
