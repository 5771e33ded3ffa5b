/*
 * Backs the notifications list, turning each NotificationItem into one of five row layouts chosen
 * by its type: 1 header, 2 loading, 3 shared-with-you, 4 network error, and anything else a full
 * notification row. setItems replaces the whole list, and updateNewestReadTimestamp moves a stored
 * read mark forward; getView compares each notification's dateCreated with that mark to show or
 * hide the unread indicator. Binding a loading row asks the user's notifications section for its
 * next page, so scrolling to the end of the list drives paging. Header and notification rows keep
 * their looked-up child views in a holder stored in the view tag, and recycled rows reuse that
 * holder.
 */
package flipboard.gui.notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.service.SettingsPreferences
import flipboard.toolbox.getThemeColor
import flipboard.toolbox.longPreference
import flipboard.toolbox.setTextOrGone
import flipboard.util.DateFormatter
import flipboard.util.FLTextUtil
import flipboard.util.FlipboardNavigator
import flipboard.util.ImageLoader

class NotificationsAdapter(context: Context) : BaseAdapter() {
    private val items = ArrayList<NotificationItem>()
    /**
     * Persisted through the settings preferences, so the read mark survives restarts and is shared
     * with any other reader of the same preference.
     */
    private var newestReadNotificationTimestamp: Long by SettingsPreferences.settingsPrefs.longPreference()
    /**
     * Used for inflating, resources, theme colours and image loading, and cast to Activity when a
     * reply button is tapped, so it must be an Activity for that click to work.
     */
    var context: Context = context
        private set

    override fun getItem(position: Int): NotificationItem {
        return items[position]
    }

    /**
     * Copies the given list rather than keeping it, so later changes to newItems do not reach the
     * adapter until setItems is called again.
     */
    fun setItems(newItems: List<NotificationItem>) {
        items.clear()
        items += newItems
        notifyDataSetChanged()
    }

