/*
 * Turns feed data into display text: it capitalizes and hashtags strings, adds typeface, scale and
 * click spans to titles and bylines, builds author bylines from string resources, shows post times
 * as relative ages or absolute dates, and pulls a host from a URL. toLinkifiedText is the shared
 * span step. getByline formats an author string and then passes it, with the item's section links,
 * through toLinkifiedText, so author links and bare web URLs in the byline become tappable.
 * Timestamps arrive in seconds and are multiplied by 1000 before any comparison with the
 * millisecond clock.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import flipboard.app.R
import common.util.Format
import common.util.toDisplayText
import flipboard.gui.section.cover.CoverAuthor
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.TimeUnit

/**
 * Splits only on single spaces, so runs of spaces yield empty words that are kept as they are; for
 * example "hello  world" becomes "Hello  World".
 */
fun CharSequence.capitalizeWords(): String {
    return split(" ").joinToString(" ") {
        it.capitalize()
    }
}

/**
 * Inserts '#' right before the first occurrence of substring; for "Top news" and "news" the result
 * is "Top #news". It returns a plain String, so any spans are dropped.
 */
fun CharSequence.hashTagSubstring(substring: String): CharSequence {
    val index = indexOf(substring)
    return StringBuilder(this).insert(index, '#').toString()
}

/**
 * Builds "#" followed by the receiver, where only the '#' carries the topic typeface and is drawn
 * at half size; append keeps the receiver's own spans.
 */
