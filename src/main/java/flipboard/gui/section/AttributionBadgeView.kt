/*
 * Shows one of four platform drawables as a badge; each Attribution constant carries its icon
 * resource.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The small badge on an avatar that tells what the person did with the item. */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    enum class Attribution(val icon: Int) {
        COMMENT(android.R.drawable.sym_action_chat),
        ADD(android.R.drawable.ic_input_add),
        LIKE(android.R.drawable.btn_star_big_on),
        TWEET(android.R.drawable.ic_menu_share),
    }

    /**
     * setImageResource replaces the previous image, so a recycled badge can simply be rebound.
     */
    fun setAttribution(attribution: Attribution) = setImageResource(attribution.icon)
}
