/*
 * Image view whose clear sets a null drawable, leaving it empty until an image is loaded into it.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** Image view that loaded images go into. */
class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    fun clear() = setImageDrawable(null)
}
