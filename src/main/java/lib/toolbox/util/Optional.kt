/*
 * Wraps a nullable value; an absent value and a stored null both read back as null.
 */
package lib.toolbox.util

/** A value that may be absent; [get] gives null then. */
class Optional<T>(private val value: T?) {
    fun get(): T? = value
}