    /**
     * The mark only moves forward: with 100 stored, passing 90 changes nothing and triggers no
     * redraw, while passing 120 stores 120 and rebinds rows so newly covered ones lose their
     * indicator.
     */
    fun updateNewestReadTimestamp(timestamp: Long) {
        if (timestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timestamp
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The type values must stay within 0 to 4 to match getViewTypeCount, since the list recycles
     * views per type.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, not stable item ids, so they change whenever setItems reorders or
        // inserts items.
        return position.toLong()
    }

    override fun isEnabled(position: Int): Boolean {
        val type = getItemViewType(position)
        // only notification rows and the shared-with-you row are clickable
        return type == 0 || type == 3
    }

    /**
     * One type for each case of getView; a new row type needs this count raised.
     */
    override fun getViewTypeCount(): Int {
        return 5
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val item = getItem(position)
        when (item.type) {
            // header
            1 -> {
                val holder: ViewHolderHeader
                if (convertView != null) {
                    holder = convertView.tag as ViewHolderHeader
                } else {
                    val textView = LayoutInflater.from(context).inflate(R.layout.notification_header, parent, false) as FLTextView
                    convertView = textView
                    holder = ViewHolderHeader(convertView)
                    textView.tag = holder
                }
                holder.title.text = item.title
            }
            // loading row, showing it asks for the next page
            2 -> {
                // This runs on every bind of the loading row, not just the first, so each redraw
                // while the row is visible can ask for more; nothing is requested while the
                // section has no items.
                val notifications = FlipboardManager.instance.user.notificationsSection
                if (notifications.hasItems) {
                    SectionFetcher.fetchMore(notifications)
                }

                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.notification_row_loading, parent, false)
                }
            }
            // shared-with-you row
            3 -> {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.notification_shared_with_you_row, parent, false)
                }
            }
            // network error row
            4 -> {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.notification_network_error, parent, false)
                }
            }
            else -> {
                val feedItem = item.feedItem

                // The else branch covers type 0 and any type not matched above, so it assumes the
                // item carries a feedItem.
                val holder: ViewHolderNotification
                if (convertView != null) {
                    holder = convertView.tag as ViewHolderNotification
                    // A recycled row may still show the previous notification's image, so it is
                    // cleared before rebinding.
                    holder.itemImage.clear()
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false)
                    holder = ViewHolderNotification(convertView)
                    convertView.tag = holder
                }

                val feedItemType = feedItem.notificationType
                // Each branch sets the visibility of the image, badge, reply and follow views,
                // because a recycled row keeps whatever the last notification set; a branch that
                // skips one would leak that state into the next row.
                when {
                    feedItemType == NotificationType.TYPE_COMMENT.typeName -> {
                        holder.itemImage.visibility = View.GONE
                        holder.attributionBadge.visibility = View.VISIBLE
                        holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.COMMENT)
                        holder.followButton.visibility = View.GONE

                        val referredByItems = feedItem.referredByItems
                        if (!referredByItems.isNullOrEmpty()) {
                            holder.replyButton.visibility = View.VISIBLE
                            holder.replyButton.setOnClickListener {
                                // The click cast fails at tap time if the adapter was built with a
                                // non-Activity context.
                                val activity = context as Activity
                                // The reply opens the comments of the first referring item, not of
                                // the notification itself.
                                FlipboardNavigator.openComments(activity, FlipboardManager.instance.user.notificationsSection, referredByItems[0],
                                        "notification_list", true, true, feedItem.authorDisplayName)
                            }
                        } else {
                            holder.replyButton.visibility = View.GONE
                        }
                    }
                    feedItemType == NotificationType.TYPE_FOLLOW_YOU.typeName -> {
                        holder.itemImage.visibility = View.GONE
                        holder.attributionBadge.visibility = View.GONE
                        holder.replyButton.visibility = View.GONE

                        val sectionLinks = feedItem.sectionLinks
                        if (!sectionLinks.isNullOrEmpty()) {
                            holder.followButton.visibility = View.VISIBLE
                            // Only the first section link is used for the follow button.
                            holder.followButton.setSection(FlipboardManager.instance.user.getSectionForLink(sectionLinks[0]))
                        } else {
                            holder.followButton.visibility = View.GONE
                        }
                    }
                    feedItemType == NotificationType.TYPE_ADD.typeName || feedItemType == NotificationType.TYPE_RETWEET.typeName -> {
                        holder.itemImage.visibility = View.VISIBLE
                        holder.attributionBadge.visibility = View.VISIBLE
                        holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.ADD)
                        holder.replyButton.visibility = View.GONE
                        holder.followButton.visibility = View.GONE
                    }
                    feedItemType == NotificationType.TYPE_LIKE.typeName -> {
                        holder.itemImage.visibility = View.VISIBLE
                        holder.attributionBadge.visibility = View.VISIBLE
                        holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.LIKE)
                        holder.replyButton.visibility = View.GONE
                        holder.followButton.visibility = View.GONE
                    }
                    else -> {
                        holder.itemImage.visibility = View.VISIBLE
                        holder.attributionBadge.visibility = View.GONE
                        holder.replyButton.visibility = View.GONE
                        holder.followButton.visibility = View.GONE
                    }
                }

                // Image source order: the first referring item's imageUrl wins; otherwise the
                // content image at a square size taken from the notification_item_image_size
                // dimension; otherwise none.
                val referredByItems = feedItem.referredByItems
                val imageUrl = if (!referredByItems.isNullOrEmpty()) {
                    referredByItems[0].imageUrl
                } else {
                    null
                }

                val dimenPixels = context.resources.getDimensionPixelSize(R.dimen.notification_item_image_size)
                val url = imageUrl
                        ?: feedItem.contentImage?.getBestFitUrl(dimenPixels, dimenPixels)

                // itemImage visibility was set by the type branch, so comment and follow-you rows
                // never load an image even when a url exists, and a visible slot with no url is
                // hidden.
                if (holder.itemImage.visibility == View.VISIBLE && url != null) {
                    ImageLoader.with(context).loadUrl(url).into(holder.itemImage)
                } else {
                    holder.itemImage.visibility = View.GONE
                }

                // The avatar is loaded for every notification row, with a default drawable shown
                // until the author image arrives.
                ImageLoader.with(context).circleCrop().placeholder(R.drawable.avatar_default)
                        .load(feedItem.authorImage)
                        .into(holder.avatar)

                val text = feedItem.text ?: ""
                // The author's name is made bold where it appears within the text, then a space
                // and a relative date are appended in the theme's tertiary text colour.
                val sb = SpannableStringBuilder(text)
                FLTextUtil.applyTypeface(sb, feedItem.authorDisplayName, FlipboardManager.instance.getTypefaceForWeight("bold"))
                // dateCreated is multiplied by 1000 before formatting, so it is treated as
                // seconds; for example 1,700,000,000 becomes 1,700,000,000,000 milliseconds.
                FLTextUtil.appendColorSpan(sb, " ${DateFormatter.formatRelativeDate(context, feedItem.dateCreated * 1000, true)}",
                        context.getThemeColor(R.attr.textTertiary))
                holder.bodyText.text = sb

                holder.titleText.setTextOrGone(feedItem.contentTitle)

                val isRead = feedItem.dateCreated <= newestReadNotificationTimestamp
                // INVISIBLE rather than GONE keeps the indicator's space, so read and unread rows
                // line up.
                holder.indicatorView.visibility = if (isRead) View.INVISIBLE else View.VISIBLE
            }
        }
        return convertView
    }

    class ViewHolderHeader(view: View) {
        val title: TextView = view.findViewById(R.id.title)
    }

    /**
     * All child views are looked up once per inflated row; the follow button's source is fixed as
     * notification_list at that point.
     */
    class ViewHolderNotification(view: View) {
        val avatar: ImageView = view.findViewById(R.id.row_notification_author_avatar)
        val indicatorView: View = view.findViewById(R.id.row_notification_indicator_view)
        val attributionBadge: AttributionBadgeView = view.findViewById(R.id.row_notification_attribution_badge)
        val titleText: TextView = view.findViewById(R.id.row_notification_title_text)
        val bodyText: TextView = view.findViewById(R.id.row_notification_text)
        val itemImage: FLMediaView = view.findViewById(R.id.row_notification_item_image)
        val replyButton: View = view.findViewById(R.id.row_notification_reply_button)
        val followButton: FollowButton = view.findViewById(R.id.row_notification_follow_button)

        init {
            followButton.setFrom("notification_list")
        }
    }

    /**
     * typeName is the string compared against a feed item's notificationType; only some of these
     * values pick a layout here, and TYPE_SHARED_WITH is used to split items between tabs.
     */
    enum class NotificationType(var typeName: String) {
        TYPE_ACCEPTED_YOUR_INVITE("acceptedYourInvite"),
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW("follow"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet"),
        TYPE_SHARED_WITH("sharedwith"),
    }
}
