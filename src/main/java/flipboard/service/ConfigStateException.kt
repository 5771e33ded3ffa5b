/*
 * An IllegalStateException subtype of its own, with no message or cause.
 */
package flipboard.service

class ConfigStateException: IllegalStateException()
