package flipboard.util

import android.content.Context
import android.text.format.DateUtils

/** Dates as the app shows them. */
object DateFormatter {
    /** "5 minutes ago", or "5 min. ago" when [abbreviated]. */
    fun formatRelativeDate(context: Context, timeMillis: Long, abbreviated: Boolean): CharSequence =
        DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
            if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0)
}
