/*
 * Keeps a local copy of one static server file per source, using the bundled asset as a last
 * resort. Each load() first rebuilds the cache file name from filename, language, edition and
 * client version. It then downloads the file when the network is up and the copy is missing or
 * stale, and otherwise emits the local bytes. Shared preferences hold the ETag, Last-Modified and
 * cache key for each filename, and they are rewritten only after a 200 response is saved. Any
 * fetch error falls back to the cached or bundled copy.
 */
package flipboard.service

import androidx.core.content.edit
import common.util.JavaUtil
import flipboard.toolbox.applySchedulers
import flipboard.app.LocaleUtils
import flipboard.service.SettingsPreferences.settingsPrefs
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import okhttp3.ResponseBody
import okio.sink
import retrofit2.Response
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import kotlin.math.max

class StaticFileCache(private val staticFileInfo: ContentGuideSource) {
    /**
     * Preference keys are built from the filename only, so every language or edition of one file
     * shares a single ETag/Last-Modified slot.
     */
    private val etagPrefKey: String = "ETag-" + staticFileInfo.filename
    private val lastModifiedPrefKey: String = "LastModified-" + staticFileInfo.filename
    private val cacheKeyPrefKey: String = "CacheKey-" + staticFileInfo.filename
    /**
     * Both lateinit fields are assigned by setupCacheFile, which init runs before any other member
     * can use them.
     */
    private lateinit var cacheKey: String
    private lateinit var cacheFile: File

    companion object CacheRegistry {
        val log = Logger.getOrCreate("static", false)

        private val instances: MutableMap<ContentGuideSource, StaticFileCache> = mutableMapOf()

        /**
         * Returns one shared instance per source, so the same cache file and preference keys are
         * never managed by two objects.
         */
        fun getOrCreate(staticFileInfo: ContentGuideSource): StaticFileCache {
            return instances.getOrPut(staticFileInfo) {
                StaticFileCache(staticFileInfo)
            }
        }
    }

    init {
        setupCacheFile()
    }

