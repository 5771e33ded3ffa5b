/*
 * Byte payload that hands the caller's enabled value to its parent.
 */
package flipboard.service

class FlaggedBytePayload(data: ByteArray?, isEnabled: Boolean): ByteArrayPayload(data, isEnabled)
