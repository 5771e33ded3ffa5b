/*
 * A button view that inflates an icon, a text label and a loading group, reads its look from XML
 * attributes when constructed, and measures and lays out the children itself. The constructor
 * inflates the layout, tints the loading indicator, then applies the attributes; that last step
 * sets the icon, text and sizes, then builds the background. Callers pass an unwrapped drawable
 * and a tint, which are kept in fields. Each change goes through updateBackground, which pairs the
 * drawable with backgroundColor before passing it to the platform. showLoading and showContent
 * switch states by visibility and clickability, and onMeasure sizes the view from whichever state
 * is visible.
 */
package flipboard.gui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.DrawableUtil
import flipboard.toolbox.getColorCompat
import core.util.visible
import flipboard.service.FlipboardManager
import kotlin.math.max

class IconButton(context: Context, attrs: AttributeSet) : BaseItemView(context, attrs) {

    private val iconImageView: ImageView by bind(R.id.icon_button_icon)
    private val textView: TextView by bind(R.id.icon_button_text)
    private val loadingViewGroup: View by bind(R.id.icon_button_loading)
    private val loadingIndicatorView: ProgressBar by bind(R.id.icon_button_loading_indicator)
    private val loadingTextView: TextView by bind(R.id.icon_button_loading_text)

    /**
     * Zero means no tint: updateBackground skips tinting while this stays 0.
     */
    private var backgroundTintColor: Int = 0
    /**
     * Holds the drawable as callers gave it, so getBackground returns this rather than the
     * combined drawable the platform holds.
     */
    private var background: Drawable? = null
    private var backgroundColor: Int = getColorCompat(context, R.color.icon_button_background)
    /**
     * Zero means no filter: setIcon only applies a color filter when this is nonzero.
     */
    private var iconColor: Int = 0
    private var centerIconAndTextTogether = false

    init {
        // The children used below come from this layout, so it must be inflated before the
        // indicator tint and applyAttributes run.
        LayoutInflater.from(getContext()).inflate(R.layout.icon_button, this)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(getColorCompat(context, R.color.icon_button_loading_indicator), PorterDuff.Mode.SRC_IN)
        applyAttributes(attrs)
    }

    /**
     * A null drawable clears the platform background. Otherwise the drawable is tinted when a
     * nonzero tint is set, then combined with backgroundColor.
     */
    private fun updateBackground() {
        if (background == null) {
            super.setBackground(null)
            return
        }

        if (backgroundTintColor != 0) {
            DrawableUtil.tint(background!!, backgroundTintColor)
        }
        super.setBackground(DrawableUtil.backgrounds.create(background!!, backgroundColor))
    }

    override fun getBackground(): Drawable? {
        return background
    }

    override fun setBackground(background: Drawable?) {
        // Setting the same drawable again skips the rebuild.
        if (this.background != background) {
            this.background = background
            updateBackground()
        }
    }

    fun setBackgroundTintColor(backgroundTintColor: Int) {
        if (this.backgroundTintColor != backgroundTintColor) {
            this.backgroundTintColor = backgroundTintColor
            updateBackground()
        }
    }

