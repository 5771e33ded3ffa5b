/*
 * Small account-level helpers: a debug trace log, mapping a language tag to a layout direction,
 * wiping the app's cache directories, and picking the drawables for the share, reply and like
 * actions.
 */
package flipboard.util

import android.text.TextUtils
import android.view.View
import androidx.annotation.DrawableRes
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.service.FlipboardManager
import java.util.Locale

/** Helpers around the user and their data on the device: tracing, the text direction of a language, the cache, the icons of the social actions on a service. */
object AccountUtil {
    /**
     * Tagged "trace", so trace output can be filtered apart from the rest of the log.
     */
    private val log = Logger.getOrCreate("trace")

    @JvmStatic
    fun trace(event: String) = log.debug("%s", event)

    /** [View.LAYOUT_DIRECTION_RTL] for right-to-left languages, else LTR; null means the device's language. */
    fun getLayoutDirection(language: String?): Int =
        TextUtils.getLayoutDirectionFromLocale(language?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault())

    /** Empties the app's content cache, internal and external. */
    fun clearCache() = FlipboardManager.instance.appContext.run {
        // Deletes what is inside each cache directory but keeps the directories themselves.
        // externalCacheDir can be null when external storage is absent, so listOfNotNull drops it.
        // listFiles() returns null for a directory it cannot read, which skips that directory.
        listOfNotNull(cacheDir, externalCacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    @DrawableRes
    fun getShareIcon(service: ConfigService) = R.drawable.ic_share

    @DrawableRes
    fun getReplyIcon(service: ConfigService) = R.drawable.ic_reply

    /**
     * The icon depends only on the liked flag: true gives ic_liked, false gives ic_like.
     */
    @DrawableRes
    fun getLikeIconRes(service: ConfigService, liked: Boolean) = if (liked) R.drawable.ic_liked else R.drawable.ic_like
}
