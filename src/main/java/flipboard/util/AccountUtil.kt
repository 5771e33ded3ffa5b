package flipboard.util

import androidx.annotation.DrawableRes
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.service.FlipboardManager

/** Helpers for the user's data on the device: tracing, the cache, and the icons of the social actions on a service. */
object AccountUtil {
    private val log = Logger.getOrCreate("trace")

    @JvmStatic
    fun trace(event: String) = log.debug("%s", event)

    @DrawableRes
    fun getShareIcon(service: ConfigService) = R.drawable.ic_share

    @DrawableRes
    fun getReplyIcon(service: ConfigService) = R.drawable.ic_reply

    @DrawableRes
    fun getLikeIconRes(service: ConfigService, liked: Boolean) = if (liked) R.drawable.ic_liked else R.drawable.ic_like

    /** Empties the app's content cache, internal and external. */
    fun clearCache() = FlipboardManager.instance.appContext.run {
        listOfNotNull(cacheDir, externalCacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }
}
