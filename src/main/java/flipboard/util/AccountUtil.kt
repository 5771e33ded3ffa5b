package flipboard.util

import android.text.TextUtils
import android.view.View
import flipboard.service.FlipboardManager
import java.util.Locale

/** Helpers around the user and their data on the device: tracing, the text direction of a language, the cache. */
object AccountUtil {
    private val log = Logger.getOrCreate("trace")

    fun trace(event: String) = log.debug("%s", event)

    /** [View.LAYOUT_DIRECTION_RTL] for right-to-left languages, else LTR; null means the device's language. */
    fun getLayoutDirection(language: String?): Int =
        TextUtils.getLayoutDirectionFromLocale(language?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault())

    /** Empties the app's content cache, internal and external. */
    fun clearCache() = FlipboardManager.instance.appContext.run {
        listOfNotNull(cacheDir, externalCacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }
}
