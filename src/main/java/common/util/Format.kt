/*
 * Text helpers for formatting, hashing, trimming, HTML and theme colours. Format.format makes one
 * regex pass over the pattern and counts the specs that consume an argument, so it knows each
 * spec's argument index. It turns %-E and %-e into %s. In a copy of the argument array, their
 * Throwable becomes its stack trace or its toString, and then String.format runs.
 */
package common.util

import android.content.Context
import android.text.Html
import android.util.Log
import androidx.annotation.AttrRes
import flipboard.toolbox.getThemeColor
import java.security.MessageDigest

/** String.format that also takes `%-E` (a Throwable's stack trace) and `%-e` (the Throwable itself). */
object Format {
    /**
     * '-' is in the flag set, which is how %-E and %-e match as one spec.
     */
    private val spec = Regex("%[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]")

    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        // A message without arguments is written as it is: its '%' are no conversions.
        if (args.isEmpty()) return format
        var n = 0
        val values = arrayOf(*args)
        val plain = spec.replace(format) {
            when (it.value) {
                "%%", "%n" -> it.value
                "%-E", "%-e" -> {
                    val t = values.getOrNull(n)
                    // e.g. format("failed: %-e", IOException("x")) formats "failed: %s" with
                    // "java.io.IOException: x"; a non-Throwable argument stays as it is and prints
                    // through %s.
                    if (t is Throwable) values[n] = if (it.value == "%-E") Log.getStackTraceString(t) else t.toString()
                    n++
                    "%s"
                }
                else -> it.value.also { n++ }
            }
        }
        return String.format(plain, *values)
    }
}

/** Hashes. */
object JavaUtil {
    /** The SHA-1 of the string's UTF-8 bytes, as lower-case hex. */
    fun SHA1str(s: String): String = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** The trimmed value, or null when it is null or blank. */
fun normalizeValue(value: String?): String? = value?.trim()?.ifEmpty { null }

/** The text with HTML entities and tags resolved. */
fun String.toDisplayText(): String = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()

fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int = context.getThemeColor(attr)
