package flipboard.util

import android.content.Context
import android.text.format.DateUtils

/** Dates and times as the app shows them. */
object DateFormatter {
    /** The date and time of [timeMillis]. */
    @JvmStatic
    fun format(context: Context, timeMillis: Long): CharSequence =
        DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

    /** "5 minutes ago", or "5 min. ago" when [abbreviated]. */
    fun formatRelativeDate(context: Context, timeMillis: Long, abbreviated: Boolean): CharSequence =
        DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
            if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0)

    /** [seconds] as m:ss, or h:mm:ss from an hour up. */
    fun formatDuration(seconds: Long): CharSequence = DateUtils.formatElapsedTime(seconds)
}
