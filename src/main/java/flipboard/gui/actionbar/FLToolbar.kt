/*
 * A custom Android toolbar that builds its own content from layout attributes and fills its action
 * menu for item-detail and web-detail screens. The constructor wraps the context in a style picked
 * from the tinted and inverted attributes. The init block then reads the attributes and calls
 * initialize, which sets up navigation, adds the flagged child views, applies theme colours and
 * installs a single dispatcher as the Toolbar's menu click listener. Every later click handler is
 * pushed onto a shared list that the dispatcher walks, newest first, until one returns true. The
 * inverted and tinted flags choose the icon, title and divider colours, and dispatchDraw paints
 * the divider over the children.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.google.android.gms.ads.MobileAds

import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.SocialLabels
import flipboard.gui.community.CommunityViewBuilder
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionOpener
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.service.UserListService
import flipboard.toolbox.ContextUtil
import flipboard.toolbox.DrawableUtil
import flipboard.toolbox.LazyVar
import core.util.StringUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.AccountUtil
import flipboard.util.ActivityUtil
import flipboard.util.AdUtil
import flipboard.util.CommentPermissions
import flipboard.util.ExitTracker
import flipboard.util.allowedToSaveImage
import flipboard.util.ImageSaver
import flipboard.util.Logger
import flipboard.util.NavigationText
import flipboard.util.ReaderModeUtil

import java.util.ArrayList

/**
 * The view's context is the themed wrapper returned by wrapContext, so later reads through
 * context, including the toolbarInverted theme lookup in readAttributes, see the chosen toolbar
 * style.
 */
class FLToolbar
/**
 * Wraps the context in a toolbar theme picked from the inverted and tinted attributes.
 */
