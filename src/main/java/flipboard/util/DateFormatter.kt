package flipboard.util

import android.content.Context
import android.text.format.DateUtils

/** Dates and times as the app shows them. */
object DateFormatter {
    /** The date and time of [timeMillis]. */
    @JvmStatic
    fun format(context: Context, timeMillis: Long): CharSequence =
        DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

    /** How long ago [timeMillis] was ("5 min. ago"), abbreviated when [short]. */
    fun formatTimestamp(context: Context, timeMillis: Long, short: Boolean): CharSequence =
        DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, if (short) DateUtils.FORMAT_ABBREV_RELATIVE else 0)
}
