/*
 * Holds one feed page; isStoryBoard defaults to false and the ad to null, so a regular page needs
 * only pageType and items.
 */
package flipboard.gui.section

import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import flipboard.model.FeedItem

/** A page of the feed: the items laid out together and the kind of page; a storyboard, or an ad's page with its custom template ad. */
class Group(val pageType: PageType, val items: List<FeedItem>, val isStoryBoard: Boolean = false, val dfpNativeCustomTemplateAd: NativeCustomTemplateAd? = null) {
    enum class PageType { REGULAR, AD }
}
