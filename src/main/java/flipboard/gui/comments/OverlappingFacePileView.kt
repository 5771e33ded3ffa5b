/*
 * Rebuilds every avatar view each time a list is set. Set the size first, because it is read as
 * each view is added. At size 90, every avatar after the first gets a start margin of -30.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import flipboard.gui.FLMediaView
import flipboard.gui.section.AuthorAvatars

/** Avatars in a row, each overlapping the one before by a third. */
class OverlappingFacePileView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    class Face(val name: String, val imageUrl: String?)

    /**
     * Stays 0 until it is set, which gives zero-sized avatars.
     */
    private var avatarSize = 0

    fun setAvatarSize(size: Int) {
        avatarSize = size
    }

    fun setFacePileList(faces: List<Face>) {
        removeAllViews()
        faces.forEachIndexed { i, face ->
            val view = FLMediaView(context).apply { contentDescription = face.name }
            addView(view, LayoutParams(avatarSize, avatarSize).apply { if (i > 0) marginStart = -avatarSize / 3 })
            AuthorAvatars.loadAvatar(context, face.name, face.imageUrl, view, avatarSize, 0)
        }
    }
}
