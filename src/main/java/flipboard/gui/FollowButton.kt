package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import flipboard.app.R
import flipboard.service.EventBus
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdatedEvent

/** Follows or unfollows its section; the user's event stream tells of the change. */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private var section: Section? = null
    private var from = ""

    init {
        setOnClickListener { toggle() }
    }

    fun setSection(section: Section) {
        this.section = section
        update()
    }

    /** Light text, for dark backgrounds. */
    fun setInverted(inverted: Boolean) = setTextColor(if (inverted) Color.WHITE else Color.BLACK)

    fun setFrom(navFrom: String) {
        from = navFrom
    }

    private fun isFollowing() = section?.let { s -> FlipboardManager.instance.user.sections.any { it.isSameSection(s) } } == true

    private fun toggle() {
        val section = section ?: return
        val user = FlipboardManager.instance.user
        if (isFollowing()) user.sections.removeAll { it.isSameSection(section) } else user.addSection(section)
        update()
        EventBus(user).post(SectionUpdatedEvent(user, section))
    }

    private fun update() = setText(if (isFollowing()) R.string.following_button else R.string.follow_button)
}
