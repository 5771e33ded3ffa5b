/*
 * format and fillTemplate both format with Locale.getDefault(), so digits and separators follow
 * the device locale. formatText parses HTML markup into styled text.
 */
package flipboard.toolbox

import android.text.Html
import java.util.Locale

/** Formats user-visible text in the default locale. */
object TextFormatter {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)

    @JvmStatic
    fun fillTemplate(template: String, vararg args: Any?): CharSequence = format(template, *args)

    @JvmStatic
    fun formatText(text: String): CharSequence = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
}
