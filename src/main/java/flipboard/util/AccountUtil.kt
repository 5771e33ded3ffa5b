package flipboard.util

import android.text.TextUtils
import android.view.View
import java.util.Locale

/** Helpers around the reader: tracing and the text direction of a language. */
object AccountUtil {
    private val log = Logger.getOrCreate("trace")

    fun trace(event: String) = log.debug("%s", event)

    /** [View.LAYOUT_DIRECTION_RTL] for right-to-left languages, else LTR; null means the device's language. */
    fun getLayoutDirection(language: String?): Int =
        TextUtils.getLayoutDirectionFromLocale(language?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault())
}
