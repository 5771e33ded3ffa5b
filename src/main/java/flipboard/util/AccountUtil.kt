package flipboard.util

import androidx.annotation.DrawableRes
import flipboard.app.R
import flipboard.model.ConfigService

/** Helpers around the reader: tracing, and the icons of the social actions on a service. */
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
}
