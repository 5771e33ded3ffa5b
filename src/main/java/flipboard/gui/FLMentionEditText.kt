/*
 * mentionTerm reads the "@term" being typed, and addMention swaps it for the chosen name while
 * recording the user id.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** Text input that turns a typed "@term" into a mention of a user, and keeps the mentioned user ids. */
class FLMentionEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    val mentionedUserIds = mutableListOf<String>()

    /** The "@term" that ends at the cursor, or null. */
    val mentionTerm: String?
        get() = text?.substring(0, selectionStart.coerceAtLeast(0))?.let { Regex("@\\w*$").find(it)?.value }

    /** Replaces the "@term" at the cursor (or appends) with "@name ". */
    fun addMention(userId: String?, displayName: String?) {
        // Ids are appended on every mention, so a user mentioned twice appears twice.
        userId?.let { mentionedUserIds += it }
        val before = text.toString().substring(0, selectionStart.coerceAtLeast(0)).removeSuffix(mentionTerm ?: "")
        setText("$before@$displayName ${text.toString().substring(selectionStart.coerceAtLeast(0))}")
        // Example: "hi @jo" with the cursor at its end and name "Joan" becomes "hi @Joan ", and
        // the cursor goes to 3 + 4 + 2 = 9, just after the space.
        setSelection(before.length + (displayName?.length ?: 0) + 2)
    }

    /** Clears the text and its mentions. */
    fun clearMentions() {
        mentionedUserIds.clear()
        setText("")
    }
}
