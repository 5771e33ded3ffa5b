package flipboard.util

import android.app.ActivityManager
import flipboard.service.FlipboardManager

/** The app's image loading. */
object ImageLoader {
    /** Animated GIFs take much memory, so they stay still on low-memory devices. */
    fun canAnimateGifs() = !FlipboardManager.instance.appContext.getSystemService(ActivityManager::class.java).isLowRamDevice
}
