/*
 * Stateless helpers for section and card views. The formatting helpers turn metrics and counts
 * into short labels, the contributor helpers pick who a magazine credits and join their names, and
 * the avatar helpers fill an FLMediaView either from a URL through ImageLoader or with a drawn
 * oval. setupTosAndPrivacyText builds clickable text from string resources and the loaded config.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import core.metrics.MetricFormatter
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.cover.Contributor
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.TextFormatter
import flipboard.util.FlipboardNavigator
import flipboard.util.ImageLoader
import flipboard.util.getDomain
import kotlin.math.abs
import kotlin.math.pow

/** Texts and pictures that go with people and sections: avatars, contributor lines, counts and the terms a new user agrees to. */
object AuthorAvatars {
    fun formatMetric(context: Context, metric: Metric): String = "${metric.value} ${MetricFormatter.getName(metric)}"

    /** 1234 gives "1.2K", 2500000 gives "2.5M". */
    fun formatCount(count: Int): String = when {
        // Both bounds are inclusive: 1_000_000 gives "1.0M" and 1_000 gives "1.0K"; below 1000 the
        // plain number is returned.
        count >= 1_000_000 -> TextFormatter.format("%.1fM", count / 1_000_000f)
        count >= 1_000 -> TextFormatter.format("%.1fK", count / 1_000f)
        else -> count.toString()
    }

    /** A gradient from [color] at [maxAlphaPercent] at the bottom to transparent at the top, in [steps] steps. */
    fun createGradient(color: Int, steps: Int, maxAlphaPercent: Int): Drawable =
        GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, IntArray(steps) { i ->
            val alpha = 255 * maxAlphaPercent / 100f * (1 - i / (steps - 1f)).pow(2)
            // Alpha falls with the square of the step's distance from the bottom: 3 steps at 50%
            // give 127, 31 and 0 from bottom to top; the colour's own alpha is replaced.
            Color.argb(alpha.toInt(), Color.red(color), Color.green(color), Color.blue(color))
        })

    /** The section's contributors, else the cover item's author. */
    fun getContributors(section: Section, coverItem: FeedItem?): List<Contributor> =
        section.contributors.orEmpty().map { Contributor(it.title ?: "", it.image) }.ifEmpty {
            // Used only when the section has no contributors; a section contributor without a
            // title gets an empty name, and no cover author gives an empty list.
            listOfNotNull(coverItem?.authorDisplayName?.let { Contributor(it, coverItem.authorImage) })
        }

    /** Up to [maxNames] names, then how many others. */
    fun contributorsText(contributors: List<Contributor>, maxNames: Int): CharSequence {
        val names = contributors.take(maxNames).joinToString(", ") { it.name }
        // Five contributors with maxNames 2 give "A, B" and 3 others for the format string; when
        // all fit only the names are returned, and an empty list gives "".
        val others = contributors.size - maxNames
        return if (others <= 0) names
        else TextFormatter.format(FlipboardManager.instance.appContext.getString(R.string.attribution_author_and_others_format), names, others)
    }

    /**
     * Only the first limit items are checked; a null list or no image among them gives null.
     */
    fun findItemWithImage(items: List<FeedItem>?, limit: Int): FeedItem? = items?.take(limit)?.firstOrNull { it.availableImage != null }

    /** Where the item's image comes from: its credit, else its site. */
    fun getInfoText(item: FeedItem): CharSequence? = item.imageAttribution ?: item.sourceURL?.getDomain()

    fun loadAvatar(context: Context, title: String?, imageUrl: String?, view: FLMediaView, size: Int, borderPx: Int) {
        // The padding acts as the border: the image draws inside it, whether it is loaded from the
        // URL or drawn here.
        view.setPadding(borderPx, borderPx, borderPx, borderPx)
        if (imageUrl != null) ImageLoader.with(context).loadUrl(imageUrl).into(view)
        else view.setImageDrawable(createDefaultAvatar(context, title, size))
    }

    /** A round avatar in a colour taken from the name. */
    fun createDefaultAvatar(context: Context, name: String?, size: Int): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // The hue is the name's hash modulo 360, made positive, so a name always gets the same
        // colour; a null name hashes to 0 and gets hue 0.
        setColor(Color.HSVToColor(floatArrayOf(abs(name.hashCode() % 360).toFloat(), 0.4f, 0.8f)))
        setSize(size, size)
    }

    /** "By continuing you agree to the Terms and Privacy policy", each opening its page. */
    fun setupTosAndPrivacyText(textView: TextView, navFrom: String) {
        val config = ConfigLoader.loadConfig()
        // Each link is the whole text of its title resource, with one ClickableSpan that opens the
        // configured URL under that title.
        fun link(title: Int, url: String?) = SpannableString(textView.context.getString(title)).apply {
            setSpan(object : ClickableSpan() {
                override fun onClick(view: View) = FlipboardNavigator.openUrl(view.context, view.context.getString(title), url, navFrom)
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // expandTemplate puts the two links in the template's ^1 and ^2 places and keeps their
        // spans.
        textView.text = TextUtils.expandTemplate(textView.context.getText(R.string.signin_tos),
            link(R.string.signin_terms, config.termsOfUseURLString), link(R.string.privacy_policy, config.privacyPolicyURLString))
        // Without LinkMovementMethod the spans would be drawn, but taps would not reach them.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** The author's round picture over a disc of [placeholderColor], or only the disc without a picture. */
    fun loadAuthorAvatar(context: Context, name: String?, url: String?, view: FLMediaView, size: Int, borderPx: Int, placeholderColor: Int) {
        view.setPadding(borderPx, borderPx, borderPx, borderPx)
        val disc = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(placeholderColor); setSize(size, size) }
        // The disc shows at once and stays when url is null; with a URL it is also the placeholder
        // while the circle-cropped image loads.
        view.setImageDrawable(disc)
        url?.let { ImageLoader.with(context).circleCrop().loadUrl(it).placeholder(disc).into(view) }
    }

    /** The name an item goes by where it is listed or saved: its title, else its author's name. */
    fun getDisplayTitle(item: FeedItem): String? = item.strippedTitle ?: item.authorDisplayName
}
