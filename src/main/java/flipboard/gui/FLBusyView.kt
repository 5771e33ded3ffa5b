package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** Spinning progress indicator. */
class FLBusyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)
