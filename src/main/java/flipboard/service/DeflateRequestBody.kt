/*
 * Wraps an OkHttp request body so that its bytes are deflate-compressed as they are written.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

class DeflateRequestBody(private val requestBody: RequestBody) : RequestBody() {
	override fun contentType(): MediaType? {
		return requestBody.contentType()
	}
	override fun writeTo(sink: BufferedSink) {
		// Closing the deflater through use finishes the stream and writes the last compressed
		// bytes.
		DeflaterSink(
			sink, Deflater()
		).buffer().use { deflatedSink ->
			requestBody.writeTo(deflatedSink)
		}
	}
	/**
	 * -1 marks the compressed length as unknown.
	 */
	override fun contentLength(): Long {
		return -1
	}
}
