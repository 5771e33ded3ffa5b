package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatTextView;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;

/** "Follow" / "Following" button of a section: a tap follows or unfollows it for the user. */
public class FollowButton extends AppCompatTextView {
    private Section section;
    private String feedId;
    private String from;

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(v -> {
            User user = FlipboardManager.getInstance().getUser();
            if (isFollowing()) user.getSections().removeIf(s -> s.isSameSection(section)); else user.addSection(section);
            update();
        });
    }

    public boolean isFollowing() {
        return section != null && FlipboardManager.getInstance().getUser().getSections().stream().anyMatch(s -> s.isSameSection(section));
    }

    private void update() {
        setText(isFollowing() ? "Following" : "Follow");
    }

    public void setSection(Section section) {
        this.section = section;
        update();
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
