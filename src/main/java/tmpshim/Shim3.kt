package flipboard.gui
import android.content.Context
import flipboard.service.Section
class FollowButton(context: Context) : androidx.appcompat.widget.AppCompatTextView(context) {
    fun setInverted(b: Boolean) {}
    fun setSection(s: Section) {}
    fun setFeedId(s: String?) {}
    fun setFrom(s: String) {}
}
