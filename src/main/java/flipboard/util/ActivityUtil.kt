package flipboard.util

import android.app.Activity
import android.content.ContextWrapper
import android.view.View

/** Finds the activity a view is shown in. */
object ActivityUtil {
    /** Throws when the view's context is not an activity or wraps none. */
    fun getActivity(view: View): Activity {
        var context = view.context
        while (context !is Activity) context = (context as ContextWrapper).baseContext
        return context
    }
}
