package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun FeedItem.allowedToSaveImage(): Boolean {
    val image = availableImage
    // Both the item and its image must allow saving. With no image, saving is refused.
    val canSaveImage = canSaveImage && image?.canSaveImage == true
    // With no source URL, saving is refused whatever the flags say.
    val sourceUrl = sourceURL ?: return false
    val host = sourceUrl.toHttpUrlOrNull()
            ?.host
            ?.lowercase()
            ?.removePrefix("www.")
    if (host != null) {
        ConfigLoader.loadConfig().run {
            if (photoSaveDomainBlacklist.any { host == it.replace("""www.""".toRegex(), "") }) return false
        }
    }

    return canSaveImage
}
