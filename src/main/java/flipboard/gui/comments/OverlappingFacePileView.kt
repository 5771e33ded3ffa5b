package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A row of avatars that overlap. */
class OverlappingFacePileView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
