/*
 * Sealed root of the flag payload types, built with an enabled value.
 */
package flipboard.service

sealed class BooleanFlagBase(isEnabled: Boolean)
