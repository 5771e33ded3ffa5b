/*
 * Supplies the large face-pile spacing in pixels as a function, reading the dimension resource
 * again on every call.
 */
package flipboard.gui.comments

import flipboard.app.R

internal class FacePileSpacingLarge(private val facePileView: OverlappingFacePileView) : () -> Int {
    val spacing: Int
        get() = facePileView.resources.getDimensionPixelSize(R.dimen.face_pile_spacing_large)

    override fun invoke(): Int = spacing
}
