/*
 * Shows and toggles the user's follow state for one section. The constructor sets its own click
 * handler through super, and the overridden setOnClickListener only stores the caller's listener,
 * so callers cannot replace the follow logic. refresh rebuilds the text, selected state, padding,
 * size and colour from the follow state and the compact and inverted flags. Setters that change
 * the look call refresh, while feedId, from and ad are only read at click time.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import flipboard.app.R;
import flipboard.io.SectionIO;
import flipboard.model.Ad;
import flipboard.service.AdTracker;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Follows or unfollows its section on the server and shows whether the user follows it. A click
 * listener set on it runs after its own follow or unfollow.
 */
public class FollowButton extends AppCompatTextView {
    private Section section;
    private String feedId;
    private String from;
    private boolean compact;
    private boolean inverted;
    private Ad ad;
    private OnClickListener clickListener;

    public FollowButton(Context context) {
        this(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        super.setOnClickListener(v -> {
            // With no section a click does nothing, and the caller's listener is not called
            // either.
            if (section == null) return;
            // The action is the opposite of the current state, read from the user at click time.
            boolean follow = !isFollowing();
            // An ad click is recorded only for a follow, not an unfollow, and only when the ad's
            // item has a click value.
            if (follow && ad != null && ad.getItem().getClickValue() != null) {
                AdTracker.INSTANCE.trackClick(ad.getItem().getClickValue(), ad.getItem().getClickTrackingUrls(), ad, false);
            }
            // refresh is handed to SectionIO.setFollowing as its callback; the caller's listener
            // runs once setFollowing returns.
            SectionIO.setFollowing(section, follow, feedId, from, this::refresh);
            if (clickListener != null) clickListener.onClick(v);
        });
        refresh();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public boolean isFollowing() {
        return section != null && FlipboardManager.getInstance().getUser().isFollowing(section);
    }

    private void refresh() {
        setText(isFollowing() ? R.string.following : R.string.follow);
        setSelected(isFollowing());
        int padding = getResources().getDimensionPixelSize(compact ? R.dimen.item_space : R.dimen.item_margin);
        // Horizontal padding is twice the vertical: compact uses item_space, otherwise
        // item_margin.
        setPadding(padding * 2, padding, padding * 2, padding);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 12 : 14);
        setTextColor(getContext().getColor(inverted ? android.R.color.white : R.color.attribution_link));
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
        refresh();
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
        refresh();
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        refresh();
    }

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }
}
