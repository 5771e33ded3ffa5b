/*
 * Colours drawables in three ways. tint sets a tint on the given drawable itself. The colour
 * filters paint a drawable in one colour. backgrounds.create layers a touch ripple over a
 * drawable.
 */
package flipboard.toolbox

import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import androidx.annotation.ColorInt

/** Tints and wraps drawables. */
object DrawableUtil {
    fun tint(drawable: Drawable, @ColorInt color: Int) = drawable.setTint(color)

    fun createColorFilter(@ColorInt color: Int): ColorFilter = ColorFilterUtil.createColorFilter(color)

    object backgrounds {
        /** The drawable with a touch ripple of [color] over it. */
        fun create(drawable: Drawable, @ColorInt color: Int): Drawable = RippleDrawable(ColorStateList.valueOf(color), drawable, null)
    }
}

/** Colour filters that paint a drawable in one colour. */
object ColorFilterUtil {
    @JvmStatic
    fun createColorFilter(@ColorInt color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