    private fun applyAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0).apply {
            // Each lookup defaults to the field's current value, so an absent attribute keeps the
            // initial value, such as the resource color for backgroundColor.
            backgroundTintColor = getColor(R.styleable.IconButton_backgroundTintColor, backgroundTintColor)
            iconColor = getColor(R.styleable.IconButton_iconColor, iconColor)
            backgroundColor = getColor(R.styleable.IconButton_backgroundColor, backgroundColor)
            centerIconAndTextTogether = getBoolean(R.styleable.IconButton_centerIconAndText, centerIconAndTextTogether)

            if (getBoolean(R.styleable.IconButton_noOuterMargins, false)) {
                // Drop the outer margins so icon and text sit flush with the edges
                val iconParams = iconImageView.layoutParams as ViewGroup.MarginLayoutParams
                iconParams.leftMargin = 0
                iconImageView.layoutParams = iconParams
                val textParams = textView.layoutParams as ViewGroup.MarginLayoutParams
                textParams.rightMargin = 0
                textView.layoutParams = textParams
            }

            (iconImageView.layoutParams as ViewGroup.MarginLayoutParams).run {
                // Only attributes that are present override the inflated layout's margin and size;
                // otherwise the existing layout params values stay.
                rightMargin = getDimensionPixelSize(R.styleable.IconButton_iconMarginRight, rightMargin)
                width = getDimensionPixelSize(R.styleable.IconButton_iconWidth, width)
                height = getDimensionPixelSize(R.styleable.IconButton_iconHeight, height)
                iconImageView.layoutParams = this
            }

            textView.isAllCaps = getBoolean(R.styleable.IconButton_allCaps, false)

            // iconColor was read above, so the icon picks up its color filter here.
            setIcon(getDrawable(R.styleable.IconButton_icon))

            textView.text = getString(R.styleable.IconButton_text)

            if (!isInEditMode) {
                // Runs only outside the layout editor; a missing font weight falls back to
                // "normal".
                textView.typeface = FlipboardManager.instance.getTypefaceForWeight(getString(R.styleable.IconButton_fontweight) ?: "normal")
            }
            // setTextColor also recolors the loading text and indicator, replacing the indicator
            // color set in init.
            setTextColor(getColor(R.styleable.IconButton_textColor, textView.currentTextColor))

            // The size is read in pixels as a float and shared by the label and the loading text,
            // so both stay the same size.
            val textSize = getDimension(R.styleable.IconButton_textSize, textView.textSize)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

            // Match the indicator size to the text size
            loadingIndicatorView.layoutParams.width = textSize.toInt()
            loadingIndicatorView.layoutParams.height = textSize.toInt()

            // Recycled before updateBackground, which no longer needs the typed array.
            recycle()
            updateBackground()
        }
    }

    /**
     * contentRight and contentBottom are content edges in local coordinates. For
     * example, width 200 with right padding 10 gives 190.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val contentRight = r - l - paddingRight
        val paddingTop = paddingTop
        val contentBottom = b - t - paddingBottom

        if (centerIconAndTextTogether) {
            layoutMeasurer.run {
                // Centers the icon and text as one block. Example: paddingLeft 10 and contentRight
                // 190 give 180 of space; icon 24 plus text 100 is 124, so centerStart = (190 - 10
                // - 124) / 2 + 10 = 38.
                val centerStart = (contentRight - paddingLeft - (measuredWidth(iconImageView) + measuredWidth(textView))) / 2 + paddingLeft
                // The value layoutCentered returns for the icon is added to centerStart, giving
                // the text's start.
                val centerEnd = centerStart + layoutCentered(iconImageView, centerStart, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)
                layoutCentered(textView, centerEnd, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)
            }
        } else {
            layoutMeasurer.run {
                layoutCentered(iconImageView, paddingLeft, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)
                // The text gets the whole content box, overlapping the icon's area; onMeasure
                // reserves the icon width on both sides for this case.
                layoutFill(textView, paddingLeft, paddingTop, contentRight, contentBottom)
            }
        }

        // The loading group is laid out over the full content box in both modes, whether shown or
        // not.
        layoutMeasurer.layoutFill(loadingViewGroup, paddingLeft, paddingTop, contentRight, contentBottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(iconImageView, widthMeasureSpec, heightMeasureSpec)

        // Unless icon and text are centered together, the icon width is reserved on both sides so the text stays centered
        val halfTextSpace = if (centerIconAndTextTogether) layoutMeasurer.measuredWidth(iconImageView) else layoutMeasurer.measuredWidth(iconImageView) * 2
        // halfTextSpace is passed as width already used, so the text is measured within the parent
        // width less padding and that reserve; an icon 24 wide reserves 48 here.
        measureChildWithMargins(textView, widthMeasureSpec, halfTextSpace, heightMeasureSpec, 0)
        measureView(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)

        // Example when not loading and not centered together: icon 24 gives 48, plus text 100,
        // plus padding 10 on each side, is 168.
        val width = (if (loadingViewGroup.visibility == VISIBLE) layoutMeasurer.measuredWidth(loadingViewGroup)
        else halfTextSpace + layoutMeasurer.measuredWidth(textView)) + paddingLeft + paddingRight
        val height = (if (loadingViewGroup.visibility == VISIBLE) layoutMeasurer.measuredHeight(loadingViewGroup)
        else max(layoutMeasurer.measuredHeight(iconImageView), layoutMeasurer.measuredHeight(textView))) + paddingTop + paddingBottom

        // resolveSize keeps the wanted size under AT_MOST only up to the spec size, and takes the
        // spec size under EXACTLY.
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec))
    }

    /**
     * With iconColor 0 no filter is set here. A null drawable hides the icon view with GONE, so it
     * takes no space in measure.
     */
    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        if (iconColor != 0) {
            iconImageView.setColorFilter(DrawableUtil.createColorFilter(iconColor))
        }
        iconImageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setText(resId: Int) {
        textView.setText(resId)
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    /**
     * One color goes to the label, the loading text and the loading indicator.
     */
    fun setTextColor(color: Int) {
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Reverses showLoading, making the icon and text visible again and restoring clicks.
     */
    fun showContent() {
        loadingViewGroup.visibility = View.GONE
        iconImageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    /**
     * Clicks are turned off while loading. The loading group replaces the icon and text, so
     * onMeasure sizes the view from that group alone.
     */
    fun showLoading(text: CharSequence?) {
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        loadingTextView.visible(text)
    }

    fun setCenterIconAndTextTogether(centerTogether: Boolean) {
        if (centerIconAndTextTogether != centerTogether) {
            centerIconAndTextTogether = centerTogether
            // Both onMeasure and onLayout depend on this flag, so a change needs a new layout
            // pass.
            requestLayout()
        }
    }
}
