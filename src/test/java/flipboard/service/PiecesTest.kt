/*
 * Checks two service pieces directly. FeedItemCache is looked up by section id and item id, and
 * DeflateRequestBody compresses another request body. The cache test fills the cache past its
 * limit and expects the oldest entry to be gone. The body test inflates what was written and
 * compares it with the input.
 */
package flipboard.service

import flipboard.model.FeedItem
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.Inflater

/** The feed item cache and the deflating request body, through their own API. */
@RunWith(RobolectricTestRunner::class)
class PiecesTest {
    private fun item(json: String) = com.google.gson.Gson().fromJson(json, FeedItem::class.java)

    @Test
    fun cacheFindsItemsBySectionAndIdAndKeepsTheLatest200() {
        val section = Section("sid/cache", null, null, "flipboard", null, false)
        val first = item("""{"id":"i0"}""")
        FeedItemCache.put(section, first)
        // An item that has only a remote id cannot be found by that value, so lookups go by the id
        // field alone.
        FeedItemCache.put(section, item("""{"remoteid":"r"}"""))
        assertSame(first, FeedItemCache["sid/cache", "i0"])
        assertNull(FeedItemCache["sid/other", "i0"])
        assertNull(FeedItemCache["sid/cache", "r"])
        (1..200).forEach { FeedItemCache.put(section, item("""{"id":"i$it"}""")) }
        assertNull(FeedItemCache["sid/cache", "i0"])
    }

    @Test
    fun deflatedBodyInflatesToTheOriginalBytes() {
        val original = "hello hello hello deflate".repeat(20).toByteArray()
        val body = DeflateRequestBody(original.toRequestBody())
        val sink = Buffer().also { body.writeTo(it) }
        val inflater = Inflater().apply { setInput(sink.readByteArray()) }
        val out = ByteArray(original.size + 10)
        // The output buffer is larger than the input, so a single inflate call returns the whole
        // original.
        assertArrayEquals(original, out.copyOf(inflater.inflate(out)))
        // The compressed size is not known before writing, so contentLength reports -1, which
        // OkHttp treats as unknown.
        assertEquals(-1L, body.contentLength())
    }
}
