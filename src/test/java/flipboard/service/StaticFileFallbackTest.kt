package flipboard.service

import flipboard.TestApp
import flipboard.tv.Tv
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import replacement.AppServer
import java.nio.file.Files

/** The content guide comes from the server, and from its copy on the device when the server fails. */
@RunWith(RobolectricTestRunner::class)
class StaticFileFallbackTest {
    @Before
    fun setUp() = Tv.setUp()

    @After
    fun tearDown() {
        FlipboardManager.instance.prefs.edit().putString("pref_key_flap_base_url_override", TestApp.server.baseUrl()).commit()
        Tv.tearDown()
    }

    private fun load(): BooleanFlagBase {
        var result: BooleanFlagBase? = null
        StaticFileCache.getOrCreate(ContentGuideSource.CONTENT_GUIDE).load().subscribe { result = it }
        Tv.awaitMain { result != null }
        return result!!
    }

    @Test
    fun serverCopyThenCachedCopyWhenTheServerFailsThenNothing() {
        val fresh = load() as DefaultBytePayload
        assertEquals(2, ContentGuideParser.apply(fresh).value()!!.editions.size)
        val cached = FlipboardManager.instance.cacheDir.listFiles()!!.single { it.name.length == 40 }
        cached.setLastModified(0)

        AppServer(Files.createTempDirectory("down")).use { down ->
            FlipboardManager.instance.prefs.edit().putString("pref_key_flap_base_url_override", down.baseUrl()).commit()
            val stale = load()
            assertTrue(stale is FlaggedBytePayload)
            assertArrayEquals(fresh.data, (stale as ByteArrayPayload).data)
            cached.delete()
            assertTrue(load() is TrueFlagPayload)
        }
    }
}
