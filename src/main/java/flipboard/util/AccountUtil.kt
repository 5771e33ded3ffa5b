package flipboard.util

import flipboard.service.FlipboardManager

/** Helpers for the user's data on the device. */
object AccountUtil {
    /** Empties the app's content cache, internal and external. */
    fun clearCache() = FlipboardManager.instance.appContext.run {
        listOfNotNull(cacheDir, externalCacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }
}
