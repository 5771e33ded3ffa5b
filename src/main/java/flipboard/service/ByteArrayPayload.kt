/*
 * Open flag payload holding nullable byte data plus an enabled value.
 */
package flipboard.service

open class ByteArrayPayload(val data: ByteArray?, isEnabled: Boolean): BooleanFlagBase(isEnabled)