constructor(
        context: Context,
        attrs: AttributeSet) : Toolbar(wrapContext(context, attrs, 0), attrs) {

    // Each of these flags is first set from XML in readAttributes, and that call uses the field's
    // current value as the attribute default, so a missing attribute keeps the initial value shown
    // here.
    private var navigationIconEnabled: Boolean = false
    private var upButtonEnabled: Boolean = false
    private var inverted: Boolean = false
    private var tinted: Boolean = false
    private var title: String? = null
    // Bit set read by addToolbarViews: 1 adds the title, 2 the follow button and 4 the busy view.
    // For example, 5 gives a title and a busy view but no follow button.
    private var contentFlags: Int = 0
    private var dividerEnabled: Boolean = false
    private var dividerColor: Int = -0x1
    private var usagePartnerId: String? = null

    // The child views below stay null unless their content flag, or a later call such as
    // addCommunityView, creates them, so every use goes through a null check.
    private var followButton: FollowButton? = null
    private var communityView: TextView? = null
    private var titleView: FLTextView? = null
    private var loadingIndicator: FLBusyView? = null
    private var customTitleView: View? = null
    private var detailView: WebDetailView? = null
    // Set by the reader-mode menu click or by setReaderModeTappedAtleastOnce, and read back
    // through isReaderModeTapped.
    private var readerModeTapped: Boolean = false

    private var dividerInset: Int = 0
    // Resolved on first use, which is the busy view's width and height in addToolbarViews.
    private var busyViewSize by LazyVar { resources.getDimensionPixelSize(R.dimen.toolbar_busy_view_size) }
    // The divider's fill, coloured by updateDividerColor and used only in dispatchDraw.
    private val dividerPaint = Paint()

    // Handlers walked by the dispatcher below. addMenuItemClickListener inserts at index 0, so the
    // most recently added handler runs first. These fields are declared above the init block so
    // they exist before initialize() installs the dispatcher.
    private val listeners: MutableList<Toolbar.OnMenuItemClickListener> = ArrayList()
    // The one listener handed to Toolbar. It stops at the first handler that returns true and
    // returns false when none does, including when the list is empty.
    private val menuItemClickListener: Toolbar.OnMenuItemClickListener = Toolbar.OnMenuItemClickListener { menuItem ->
        for (listener in listeners) {
            if (listener.onMenuItemClick(menuItem)) {
                return@OnMenuItemClickListener true
            }
        }

        false
    }

    init {

        // This must run before readAttributes, because the dividerInset attribute falls back to
        // the field's current value, which is this dimension.
        dividerInset = context.getResources().getDimensionPixelSize(R.dimen.toolbar_divider_inset)

        readAttributes(attrs)
        // initialize relies on the fields that readAttributes has just filled, such as
        // contentFlags, inverted and title.
        initialize()
    }

    // Used while the up caret is active: it drops the like item and sets showAsAction to 0 on
    // every remaining item, which is SHOW_AS_ACTION_NEVER, so they all move to the overflow. An
    // empty menu yields an empty range and the loop does nothing.
    private fun clearMenuActions() {
        val menu = getMenu()

        menu.removeItem(likeItemId)
        val count = menu.size()
        for (i in 0..count - 1) {
            menu.getItem(i).setShowAsAction(0)
        }
    }

    // Invalidating redraws the view so dispatchDraw repaints the divider with the new colour.
    private fun updateDividerColor() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    // Depends on inverted, so it gives the right colour only after readAttributes has set that
    // flag.
    private val defaultDividerColor: Int
        get() = ContextUtil.getColorCompat(getContext(), if (inverted) R.color.toolbar_divider_inverted else R.color.toolbar_divider)

    // Removes the current custom title view, if there is one, before another replaces it, so at
    // most one custom title view is ever attached.
    private fun removeCustomTitleView() {
        val titleView = customTitleView
        if (titleView != null) {
            removeView(titleView)
        }
        customTitleView = null
    }

    // The checks run in order enabled, inverted, tinted, then black. A liked icon gets like_active
    // even on an inverted bar, while an unliked icon on an inverted, tinted bar turns white
    // because inverted is tested first.
    @ColorInt
    private fun resolveIconColor(enabled: Boolean): Int {
        val color: Int

        if (enabled) {
            color = ContextUtil.getColorCompat(context, R.color.like_active)
        } else if (inverted) {
            color = Color.WHITE
        } else if (tinted) {
            color = ContextUtil.getColorCompat(context, R.color.toolbar_tint)
        } else {
            color = Color.BLACK
        }
        return color
    }

    private fun hasLoadingIndicator(): Boolean {
        return loadingIndicator != null
    }

    // Steps run in order: listener, navigation, flagged views, then theme. refreshTheme has to
    // follow addToolbarViews so the follow button and title it recolours already exist.
    fun initialize() {
        setOnMenuItemClickListener(menuItemClickListener)

        updateNavigation()

        addToolbarViews()

        refreshTheme()

        // The base handler for home, the toolbar action and settings. Because it is added first,
        // handlers that are added later are tried before it.
        addMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
            var handled = true
            val id = item.getItemId()
            if (id == android.R.id.home) {
                ActivityUtil.findActivity(this@FLToolbar).navigateUp()
            } else if (id == R.id.toolbar_menu_action) {
                ActivityUtil.findActivity(this@FLToolbar).performToolbarAction(null, null)
            } else if (id == R.id.menu_item_settings) {
                FLPreferenceActivity.launch(context)
            } else {
                handled = false
            }
            handled
        })
    }

    // Each view is added only if its bit is present in contentFlags, and a view whose bit is
    // absent stays null.
    private fun addToolbarViews() {

        val followFlags = 2
        val titleFlags = 1
        val busyFlags = 4

        val hasFollow = (contentFlags and followFlags) == followFlags
        val hasTitle = (contentFlags and titleFlags) == titleFlags
        val hasLoading = (contentFlags and busyFlags) == busyFlags
        // contentInsetStart is reused as the busy view's top and bottom margin.
        val verticalPadding = contentInsetStart

        // The follow-button bit alone is not enough; the manager can also suppress follow buttons
        // globally.
        if (hasFollow && !FlipboardManager.instance.shouldHideFollowButtons()) {
            val followButton = FollowButton(ActivityUtil.findActivity(this))
            followButton.setInverted(inverted)
            val lp = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            lp.setMarginEnd(resources.getDimensionPixelSize(R.dimen.toolbar_follow_button_margin))
            addView(followButton, lp)
            this.followButton = followButton
        }
        if (hasLoading) {
            val loadingIndicator = FLBusyView(ActivityUtil.findActivity(this))
            loadingIndicator.visibility = View.GONE // Starts hidden
            loadingIndicator.id = R.id.toolbar_busy_view
            // The busy view is a square whose side is busyViewSize, pinned to the start edge and
            // centred vertically.
            val lp = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            lp.setMargins(0, verticalPadding, 0, verticalPadding)
            addView(loadingIndicator, lp)
            this.loadingIndicator = loadingIndicator
        }
        if (hasTitle) {
            val titleView = FLTextView(context)
            titleView.setTextColor(ContextUtil.getColorCompat(context, if (inverted) R.color.toolbar_title_inverted else R.color.toolbar_title))
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toolbar_title_text_size))
            titleView.maxLines = 2
            // Skipped in the layout editor's preview mode, where the FlipboardManager singleton is
            // not consulted.
            if (!isInEditMode) {
                titleView.setTypeface(FlipboardManager.instance.defaultTypeface)
            }
            // The title shrinks in 1 px steps, from toolbar_title_text_size down to
            // toolbar_title_min_text_size, to fit in at most two lines.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, resources.getDimensionPixelSize(R.dimen.toolbar_title_min_text_size), resources.getDimensionPixelSize(R.dimen.toolbar_title_text_size), 1, TypedValue.COMPLEX_UNIT_PX)
            addView(titleView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            this.titleView = titleView
            // Applies the XML title now that titleView exists, because the override of setTitle
            // writes only to titleView.
            setTitle(title)
        }
    }

    // Can be called again through configureNavigation. Each call resets the navigation icon, and
    // when the up button is enabled it replaces any custom title view with a new caret.
    private fun updateNavigation() {
        val enabled = isNavigationEnabled()
        if (enabled) {
            val navIcon = ContextUtil.getDrawableCompat(context, R.drawable.ic_navigation_back)
            // Tinted white on an inverted bar and black otherwise. The tinted flag is not used for
            // this icon.
            DrawableUtil.tint(navIcon, if (inverted) Color.WHITE else Color.BLACK)

            navigationIcon = navIcon
            setNavigationContentDescription(R.string.navigate_up)
            setNavigationOnClickListener { v -> ActivityUtil.findActivity(this@FLToolbar).navigateUp() }
        } else {
            navigationIcon = null
        }

        if (upButtonEnabled) {
            val upButton = LayoutInflater.from(context).inflate(R.layout.toolbar_up_view, this, false /* attachToRoot */)
            val upCaret = upButton.findViewById<FLTextView>(R.id.toolbar_up_text)
            upCaret.text = NavigationText.getUpText(context)
            upCaret.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
            // In briefing-plus mode the activity closes with the up transition. Otherwise an up
            // intent is built that carries usagePartnerId under "usage_partner_id".
            upButton.setOnClickListener { v ->
                val active = FlipboardManager.instance.isBriefingPlusMode()
                if (active) {
                    ExitTracker.trackExit(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                    ActivityUtil.findActivity(this@FLToolbar).overridePendingTransition(R.anim.up_transition_enter, R.anim.up_transition_exit)
                    ActivityUtil.findActivity(this@FLToolbar).finish()
                } else {
                    val intent = ActivityUtil.findActivity(this@FLToolbar).createUpIntent("single_item_back")
                    intent.putExtra("usage_partner_id", usagePartnerId)
                    ActivityUtil.findActivity(this@FLToolbar).startUpIntent(intent)
                }
            }
            setTitleContentView(upButton, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // While the caret is showing, every menu action moves to the overflow and the like
            // item is removed.
            clearMenuActions()
        } else {
            logo = null
        }
    }

    private fun refreshTheme() {
        if (followButton != null) {
            followButton!!.setInverted(inverted)
        }
        if (titleView != null) {
            titleView!!.setTextColor(ContextUtil.getColorCompat(context, if (inverted) R.color.toolbar_title_inverted else R.color.toolbar_title))
        }
        // Only the value -0x1 is replaced here; the field starts at -0x1 and the attribute default
        // keeps it there, so a toolbar without a divider colour gets the default one.
        if (dividerColor == -0x1) {
            dividerColor = defaultDividerColor
        }
        if (dividerEnabled) {
            updateDividerColor()
        }
    }

    private fun readAttributes(attrs: AttributeSet) {
        // The defaults passed to each getter are the fields' current values, so only attributes
        // present in the XML change anything.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)

        navigationIconEnabled = attributes.getBoolean(R.styleable.FLToolbar_navigationIconEnabled, navigationIconEnabled)
        upButtonEnabled = attributes.getBoolean(R.styleable.FLToolbar_upButtonEnabled, upButtonEnabled)
        // Either the theme attribute or the view attribute can set inverted; neither can clear it.
        inverted = ContextUtil.getThemeBoolean(context, R.attr.toolbarInverted, false) || attributes.getBoolean(R.styleable.FLToolbar_inverted, inverted)
        tinted = attributes.getBoolean(R.styleable.FLToolbar_tinted, tinted)
        title = attributes.getString(R.styleable.FLToolbar_title) ?: title
        contentFlags = attributes.getInt(R.styleable.FLToolbar_contentFlags, contentFlags)
        // Called through setDividerEnabled, so the paint is coloured with whatever dividerColor
        // holds at this point, before the attribute below is read. refreshTheme then recolours it.
        setDividerEnabled(attributes.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled))
        dividerColor = attributes.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
        dividerInset = attributes.getDimensionPixelSize(R.styleable.FLToolbar_dividerInset, dividerInset)

        attributes.recycle()
    }

    // Only one custom title view is kept: any previous one is removed before the new one is added.
    private fun setTitleContentView(contentView: View, layoutParams: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        customTitleView = contentView
        addView(contentView, layoutParams)
    }

    // Stores the three values, then rebuilds navigation immediately. The partner id is read later,
    // when the up caret is clicked.
    fun configureNavigation(navigationEnabled: Boolean, upEnabled: Boolean, usagePartnerId: String?) {
        this.navigationIconEnabled = navigationEnabled
        this.upButtonEnabled = upEnabled
        this.usagePartnerId = usagePartnerId
        updateNavigation()
    }

    fun setMenuItemTitle(id: Int, title: String) {
        // Does nothing if the menu has no item with this id.
        getMenu().findItem(id)?.title = title
    }

    fun setMenuItemVisible(id: Int, isVisible: Boolean) {
        val menuItem = getMenu().findItem(id)
        // Returns without doing anything when the item is missing or already in the requested
        // state, so repeated calls do not retint the icon.
        if (menuItem != null && menuItem.isVisible != isVisible) {
            menuItem.isVisible = isVisible

            // A checked like item is skipped so that it keeps the like_active tint from
            // getLikeIcon.
            if (isVisible && (menuItem.itemId != likeItemId || !menuItem.isChecked)) {
                val icon = menuItem.icon
                if (icon != null) {
                    val color: Int
                    if (inverted) {
                        color = Color.WHITE
                    } else if (tinted) {
                        color = ContextUtil.getColorCompat(context, R.color.toolbar_tint)
                    } else {
                        color = Color.BLACK
                    }
                    DrawableUtil.tint(icon, color)
                    menuItem.icon = icon
                }
            }
        }
    }

    fun setMenuItemVisibleWithAction(id: Int, isVisible: Boolean, showAsAction: Int) {
        val menuItem = getMenu().findItem(id)
        // The action flag is set before the visibility change, and even when the visibility does
        // not change.
        menuItem?.setShowAsAction(showAsAction)
        setMenuItemVisible(id, isVisible)
    }

    // Does nothing when the follow button was never created, which happens when the flag is
    // missing or the manager hides follow buttons.
    fun bindFollowButton(section: Section, navFrom: String) {
        if (followButton != null) {
            followButton!!.setSection(section)
            followButton!!.setFeedId(section.remoteId)
            followButton!!.setFrom(navFrom)
            followButton!!.visibility = View.VISIBLE
        }
    }

    fun enableReaderModeItem() {
        val item = getMenu().findItem(readerModeItemId)
        // Both calls do nothing when the current menu has no reader-mode item.
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        item?.isEnabled = true
    }

    // Uses the same inverted, tinted, black colour order as resolveIconColor, but without the
    // enabled case. Each icon is written back to its item after tinting.
    fun tintMenuIcons() {

        @ColorInt
        val color: Int
        if (inverted) {
            color = Color.WHITE
        } else if (tinted) {
            color = ContextUtil.getColorCompat(context, R.color.toolbar_tint)
        } else {
            color = Color.BLACK
        }

        val menu = getMenu()
        for (i in 0..menu.size() - 1) {
            val menuItem = menu.getItem(i)

            // A checked like item keeps its active colour, and an unchecked one is tinted like the
            // others.
            if (menuItem.itemId != likeItemId || !menuItem.isChecked) {
                val icon = menuItem.icon
                if (icon != null) {
                    DrawableUtil.tint(icon, color)
                    menuItem.icon = icon
                }
            }
        }

        // The overflow icon is tinted and reassigned in the same way as the item icons.
        val overflow = overflowIcon
        if (overflow != null) {
            DrawableUtil.tint(overflow, color)
            overflowIcon = overflow
        }
    }

    // Rebuilds the detail menu from the item_detail resource, then removes each entry the item,
    // user or settings do not allow. It then registers a click handler for the remaining ids and
    // tints the icons. The like and reply checks use feedItem; the share, flip, save and mute
    // checks use item.
    fun populateMenu(section: Section, feedItem: FeedItem,
            fromDetailsPage: Boolean, reply: Boolean, item: FeedItem, navFrom: String, canHide: Boolean) {
        val configService = FlipboardManager.instance.getConfigService("flipboard")
        // Only refreshes the like icon from changedItem.isLiked; it does not change the item's
        // checked state.
        val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(changedItem: FeedItem) {
                val menuItem = getMenu().findItem(likeItemId)
                if (menuItem != null) {
                    menuItem.setIcon(getLikeIcon(configService, changedItem.isLiked))
                }
            }
        }


        val userService = FlipboardManager.instance.user
        val isFlipBoard = userService.isFlipboardAccount()


        // Sharing and liking both need a Flipboard account and a call made from the details page.
        val allowShare = isFlipBoard && fromDetailsPage
        val menu = getMenu()
        menu.clear()
        ActivityUtil.findActivity(this).menuInflater.inflate(R.menu.item_detail, menu)
        if (allowShare && item.canShare(configService)) {
            menu.findItem(shareItemId)
                    .setTitle(StringUtils.toMenuTitle(configService.singularShareItemString()))
                    .setIcon(AccountUtil.getShareIcon(configService))
        } else {
            menu.removeItem(shareItemId)
        }
        if (!item.canShareLink) {
            menu.removeItem(shareLinkItemId)
        } else if (FacebookMessengerProxy.isReplyFlow) {
            val shareItem = menu.findItem(shareLinkItemId)
            shareItem?.setIcon(R.drawable.ic_messenger)
        }
        val likeAction = feedItem.itemForFlipboardLike
        val showLike = !userService.isLikeDisabled()
        if (allowShare && likeAction != null && showLike) {
            val liked = likeAction.isLiked
            val likeItem = menu
                    .findItem(likeItemId)
                    .setTitle(StringUtils.toMenuTitle(SocialLabels.getLikeTitle(ActivityUtil.findActivity(this), configService)))
                    .setIcon(getLikeIcon(configService, liked))
            likeItem.isChecked = liked

            // The observer is registered only while the toolbar is attached to a window, and is
            // removed again on detach.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    likeAction.addObserver(commentaryObserver)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    likeAction.removeObserver(commentaryObserver)
                }
            })

        } else {
            menu.removeItem(likeItemId)
        }
        if (feedItem.primaryItem.canReply && reply) {
            menu.findItem(replyItemId)
                    .setIcon(AccountUtil.getReplyIcon(configService))
        } else {
            menu.removeItem(replyItemId)
        }
        if (ReaderModeUtil.isAvailable()) {
            menu.findItem(readerModeItemId)
                    .setIcon(R.drawable.ic_reader_mode)
        } else {
            menu.removeItem(readerModeItemId)
        }
        if (item.canShareLink) {
            val menuItem = menu.findItem(Companion.flipItemId)
            menuItem.title = StringUtils.toMenuTitle(resources.getString(R.string.flip_menu_title))
        } else {
            menu.removeItem(flipItemId)
        }
        if (!item.allowedToSaveImage()) {
            menu.removeItem(sourceLinkItemId)
        }
        // Uses the first entry of urls if there is one, otherwise sourceURL. The entry is removed
        // when the result is null, empty or only whitespace.
        val sourceUrl = item.urls?.firstOrNull() ?: item.sourceURL
        if (sourceUrl.isNullOrBlank()) {
            menu.removeItem(sourceUrlItemId)
        }
        // The mark-unread entry is kept only when canRead, canUnread and isRead are all true.
        if (!item.canRead || !item.canUnread || !item.isRead) {
            menu.removeItem(readStateItemId)
        }
        if (!canHide) {
            menu.removeItem(hideItemId)
        }
        // Mute needs canHide, plus either the item's own canMute or, for special feeds, the
        // manager's permission to mute them.
        if (!canHide || !(item.canMute || FlipboardManager.instance.canMuteSpecialFeeds() && section.isSpecialFeed)) {
            menu.removeItem(muteItemId)
        }

        addAdDebugMenu(section)

        // Any id listed here counts as handled, even when its branch does nothing, such as like
        // with a null likeAction. Other ids return false and fall through to older handlers.
        addMenuItemClickListener { menuItem ->
            val handled = true
            when {
                menuItem.itemId == shareItemId -> CommentPermissions.share(ActivityUtil.findActivity(this@FLToolbar), section, item, navFrom)
                menuItem.itemId == shareLinkItemId -> if (FacebookMessengerProxy.isReplyFlow) {
                    FacebookMessengerProxy.shareToMessenger(section, item)
                } else {
                    CommentPermissions.shareLink(ActivityUtil.findActivity(this@FLToolbar), item, section, navFrom)
                }
                menuItem.itemId == likeItemId -> if (likeAction != null) {
                    CommentPermissions.toggleLike(ActivityUtil.findActivity(this@FLToolbar), section, item, likeAction, navFrom)
                }
                menuItem.itemId == replyItemId -> CommentPermissions.openReply(feedItem, section, ActivityUtil.findActivity(this@FLToolbar), "detail_button", false)
                menuItem.itemId == flipItemId -> {
                    val sectionLink = item.authorSectionLink ?: item.topicSectionLink
                    CommentPermissions.flip(ActivityUtil.findActivity(this@FLToolbar), ActivityUtil.findActivity(this@FLToolbar).getContentRoot(), section, item, if (fromDetailsPage) "detail" else "social_card", sectionLink?.title)
                }
                menuItem.itemId == readerModeItemId -> {
                    // Recorded even when no detail view is set. The reader view and the usage
                    // event happen only when detailView is non-null.
                    readerModeTapped = true
                    detailView?.apply {
                        showReaderMode()
                        UsageEvents.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, feedItem, feedItem.service).set(UsageEvent.CommonEventData.nav_from, navFrom).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode).submit()
                    }
                }
                menuItem.itemId == sourceLinkItemId -> ImageSaver.saveWithPermission(ActivityUtil.findActivity(this@FLToolbar), item, section)
                menuItem.itemId == sourceUrlItemId -> {
                    CommentPermissions.openInBrowser(ActivityUtil.findActivity(this@FLToolbar), item)
                    UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
                }
                menuItem.itemId == muteItemId -> {
                    val muteTitle = SectionOpener.buildMuteTitle(ActivityUtil.findActivity(this@FLToolbar), item, section, navFrom)
                    SectionOpener.showMuteOptions(ActivityUtil.findActivity(this@FLToolbar), item, section, muteTitle, navFrom)
                    UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, item, null).submit()
                }
                menuItem.itemId == hideItemId -> {
                    SectionOpener.hideItem(ActivityUtil.findActivity(this@FLToolbar), item, section, navFrom)
                }
                menuItem.itemId == readStateItemId -> {
                    // The local flag is cleared before the server call, and neither callback
                    // restores it; both only log the result.
                    item.isRead = false
                    val manager = FlipboardManager.instance
                    manager.flapClient.markItemsUnread(manager.user, section.remoteId, listOf(item), object : UserListService.UserListListener<Map<String, Any>> {
                        override fun onResult(result: Map<String, Any>) {
                            val log = Logger.main
                            if (log.isEnabled()) {
                                Log.i(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                        "successfully mark unread item: " + item.id)
                            }
                        }

                        override fun onError(message: String) {
                            val log = Logger.main
                            if (log.isEnabled()) {
                                Log.w(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                        "failed to mark unread item: " + item.id)
                            }
                        }
                    })
                }
                else -> return@addMenuItemClickListener false
            }
            handled
        }

        tintMenuIcons()
        // The up-caret rule applies here too: with the caret enabled, everything moves to the
        // overflow and the like item is removed again.
        if (upButtonEnabled) {
            clearMenuActions()
        }
    }

    // Replaces the menu with the web_detail entries. Both handlers read webDetailView.currentUrl
    // at click time, so they act on whatever page is showing then.
    fun populateWebMenu(webDetailView: WebDetailView, section: Section?, navFrom: String) {
        getMenu().clear()
        ActivityUtil.findActivity(this).menuInflater.inflate(R.menu.web_detail, getMenu())

        addAdDebugMenu()

        addMenuItemClickListener { menuItem: MenuItem ->
            var handled: Boolean
            when (menuItem.itemId) {
                Companion.flipItemId -> {
                    val activity = ActivityUtil.findActivity(this@FLToolbar)
                    CommentPermissions.flipUrl(activity, webDetailView.currentUrl, section)
                    handled = true
                }
                Companion.shareLinkItemId -> {
                    // A blank FeedItem that carries only the current URL is built so that
                    // shareLink can be reused; the section argument is null.
                    val item = FeedItem()
                    item.sourceURL = webDetailView.currentUrl
                    CommentPermissions.shareLink(ActivityUtil.findActivity(this@FLToolbar), item, null, navFrom)
                    handled = true
                }
                else -> {
                    handled = false
                }
            }
            handled
        }

        tintMenuIcons()
    }

    // The divider is drawn after the children, so it sits on top of them. With scroll 0, height 56
    // and paddingBottom 0, it fills y 55 to 56 and spans x from dividerInset to width minus
    // dividerInset.
    protected override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val bottom = scrollY + height - paddingBottom
            canvas.drawRect((scrollX + dividerInset).toFloat(), (bottom - dividerHeight).toFloat(), (width + scrollX - dividerInset).toFloat(), bottom.toFloat(), dividerPaint)
        }
    }

    // The view is built only on the first call and shown again on later calls. Its gravity puts it
    // at the end edge in RTL and at the start edge otherwise.
    fun addCommunityView(section: Section, navFrom: String) {
        if (communityView == null) {
            communityView = CommunityViewBuilder(ActivityUtil.findActivity(this), section, navFrom).build()
            val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (if (FlipboardManager.instance.isRtl()) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL)
            addView(communityView, params)
        }
        communityView?.visibility = View.VISIBLE
    }

    fun hideCommunityView() {
        communityView?.visibility = View.GONE
    }

    /**
     * Adds a debug menu item that opens the ads debug tools for the section's ad unit.
     * Only shown when enabled in the settings preferences.
     */
    fun addAdDebugMenu(section: Section? = null) {
        // The item needs a section whose ad hints resolve to a unit id, and the settings flag must
        // be on; otherwise nothing is added.
        val adHints = section?.meta?.adHints
        val adUnit = if (adHints != null) AdUtil.getAdUnit(adHints) else null
        val adUnitId = adUnit?.unit_id
        if (adUnitId != null && SettingsPreferences.settingsPrefs.getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {

            // This class's override of inflateMenu also runs tintMenuIcons afterwards.
            inflateMenu(R.menu.ad_debug)
            addMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.menu_item_dfp_debug -> {
                        // The SDK is initialised right before its debug menu is opened for this ad
                        // unit.
                        MobileAds.initialize(ActivityUtil.findActivity(this@FLToolbar))
                        MobileAds.openDebugMenu(ActivityUtil.findActivity(this@FLToolbar), adUnitId)
                    }
                    else -> return@addMenuItemClickListener false
                }
                true
            }
        }
    }

    fun getDividerEnabled(): Boolean {
        return dividerEnabled
    }

    // Throws when no busy view exists, either because flag 4 was absent or because addOriginButton
    // removed it, so callers must know the view was requested.
    fun getLoadingIndicator(): FLBusyView? {
        if (!hasLoadingIndicator()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return loadingIndicator
    }

    fun getReaderModeIconView(): View? = findViewById(R.id.menu_item_reader_mode)

    // Reads the text from titleView, so this returns null when the title flag was not set.
    override fun getTitle(): CharSequence? {
        return titleView?.text
    }

    // Prefers the flagged title view and falls back to the up caret or the custom title view.
    fun getTitleView(): View? {
        return titleView ?: customTitleView
    }

    // mutate() gives this drawable its own state, so tinting it does not change other drawables
    // loaded from the same resource. The colour comes from resolveIconColor, so a liked icon gets
    // like_active. Throws if the resource cannot be loaded.
    fun getLikeIcon(service: ConfigService, liked: Boolean): Drawable {
        val iconColor = resolveIconColor(liked)
        val iconId = AccountUtil.getLikeIconRes(service, liked)
        val iconResource = ResourcesCompat.getDrawable(resources, iconId, null)
        val icon = iconResource!!.mutate()
        DrawableUtil.tint(icon, iconColor)
        return icon
    }

    fun addMenuItem(id: Int, title: CharSequence): MenuItem {
        // Added to no group, with order 0.
        return getMenu().add(Menu.NONE, id, 0, title)
    }

    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Index 0 puts the newest handler first, so it can claim ids before older handlers see
        // them.
        listeners.add(0, listener)
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility

    }

    // Only a title view created from the content flag is affected.
    fun resetTitlePadding() {
        titleView?.let { TextViewCompat.setFirstBaselineToTopHeight(it, 0) }
    }

    // Inserted at child index 0 at the start edge. The button text shrinks from 14 to 11 dp on a
    // single line and falls back to the section's title.
    fun addOriginButton(originSection: Section, from: String, title: String?) {
        val layout = if (inverted) R.layout.origin_button_inverted else R.layout.origin_button
        val v = ActivityUtil.findActivity(this).layoutInflater.inflate(layout, this, false)
        val button = v as Button
        button.maxLines = 1
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 11, 14, 1, TypedValue.COMPLEX_UNIT_DIP)

        button.text = title ?: originSection.title
        val paddingVertical = 0
        // Vertical padding is set to 0 while the horizontal padding from the layout is kept.
        button.setPadding(button.paddingLeft, paddingVertical, button.paddingRight, paddingVertical)
        addView(button, 0, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))

        // One listener serves both the button and the navigation icon. It opens the origin
        // section, then finishes this activity with the origin transition.
        val clickListener = View.OnClickListener {
            SectionNavigator.forSection(originSection).open(context, from) {
                putExtra("launched_by_flipboard_activity", false)
            }
            ActivityUtil.findActivity(this@FLToolbar).overridePendingTransition(R.anim.origin_transition_enter, R.anim.origin_transition_exit)
            ActivityUtil.findActivity(this@FLToolbar).finish()
        }

        button.setOnClickListener(clickListener)
        setNavigationOnClickListener(clickListener)

        // Remove the loading indicator
        if (hasLoadingIndicator()) {
            removeView(loadingIndicator)
            loadingIndicator = null
        }
    }

    // The subtitle overrides are no-ops and this getter returns null, so this toolbar never shows
    // a subtitle.
    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setTitleTextAppearance(context: Context, resId: Int) {

    }

    override fun setSubtitle(subtitle: CharSequence) {

    }

    override fun setSubtitle(resId: Int) {

    }

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {

    }

    // Writes only to titleView, so the title is dropped when the title flag is absent.
    override fun setTitle(title: CharSequence?) {
        titleView?.text = title
    }


    override fun setTitle(resId: Int) {
        setTitle(resources.getString(resId))
    }

    override fun setSubtitleTextColor(color: Int) {
    }

    fun isInverted(): Boolean {
        return inverted
    }

    // Only the flag is stored; colours already applied to child views stay as they are until a
    // later call such as tintMenuIcons or getLikeIcon reads it.
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
    }

    fun isNavigationEnabled(): Boolean {
        return navigationIconEnabled
    }

    // Only the internal dispatcher is ever installed; any other listener passed here is added to
    // the ones it asks.
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        if (listener === menuItemClickListener) {
            super.setOnMenuItemClickListener(listener)
        } else addMenuItemClickListener(listener)
    }

    fun setReaderModeTappedAtleastOnce(tapped: Boolean) {
        this.readerModeTapped = tapped
    }

    fun isReaderModeTapped(): Boolean {
        return readerModeTapped
    }

    // The paint is recoloured and the view invalidated on both enable and disable.
    fun setDividerEnabled(dividerEnabled: Boolean) {
        this.dividerEnabled = dividerEnabled
        updateDividerColor()
    }

    fun setCustomTitleView(resourceId: Int) {
        val contentView = LayoutInflater.from(context).inflate(resourceId, this, false)
        // Uses centeredLayoutParams: full height and centred.
        setTitleContentView(contentView, centeredLayoutParams)
    }

    override fun inflateMenu(resId: Int) {
        // Icons are tinted after every inflation, including the ad-debug menu that addAdDebugMenu
        // adds.
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    fun setDetailView(detailView: WebDetailView) {
        // The reader-mode item is enabled first, then the view that its click handler drives is
        // stored.
        enableReaderModeItem()
        this.detailView = detailView
    }

    companion object {

        /**
         * Reads the two flags from the raw context before the view exists. Tinted takes
         * precedence, so a toolbar that is both tinted and inverted gets the tinted style.
         */
        private fun wrapContext(context: Context, attrs: AttributeSet, defStyle: Int): Context {
            val a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyle, 0)
            val inverted = a.getBoolean(R.styleable.FLToolbar_inverted, false)
            val tinted = a.getBoolean(R.styleable.FLToolbar_tinted, false)
            a.recycle()

            val style: Int
            if (tinted) {
                style = R.style.FLToolbar_Tinted
            } else if (inverted) {
                style = R.style.FLToolbar_Inverted
            } else {
                style = R.style.FLToolbar_Default
            }
            return ContextThemeWrapper(context, style)
        }

        val replyItemId = R.id.menu_item_reply
        val flipItemId = R.id.menu_item_flip
        val likeItemId = R.id.menu_item_like
        val readStateItemId = R.id.menu_item_read_state
        val readerModeItemId = R.id.menu_item_reader_mode
        val hideItemId = R.id.menu_item_hide
        val shareItemId = R.id.menu_item_share
        val shareLinkItemId = R.id.menu_item_share_link
        val muteItemId = R.id.menu_item_mute
        /**
         * Exposed as a plain static field for Java callers.
         */
        @JvmField
        val sourceLinkItemId = R.id.menu_item_source_link
        val sourceUrlItemId = R.id.menu_item_source_url

        private val centeredLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        /**
         * Divider thickness in pixels, as used in dispatchDraw.
         */
        private val dividerHeight = 1
    }
}
