/*
 * forcedTemplate lives in the companion, so one choice applies to every instance of this screen,
 * and getForcedTemplate lets Java read it as a static.
 */
package flipboard.gui.section

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity

/** The screen of a section opened from a link; its layout template can be forced, until the app restarts, for debugging. */
class FeedSectionLinkActivity : FlipboardActivity() {
    enum class Template { LIST, GRID, CAROUSEL, MAGAZINE }

    companion object {
        private var forcedTemplate: Template? = null

        @JvmStatic
        fun getForcedTemplate(): Template? = forcedTemplate

        /** A list of the templates headed by "not forced"; the choice is kept and its label given to [onSelected]. */
        fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
            // Index 0 is the extra "not forced" entry, so the list index is ordinal + 1: GRID
            // (ordinal 1) sits at 2, and no forced template checks 0.
            val items = arrayOf("(Not forced)", *Template.values().map { it.name }.toTypedArray())
            MaterialAlertDialogBuilder(context)
                .setTitle("Force section template")
                .setSingleChoiceItems(items, (forcedTemplate?.ordinal ?: -1) + 1) { dialog, which ->
                    forcedTemplate = Template.values().getOrNull(which - 1)
                    // forcedTemplate is already set here; which 0 gives getOrNull(-1), which is
                    // null.
                    dialog.dismiss()
                    onSelected(items[which])
                }
                .show()
        }
    }
}
