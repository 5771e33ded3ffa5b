/*
 * Measures and lays out a cover tile: a width-by-width top area holding a logo row, a
 * right-aligned square and a right-aligned two-thirds rectangle, with a header, subheader and
 * continue button below it. onMeasure shrinks the header and subheader text step by step until
 * they fit above the button in the space under that square. If they still do not fit, it switches
 * to a compact layout that hides the decorative blocks, restores the starting text sizes and uses
 * a separate text color. The compactLayout flag set while measuring decides which blocks onLayout
 * places, so onLayout relies on onMeasure having run first.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import common.util.getColorFromAttr

class CoverTileLayout(context: Context) : BaseItemView(context) {
    private val backgroundView: View by bindView(R.id.cover_tile_background)
    private val secondRowSquareView: View by bindView(R.id.cover_tile_second_row_square)
    private val thirdRowRectangleView: View by bindView(R.id.cover_tile_third_row_rectangle)
    private val bottomAreaView: View by bindView(R.id.cover_tile_bottom_area)
    private val logoView: ImageView by bindView(R.id.cover_tile_logo)
    val headerView: TextView by bindView(R.id.cover_tile_header)
    val subheaderView: TextView by bindView(R.id.cover_tile_subheader)
    val continueButton: IconButton by bindView(R.id.cover_tile_continue_button)
    private val textColorForSmallDevices: Int by bindColor(R.color.cover_tile_small_device_text)
    /**
     * Theme text color used in the full layout; textColorForSmallDevices is used in the compact
     * one.
     */
    private val defaultTextColor: Int = getColorFromAttr(getContext(), R.attr.textColorDefault)
    /**
     * Written by onMeasure and read by onLayout.
     */
    private var compactLayout: Boolean = false

    init {
        // Inflates the cover_tile layout into this view; the bound child views above are found in
        // it.
        LayoutInflater.from(getContext()).inflate(R.layout.cover_tile, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // For a 300 by 500 spec: squareSize is 100, the rectangle is 200 by 100 and
        // bottomAreaHeight is 200. If the height is less than the width, bottomAreaHeight goes
        // negative and the tile always ends up compact.
        val squareSize = widthSize / 3
        val rectangleHeight = squareSize
        val rectangleWidth = squareSize * 2
        val bottomAreaHeight = heightSize - widthSize

        // Measure the button, header, and subheader
        measureChildView(continueButton, widthMeasureSpec, heightMeasureSpec)
        // header and subheader have adaptable text sizes, so we iterate on
        // their text sizes, promoting compact layout if they don't fit the view
        var labelsHeight: Int

        // At most eight tries, from 46/18 dip down to 32/11 dip. The sizes are decremented after
        // each measure, so the views keep the last sizes applied, not the current values of these
        // variables.
        var headerSize = 46f
        var subHeaderSize = 18f
        var currentScale = 8
        val footerHeight = BaseItemView.heightOf(continueButton)
        // Space the labels may use: with a bottomAreaHeight of 200 and a 50-pixel button, the
        // labels must total at most 150.
        val compactLayoutTreshold = bottomAreaHeight - footerHeight
        do {
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerSize)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subHeaderSize)
            measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerSize -= 2
            subHeaderSize -= 1
            currentScale--
            labelsHeight =
                BaseItemView.heightOf(headerView) + BaseItemView.heightOf(subheaderView)
        } while (currentScale > 0 && labelsHeight > compactLayoutTreshold)
        // Compact layout if the tile is too small
        compactLayout = bottomAreaHeight < labelsHeight + footerHeight

        // Lay out the secondRowSquareView
        if (compactLayout) {
            secondRowSquareView.visibility = View.GONE
            thirdRowRectangleView.visibility = View.GONE
            bottomAreaView.visibility = View.GONE
            // Compact mode drops the shrunk sizes, goes back to the starting 46/18 dip and
            // measures again so that onLayout sees those heights.
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46f)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(textColorForSmallDevices)
            subheaderView.setTextColor(textColorForSmallDevices)
        } else {
            secondRowSquareView.visibility = VISIBLE
            secondRowSquareView.layoutParams.width = squareSize
            secondRowSquareView.layoutParams.height = squareSize
            measureChildView(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)

            // Lay out the thirdRowRectangleView
            thirdRowRectangleView.visibility = VISIBLE
            thirdRowRectangleView.layoutParams.width = rectangleWidth
            thirdRowRectangleView.layoutParams.height = rectangleHeight
            measureChildView(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)

            // Lay out the bottomAreaView
            bottomAreaView.visibility = VISIBLE
            bottomAreaView.layoutParams.width = widthSize
            bottomAreaView.layoutParams.height = bottomAreaHeight
            measureChildView(bottomAreaView, widthMeasureSpec, heightMeasureSpec)

            // set layout variations
            headerView.setTextColor(defaultTextColor)
            subheaderView.setTextColor(defaultTextColor)
        }
        // Lay out the backgroundView
        backgroundView.layoutParams.width = widthSize
        // The background covers the top width-by-width square, or the whole tile in compact mode.
        backgroundView.layoutParams.height = if (compactLayout) heightSize else widthSize
        measureChildView(backgroundView, widthMeasureSpec, heightMeasureSpec)

        // The logo is held to exactly a third of a square's height, so in the 300-wide example it
        // is 33 pixels tall.
        logoView.measure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(squareSize / 3, MeasureSpec.EXACTLY)
        )

        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        // Despite the name, this is the right edge of the content in local coordinates, so width -
        // left is the content width.
        val width = r - l - paddingRight
        val top = paddingTop

        // Matches onMeasure's width / 3 when there is no horizontal padding.
        val squareSize = (width - left) / 3

        BaseItemView.let {
            var currentTop = top
            // Lay out the backgroundView
            it.place(backgroundView, currentTop, left, width, Gravity.CENTER_HORIZONTAL)
            // Centers the logo vertically in the first square row: a 100-pixel square and a
            // 33-pixel logo give an offset of 33.
            val logoTop = (squareSize - it.heightOf(logoView)) / 2
            it.place(logoView, currentTop + logoTop, left, width, Gravity.CENTER_HORIZONTAL)

            // Skips the logo row; in compact mode the text area starts right here.
            currentTop += squareSize
            // Lay out the secondRowSquareView
            if (!compactLayout) {
                // Each place result advances currentTop, stacking the square and then the
                // rectangle under the logo row. The bottom area is placed without advancing, so
                // the text area starts at its top.
                currentTop += it.place(secondRowSquareView, currentTop, left, width, Gravity.RIGHT)

                // Lay out the thirdRowRectangleView
                currentTop += it.place(thirdRowRectangleView, currentTop, left, width, Gravity.RIGHT)

                // Lay out the bottomAreaView
                it.place(bottomAreaView, currentTop, left, width, Gravity.CENTER_HORIZONTAL)
            }

            //center the header and subheader
            val textTop = currentTop
            // Bottom edge of the content in local coordinates; the button is placed up from it.
            val height = b - t - paddingBottom
            val buttonHeight = it.placeFromBottom(continueButton, height, left, width, Gravity.CENTER_HORIZONTAL)
            // The labels are centered in the gap between textTop and the button, with
            // placeFromBottom's result taken as the button's share: a 150-pixel gap and labels
            // totalling 100 give an offset of 25.
            val textSpace = height - textTop - buttonHeight
            val textOffset =
                (textSpace - (it.heightOf(headerView) + it.heightOf(subheaderView))) / 2
            currentTop += textOffset

            // Lay out the headerView
            currentTop += it.place(headerView, currentTop, left, width, Gravity.CENTER_HORIZONTAL)
            it.place(subheaderView, currentTop, left, width, Gravity.CENTER_HORIZONTAL)
        }
    }
}
