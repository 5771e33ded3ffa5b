/*
 * Fills a profile header's avatar, name, handle, follower count and bio from either a Section or
 * the current account, then shrinks and slides the avatar as an enclosing AppBarLayout collapses.
 * onMeasure stacks the avatar, name, username row and bio to get the height, and records
 * collapseRange and the target avatar scale. onLayout places the children and works out how far
 * the avatar must move to sit centred on the placeholder. The offset listener reads those values
 * on every offset change, so they come from the latest measure and layout pass.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import app.util.lerp
import flipboard.toolbox.setTextOrGone
import com.google.android.material.appbar.AppBarLayout
import flipboard.gui.BaseItemView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AuthorAvatars
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.min

class ProfileHeaderView(context: Context, attrs: AttributeSet) : BaseItemView(context, attrs) {
	var onProfileClickListener: (() -> Unit)? = null

	var onFollowersClickListener: (() -> Unit)? = null

	private val avatarImageViewPlaceholder: View by bindView(R.id.profile_header_avatar_placeholder)

	private val avatarImageView: ImageView by bindView(R.id.profile_header_avatar)

	private val cardView: View by bindView(R.id.profile_header_card)

	private val nameTextView: TextView by bindView(R.id.profile_header_name)

	private val usernameAndFollowersCountLayout: View by bindView(R.id.profile_header_username_and_followers_count)

	private val usernameTextView: TextView by bindView(R.id.profile_header_username)

	private val followersCountSeparatorView: View by bindView(R.id.profile_header_followers_count_separator)

	private val followersCountTextView: TextView by bindView(R.id.profile_header_followers_count)

	private val bioTextView: TextView by bindView(R.id.profile_header_bio)

	private val profileAvatarSize: Int by bindDimen(R.dimen.profile_avatar_size)

	private val profileButtonsIconSize: Int by bindDimen(R.dimen.profile_buttons_icon_size)

	private val verifiedIconPadding: Int by bindDimen(R.dimen.verified_icon_padding)

	/**
	 * A single instance is kept so that onDetachedFromWindow can remove exactly the object that
	 * onAttachedToWindow added.
	 */
	private val offsetChangedListener = OffsetChangedListener()

	/**
	 * Set to minimumHeight minus measuredHeight, so it is negative whenever the header is taller
	 * than its minimum; e.g. 200 - 700 = -500.
	 */
	private var collapseRange = 0f
	/**
	 * Stays 1 until the avatar has been measured with a nonzero width.
	 */
	private var avatarScale = 1f
	/**
	 * Pixel distances from the avatar's laid-out position to the placeholder's centre; computed in
	 * onLayout and scaled by the collapse factor in the listener.
	 */
	private var avatarTranslationX = 0
	private var avatarTranslationY = 0

	init {
		LayoutInflater.from(context).inflate(R.layout.profile_header_view, this)
		// The avatar, name and username all route to the same profile callback; only the follower
		// count uses the followers callback.
		avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
		nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
		usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
		followersCountTextView.setOnClickListener {
			onFollowersClickListener?.invoke()
		}
	}

	fun bindSection(section: Section) {
		val name = section.authorName
		val profileSectionLink = section.meta.profileSectionLink
		val imageUrl: Image?
		val verifiedType: String?
		val handle: String?
		val description: String?
		if (profileSectionLink != null) {
			imageUrl = profileSectionLink.image
			verifiedType = profileSectionLink.verifiedType
			handle = "@${profileSectionLink.username}"
			description = profileSectionLink.description
		} else {
			imageUrl = null
			verifiedType = null
			handle = null
			description = null
		}
		val placeholderDrawable = AuthorAvatars.createDefaultAvatar(context, name, profileAvatarSize)
		if (imageUrl != null) {
			// The generated default avatar is shown first, so it stays visible until the image
			// loads and replaces whatever an earlier bind left.
			avatarImageView.setImageDrawable(placeholderDrawable); ImageLoader.with(context)
				.load(imageUrl).into(avatarImageView)
		} else {
			avatarImageView.setImageDrawable(placeholderDrawable)
		}
		nameTextView.setTextOrGone(name)
		if (verifiedType != null) {
			// Puts the verified icon on the right-hand side of the name; this only runs when
			// verifiedType is non-null.
			nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0)
			nameTextView.compoundDrawablePadding = verifiedIconPadding
		}
		usernameTextView.setTextOrGone(handle)
		bioTextView.setTextOrGone(description)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		(parent as? AppBarLayout)?.let {
			it.addOnOffsetChangedListener(offsetChangedListener)
		}
	}

	override fun onDetachedFromWindow() {
		(parent as? AppBarLayout)?.let {
			it.removeOnOffsetChangedListener(offsetChangedListener)
		}
		super.onDetachedFromWindow()
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		val paddingLeft = paddingLeft
		var paddingTop = paddingTop
		// Shadows the parameter with the content's right edge, measured from this view's own left
		// edge.
		val right = right - left - paddingRight
		BaseItemView.apply {
			// The card is laid out at the top without pushing the following children down
			this.layoutChild(cardView, paddingTop, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
			// Each layoutChild result is added to paddingTop, stacking the avatar, name and
			// username row vertically; the bio's result is not needed.
			paddingTop += this.layoutChild(avatarImageView, paddingTop, paddingLeft, right, Gravity.START)
			paddingTop += this.layoutChild(nameTextView, paddingTop, paddingLeft, right, Gravity.START)
			paddingTop += this.layoutChild(usernameAndFollowersCountLayout, paddingTop, paddingLeft, right, Gravity.START)
			this.layoutChild(bioTextView, paddingTop, paddingLeft, right, Gravity.START)
		}
		val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
		val avatarImageViewPlaceholderLeft = if (isRtl) right else paddingLeft
		// The placeholder sits at top 0 within a band of minimumHeight, which is the collapsed
		// height, using CENTER_VERTICAL.
		BaseItemView.layoutChildAt(avatarImageViewPlaceholder, avatarImageViewPlaceholderLeft, 0, minimumHeight, Gravity.CENTER_VERTICAL, isRtl)
		avatarTranslationX = if (isRtl) {
			// Lines up the centres: e.g. in LTR, placeholder left 16 and width 48 against avatar
			// left 32 and width 96 gives 16 - 32 - 24 = -40, which moves the avatar's centre from
			// 80 to 40.
			avatarImageViewPlaceholder.right - avatarImageView.right - (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
		} else {
			avatarImageViewPlaceholder.left - avatarImageView.left + (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
		}
		avatarTranslationY = avatarImageViewPlaceholder.top - avatarImageView.top + (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		measureChildView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
		measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
		measureChildView(cardView, widthMeasureSpec, heightMeasureSpec)
		measureChildView(nameTextView, widthMeasureSpec, heightMeasureSpec)
		measureChildView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
		measureChildView(bioTextView, widthMeasureSpec, heightMeasureSpec)
		// The width is taken from the spec size whatever its mode.
		val finalWidth = View.MeasureSpec.getSize(widthMeasureSpec)
		var finalHeight = 0
		BaseItemView.apply {
			// The card is left out of the height because it overlaps the stacked children instead
			// of pushing them down.
			finalHeight += getMeasuredHeightWithMargins(avatarImageView)
			finalHeight += getMeasuredHeightWithMargins(nameTextView)
			finalHeight += getMeasuredHeightWithMargins(usernameAndFollowersCountLayout)
			finalHeight += getMeasuredHeightWithMargins(bioTextView)
		}
		setMeasuredDimension(finalWidth, ViewGroup.resolveSize(finalHeight, heightMeasureSpec))
		collapseRange = (minimumHeight - measuredHeight).toFloat()
		// Calculate final avatar scale factor.
		if (avatarImageView.measuredWidth > 0) {
			// E.g. a 32px icon size against a 96px avatar gives a scale of about 0.33.
			avatarScale = profileButtonsIconSize / avatarImageView.measuredWidth.toFloat()
		}
	}

	fun setFollowersCount(followersCount: String?) {
		val acc = FlipboardManager.instance.user
		val hasHidden = acc.hidesFollowersCount()
		// If the current user hides follower counts, both the separator and the count stay hidden
		// whatever value is passed.
		if (hasHidden) {
			followersCountSeparatorView.visibility = View.GONE
			followersCountTextView.visibility = View.GONE
		} else {
			// The separator is shown only when there is a non-blank count next to it.
			followersCountSeparatorView.visibility = if (followersCount.isNullOrBlank()) View.GONE else View.VISIBLE
			followersCountTextView.setTextOrGone(followersCount)
		}
	}

	fun bindCurrentAccount(context: Context) {
		// With no "flipboard" account, the header shows the guest string and leaves the handle,
		// bio and avatar URL empty.
		val account = FlipboardManager.instance.user.getAccount("flipboard")
		val avatarUrl: String?
		val name: String?
		val twitterUsername: String?
		val bio: String?
		if (account != null) {
			avatarUrl = account.getAvatarUrl()
			name = account.name
			twitterUsername = "@" + account.username
			bio = account.getUserService()?.description
		} else {
			avatarUrl = null
			name = context.getString(R.string.guest)
			twitterUsername = null
			bio = null
		}
		// This uses account?.name, so for a guest the default avatar gets a null name even though
		// the text shows the guest string.
		val placeholderDrawable = AuthorAvatars.createDefaultAvatar(context, account?.name, profileAvatarSize)
		if (avatarUrl != null) {
			avatarImageView.setImageDrawable(placeholderDrawable); ImageLoader.with(context)
				.loadUrl(avatarUrl).into(avatarImageView)
		} else {
			avatarImageView.setImageDrawable(placeholderDrawable)
		}
		nameTextView.setTextOrGone(name)
		usernameTextView.setTextOrGone(twitterUsername)
		bioTextView.setTextOrGone(bio)
	}

	private inner class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
		override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
			// verticalOffset is 0 when the app bar is fully expanded and grows negative as it
			// collapses.
			val offset = verticalOffset.toFloat()
			// Counter the app bar offset for the card
			cardView.translationY = -offset
			// Collapse header
			val factor = min(offset / collapseRange / 0.4f, 1.0f)
			// Both the offset and collapseRange are negative, so the factor is positive: an offset
			// of -100 with a range of -500 gives 0.2 / 0.4 = 0.5. The factor reaches its cap of 1
			// at 40% of the range (-200). The scale is interpolated between 1 and avatarScale
			// using this factor.
			val scale = lerp(factor, 1f, avatarScale)
			avatarImageView.apply {
				scaleX = scale
				scaleY = scale
				translationX = avatarTranslationX * factor
				// Subtracting the offset cancels the header's own scroll, so the avatar slides
				// only toward the placeholder and does not scroll away with the header.
				translationY = avatarTranslationY * factor - offset
			}
		}
	}
}