fun CharSequence.toFormattedTopicTitle(): CharSequence {
    val sb = SpannableStringBuilder()
    val hashtagSpan = ScaledTextSpan(0.5f)

    val topicHashSpanIndex = sb.length
    val typeface = FlipboardManager.instance.topicTypeface()
    val hashtagFontSpan = TypefaceSpan(typeface)
    // sb.append("#") runs before setSpan reads its length, so the span covers 0..1; because sb
    // starts empty, topicHashSpanIndex is always 0.
    sb.setSpan(hashtagFontSpan, topicHashSpanIndex, sb.append("#").length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.setSpan(hashtagSpan, topicHashSpanIndex, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.append(this)
    // SpannedString makes an immutable copy of the builder's text and spans.
    return SpannedString(sb)
}

/**
 * Same layout as toFormattedTopicTitle, but the '#' uses the recommended typeface at full scale
 * (factor 1f).
 */
fun CharSequence.toRecommendedItemFormattedTitle(): CharSequence {
    val sb = SpannableStringBuilder()
    val hashtagSpan = ScaledTextSpan(1f)
    val topicHashSpanIndex = sb.length
    val typeface = FlipboardManager.instance.recommendedTypeface()
    val hashtagFontSpan = TypefaceSpan(typeface)
    sb.setSpan(hashtagFontSpan, topicHashSpanIndex, sb.append("#").length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.setSpan(hashtagSpan, topicHashSpanIndex, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    sb.append(this)
    return SpannedString(sb)
}

/**
 * Marks link texts in the receiver: each chosen link gets a click span coloured linkColor when
 * onLinkClick is given, and a TypefaceSpan when typeface is given. Then every web URL found by
 * Patterns.WEB_URL gets an FLURLSpan. Unless allLinks is true, only links of type "textLink" or
 * "author" are used. A null links list skips the first pass, but URLs are still linked.
 */
fun CharSequence.toLinkifiedText(
        links: List<ValidSectionLink>?,
        linkColor: Int,
        typeface: Typeface? = null,
        allLinks : Boolean = false,
        onLinkClick : ((ValidSectionLink) -> Unit)? = null
        ): CharSequence {

    // valueOf returns the receiver itself when it already is a SpannableString, so in that case
    // the spans are added to the caller's object.
    val sb = SpannableString.valueOf(this)

    var filteredLinks = links

    if(!allLinks){
        filteredLinks = links?.filter { it.type == "textLink" || it.type == "author" }
    }

    filteredLinks?.forEach { link ->
        val startIndex: Int

        // referringText wins over title; a link with neither is skipped.
        val linkText = link.referringText?.run {
            this.toDisplayText()
        } ?: link.title?.run {
            this.toDisplayText()
        }

        if (linkText != null) {
            // Prefer the explicit location of the referring text, else search for it
            val referringTextLoc = link.referringTextLoc
            if (referringTextLoc != null && referringTextLoc.isNotEmpty()) {
                // Only the first entry of referringTextLoc is used, as the start offset; the end
                // is that start plus the display text's length.
                startIndex = referringTextLoc[0]
            } else {
                // indexOf finds only the first match, so a text that appears twice is marked once,
                // at its first place; -1 means not found and skips the link.
                startIndex = sb.indexOf(linkText)
            }
            if (startIndex > -1) {
                val endIndex = startIndex + linkText.length
                if (onLinkClick != null) {
                    val clickSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            onLinkClick(link)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            // Sets only the colour, so these links are drawn without the underline
                            // that ClickableSpan adds by default.
                            ds.color = linkColor
                        }
                    }
                    sb.setSpan(clickSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                if (typeface != null) {
                    sb.setSpan(TypefaceSpan(typeface), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

            }
        }
    }

    // Runs after the link spans are set; spans don't change characters, so URL offsets match the
    // text. A URL inside a link text gets both kinds of span.
    val matcher = Patterns.WEB_URL.matcher(sb)
    while (matcher.find()) {
        val startIndexNotLinked: Int = matcher.start()
        val endIndexNotLinked: Int = matcher.end()
        sb.setSpan(FLTextUtil.FLURLSpan(matcher.group(), linkColor), startIndexNotLinked, endIndexNotLinked, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        if (typeface != null) {
            sb.setSpan(TypefaceSpan(typeface), startIndexNotLinked, endIndexNotLinked, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    return sb
}

/**
 * Chooses the byline format by author count: none gives null, one names that author, two name
 * both, and three or more name the first and count the rest; for example four authors give the
 * first name and 3.
 */
fun List<CoverAuthor>.toByline(context: Context): CharSequence? {
    // Names are collected in list order, may be null, and are passed to Format as they are.
    val authorNames = ArrayList<String?>(size)
    forEach { authorNames += it.name }

    return when (count()) {
        0 -> null
        1 -> Format.format(context.getString(R.string.author_byline), authorNames[0])
        2 -> Format.format(context.getString(R.string.users_confirmation_alert_button_Agree), authorNames[0], authorNames[1])
        else -> {
            val others = count() - 1
            Format.format(context.getString(if (others == 1) R.string.author_byline_single_plural_format_string else R.string.author_byline_multiple_plural_format_string), authorNames[0], others)
        }
    }
}

/**
 * time is in seconds; DateUtils formats the millisecond value for the device locale, with the time
 * of day only when includeTime is true.
 */
fun formatAbsoluteDate(time: Long, context: Context, includeTime: Boolean) : CharSequence {
    return DateUtils.formatDateTime(context, time*1000L, if (includeTime) { DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME } else { DateUtils.FORMAT_SHOW_DATE })
}

/**
 * Posts up to one week old, including any future time, get a relative age, long or short per
 * shortFormat; older posts show the date without the time.
 */
fun formatTimestamp(time: Long, context: Context, shortFormat: Boolean): CharSequence {
    val diff = System.currentTimeMillis() - time * 1000
    // Future times give a negative diff and also take the relative branch.
    if (diff <= DateUtils.WEEK_IN_MILLIS) {
        return if (shortFormat) formatShortRelativeAge(time, context)
        else formatRelativeAge(time, context)
    } else {
        return formatAbsoluteDate(time, context, false)
    }
}

fun formatRelativeAge(postDateSec: Long, context: Context): CharSequence {
    val postDateMs = postDateSec * 1000
    // Future post times are clamped to zero age and so read as just now.
    val ageMs = (System.currentTimeMillis() - postDateMs).coerceAtLeast(0L)
    // Checks run from the smallest to the largest bound, so each branch covers the range from the
    // previous bound; for example 90 minutes is below two hours and reads as one hour ago, and 5
    // hours goes through age_hours with 5.
    return when {
        ageMs < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        ageMs < DateUtils.MINUTE_IN_MILLIS * 2 -> context.getString(R.string._1_minute_ago)
        ageMs < DateUtils.HOUR_IN_MILLIS -> Format.format(context.getString(R.string.age_minutes), TimeUnit.MILLISECONDS.toMinutes(ageMs))
        ageMs < DateUtils.HOUR_IN_MILLIS * 2 -> context.getString(R.string._1_hour_ago)
        ageMs < DateUtils.DAY_IN_MILLIS -> Format.format(context.getString(R.string.age_hours), TimeUnit.MILLISECONDS.toHours(ageMs))
        // Ages from 24 to 48 hours give yesterday; from 48 hours on, whole days are shown, so 60
        // hours shows 2.
        ageMs < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(R.string.yesterday)
        else -> Format.format(context.getString(R.string.age_days), TimeUnit.MILLISECONDS.toDays(ageMs))
    }
}

/**
 * Same thresholds as formatRelativeAge but without the one-minute and one-hour special cases, and
 * with the short format strings; for example 90 seconds gives short_age_minutes with 1.
 */
fun formatShortRelativeAge(postDateSec: Long, context: Context): CharSequence {
    val postDateMs = postDateSec * 1000
    val ageMs = (System.currentTimeMillis() - postDateMs).coerceAtLeast(0L)
    return when {
        ageMs < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        ageMs < DateUtils.HOUR_IN_MILLIS -> Format.format(context.getString(R.string.short_age_minutes), TimeUnit.MILLISECONDS.toMinutes(ageMs))
        ageMs < DateUtils.DAY_IN_MILLIS -> Format.format(context.getString(R.string.short_age_hours), TimeUnit.MILLISECONDS.toHours(ageMs))
        ageMs < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(R.string.yesterday)
        else -> Format.format(context.getString(R.string.short_age_days), TimeUnit.MILLISECONDS.toDays(ageMs))
    }
}

fun FeedItem.getByline(
        context: Context,
        linkColor: Int,
        typeface: Typeface? = null,
        onLinkClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    // The author section link's title is preferred over authorDisplayName; if both are null the
    // byline is null.
    val authorName = (authorSectionLink?.title ?: authorDisplayName)?.toDisplayText()
    val byLine = context.getString(R.string.author_byline)
    var newByLine: CharSequence? = null
    if (authorName != null) {
        newByLine = Format.format(byLine, authorName)
        // Section links that toValidSectionLink maps to null are dropped, and only textLink and
        // author links are applied because allLinks is false.
        newByLine = newByLine?.toLinkifiedText(sectionLinks?.mapNotNull { it.toValidSectionLink() }, linkColor, typeface, false, onLinkClick)
    }
    return newByLine
}

/**
 * Returns the host of an HTTP or HTTPS URL, or null when the string doesn't parse or the host
 * exactly matches an entry in the config's image attribution blacklist.
 */
fun String.getDomain(): String? {
    return this.toHttpUrlOrNull()?.host?.let { host ->
        if (!ConfigLoader.loadConfig().imageAttributionDomainBlacklist.contains(host)) {
            host
        } else null
    }
}
