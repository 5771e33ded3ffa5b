package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Follows or unfollows a section for the user; shows "Follow" or "Following". */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private var section: Section? = null
    private var from: String? = null

    init {
        setOnClickListener {
            val section = section ?: return@setOnClickListener
            val sections = FlipboardManager.instance.user.sections
            if (sections.any { it.isSameSection(section) }) sections.removeAll { it.isSameSection(section) } else FlipboardManager.instance.user.addSection(section)
            update()
        }
    }

    fun setFrom(from: String) {
        this.from = from
    }

    fun setSection(section: Section) {
        this.section = section
        update()
    }

    private fun update() {
        text = if (FlipboardManager.instance.user.sections.any { it.isSameSection(section!!) }) "Following" else "Follow"
    }
}
