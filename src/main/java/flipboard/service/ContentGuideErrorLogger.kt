/*
 * Logs content guide parse errors at debug level through StaticFileCache's logger, and only while
 * that logger is enabled. The tag is the shared Logger tag, with the logger's name added unless it
 * is the main logger.
 */
package flipboard.service

import android.util.Log
import flipboard.util.Logger
import io.reactivex.rxjava3.functions.Consumer

object ContentGuideErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        with(StaticFileCache.log) {
            if (isEnabled()) {
                val tag: String = if (this === Logger.main) Logger.tag else Logger.tag + ": " + name
                e?.run {
                    Log.d(tag, """[${ContentGuideSource.CONTENT_GUIDE.filename}] Error parsing file""", this)
                } ?: Log.d(tag, """[${ContentGuideSource.CONTENT_GUIDE.filename}] Error parsing file""")
            }
        }
    }
}