    /**
     * Validators are sent only while the cache file exists, so a deleted file forces a full 200
     * download instead of a 304 with nothing behind it.
     */
    private fun fetchFromNetwork(): Observable<BooleanFlagBase> {
        val etag = settingsPrefs.getString(etagPrefKey, null)?.takeIf { cacheFile.exists() }
        val lastModified = settingsPrefs.getString(lastModifiedPrefKey, null)?.takeIf { cacheFile.exists() }
        return FlipboardManager.instance.flapClient.api.downloadStaticFile(staticFileInfo.filename, etag, lastModified, getLanguage(), getEdition(), staticFileInfo.extraParams).applySchedulers().map(object : Function<Response<ResponseBody>, BooleanFlagBase> {
            override fun apply(response: Response<ResponseBody>): BooleanFlagBase {
                val headers = response.headers()
                // A response missing both expected server headers is thrown out, and onErrorReturn
                // then serves the local copy.
                if (!headers.names().contains("X-Flipboard-Server") && !headers.names().contains("x-amz-meta-flipboard")) {
                    throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                }
                return when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            // Writing to a sibling temp file and renaming it keeps a half-written
                            // download from replacing the old cache file.
                            val tempFile = File("$cacheFile.temp")
                            tempFile.sink().use { sink -> response.body()?.use { it.source().readAll(sink) } }
                            if (cacheFile.exists()) {
                                cacheFile.delete()
                            }
                            if (!tempFile.renameTo(cacheFile)) {
                                throw IOException("Couldn't rename $tempFile to $cacheFile")
                            }
                            // Runs only after the new file is in place, so the trim acts on a
                            // cache that already holds the fresh copy.
                            FlipboardManager.instance.trimCache()

                            settingsPrefs.edit {
                                val etagHeader = headers["Etag"]
                                if (etagHeader != null) {
                                    putString(etagPrefKey, etagHeader)
                                } else {
                                    remove(etagPrefKey)
                                }

                                val lastModifiedHeader = headers["Last-Modified"]
                                if (lastModifiedHeader != null) {
                                    putString(lastModifiedPrefKey, lastModifiedHeader)
                                } else {
                                    remove(lastModifiedPrefKey)
                                }

                                // Storing the key tells the next setupCacheFile which file to
                                // delete if the language, edition or version changes.
                                putString(cacheKeyPrefKey, cacheKey)
                            }

                            log.debug("[${staticFileInfo.filename}] File fetched")
                            DefaultBytePayload(loadFile())
                        }

                        HttpURLConnection.HTTP_NOT_MODIFIED -> {
                            log.debug("[${staticFileInfo.filename}] File fetched, but not modified")
                            // Touching the modification time restarts the expiry window, so the
                            // next load reads from cache instead of asking the server again.
                            cacheFile.setLastModified(System.currentTimeMillis())
                            FlaggedBytePayload(loadFile(), false)
                        }

                        // This status is handled apart from other errors so that the server's
                        // reason header, if it is not blank, becomes the error message.
                        418 -> {
                            throw IOException(headers["X-Flipboard-Reason"]?.takeIf { it.isNotBlank() } ?: "Service down for maintenance")
                        }

                        else -> {
                            throw IOException("Unexpected HTTP response")
                        }
                    }
            }
        }).onErrorReturn(object : Function<Throwable, BooleanFlagBase> {
            // Turns every failure into a fallback value rather than an error. TrueFlagPayload is
            // used only when neither a cached nor a bundled copy exists.
            override fun apply(e: Throwable): BooleanFlagBase = if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
                log.debug("[${staticFileInfo.filename}] Failed to fetch file, using ${if (cacheFile.exists()) "old cached" else "bundled"} copy: %-E", e)
                FlaggedBytePayload(loadFile(), true)
            } else {
                log.debug("[${staticFileInfo.filename}] Failed to fetch file, with no other copies available :(: %-E", e)
                TrueFlagPayload()
            }
        })
    }

    /**
     * The content guide follows its manager's language and locale, and other sources follow the
     * device defaults. Both feed the cache key.
     */
    private fun getLanguage(): String = if (staticFileInfo == ContentGuideSource.CONTENT_GUIDE) ContentGuideManager.contentGuideLanguage else Locale.getDefault().language

    private fun getEdition(): String = if (staticFileInfo == ContentGuideSource.CONTENT_GUIDE) ContentGuideManager.contentGuideLocale else LocaleUtils.defaultLocale()

    private fun isCacheExpired(): Boolean {
        // The config value is in seconds. For example, 600 gives a 600000 ms threshold, and a
        // value of 0 or less gives 3600000 ms.
        val refetchThreshold = if (ConfigLoader.loadConfig().getRefetchSectionsAndConfigJSONBackgroundDuration() > 0) ConfigLoader.loadConfig().getRefetchSectionsAndConfigJSONBackgroundDuration() * 1000L else 3600000L
        // On a metered network the threshold is raised to at least 86400000 ms. For example,
        // max(600000, 86400000) = 86400000, which means fewer refetches.
        return System.currentTimeMillis() - cacheFile.lastModified() >= if (FlipboardManager.instance.networkManager.isMetered()) max(refetchThreshold, 86400000L) else refetchThreshold
    }

    /**
     * The cache file takes precedence over the bundled asset. Null is returned when neither exists
     * or when reading fails.
     */
    private fun loadFile(): ByteArray? {
        try {
            return when {
                cacheFile.exists() -> cacheFile.inputStream()
                staticFileInfo.bundledAssetPath != null -> FlipboardManager.instance.assets.open(staticFileInfo.bundledAssetPath)
                else -> return null
            }.use { inputStream ->
                ByteArray(inputStream.available()).also { DataInputStream(inputStream).readFully(it) }
            }
        } catch (e: IOException) {
            log.debug("[${staticFileInfo.filename}] Failed to load ${if (cacheFile.exists()) "cached" else "bundled"} file: %-E", e)
            return null
        }
    }

    private fun setupCacheFile() {
        log.debug("[${staticFileInfo.filename}] setting up cache file for lang=${getLanguage()}, locale=${getEdition()}, version=${FlipboardManager.instance.flapClient.version}")
        // The cache key changes with the language, locale and client version
        cacheKey = JavaUtil.SHA1str("${staticFileInfo.filename}-${getLanguage()}-${getEdition()}-${FlipboardManager.instance.flapClient.version}")
        cacheFile = File(FlipboardManager.instance.cacheDir, cacheKey)
        // Only a key stored earlier is compared. On the first run nothing is stored, so nothing is
        // removed.
        settingsPrefs.getString(cacheKeyPrefKey, null)?.also { previousCacheKey ->
            if (previousCacheKey != cacheKey) {
                log.debug("[${staticFileInfo.filename}] Old cache file found, deleting...")
                settingsPrefs.edit {
                    remove(etagPrefKey)
                    remove(lastModifiedPrefKey)
                    remove(cacheKeyPrefKey)
                }
                // The old file is deleted together with its validators, so a conditional request
                // can never be answered with 304 for a file that is gone.
                File(FlipboardManager.instance.cacheDir, previousCacheKey).delete()
            }
        }
    }

    fun load(): Observable<out BooleanFlagBase> {
        // Recomputed on every call because the language, edition or client version may have
        // changed since the last load.
        setupCacheFile()
        return when {
            FlipboardManager.instance.networkManager.isConnected() -> {
                // The network is used only if it is connected and the copy is missing or expired.
                // A fresh copy skips the request entirely.
                if (!cacheFile.exists() || isCacheExpired()) {
                    fetchFromNetwork()
                } else {
                    loadFromCacheOrBundledAsset()
                }
            }
            else -> loadFromCacheOrBundledAsset()
        }
    }

    /**
     * Used offline and whenever the copy is still fresh. It emits synchronously, without the
     * schedulers that fetchFromNetwork applies.
     */
    private fun loadFromCacheOrBundledAsset(): Observable<out BooleanFlagBase> = if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
        log.debug("[${staticFileInfo.filename}] Using ${if (cacheFile.exists()) "cached" else "bundled"} copy " +
                "(network available = ${FlipboardManager.instance.networkManager.isConnected()}, cache file exists = ${cacheFile.exists()}, " +
                "cache file expired = ${isCacheExpired()}, bundled file exists = ${staticFileInfo.bundledAssetPath != null})")
        Observable.just(FlaggedBytePayload(loadFile(), true))
    } else {
        log.debug("[${staticFileInfo.filename}] No network and no copies available :(")
        // Same empty result as the network fallback when no bytes exist anywhere.
        Observable.just(TrueFlagPayload())
    }
}
