package flipboard.util

import android.app.Activity
import android.view.View

/** The activity that hosts this view. */
val View.activity: Activity get() = ActivityUtil.getActivity(this)
