/*
 * Byte payload whose enabled value is always passed as false.
 */
package flipboard.service

class DefaultBytePayload(data: ByteArray?): ByteArrayPayload(data, isEnabled = false)
