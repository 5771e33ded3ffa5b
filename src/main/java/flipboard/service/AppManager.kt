/*
 * Kept as one shared instance; resetState deletes the "watched" folder in the app's files
 * directory with all it holds, and refreshState hands off to FlipboardManager.
 */
package flipboard.service

import java.io.File

/** The app's state from the server: [resetState] forgets the downloaded files, [refreshState] fetches them again. */
class AppManager {
    fun resetState() {
        File(FlipboardManager.instance.appContext.filesDir, "watched").deleteRecursively()
    }

    fun refreshState() = FlipboardManager.instance.refreshWatchedFiles()

    companion object {
        @JvmStatic
        val instance = AppManager()
    }
}
