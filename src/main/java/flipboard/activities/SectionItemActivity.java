/*
 * Reads the section id and current item id from the launching intent in onCreate and looks both
 * up, so subclasses can use section, feedItem and currentItemId once super.onCreate returns. The
 * section is handed back to the manager when the window detaches.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * A base FlipboardActivity for handling all this boilerplate code for retrieving a section and item.
 */
public abstract class SectionItemActivity extends FlipboardActivity {
    protected FeedItem feedItem;
    public Section section;
    protected String currentItemId;

    @Override
    public Section getSection() {
        return section;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early if the base class already started finishing, which leaves all three fields
        // null.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        String sid = intent.getStringExtra("sid");
        if (sid != null) {
            section = FlipboardManager.getInstance().getUser().findSectionById(sid);
        }
        String itemId = intent.getStringExtra("extra_current_item");
        // The item is looked up only when the section was found; with no section, currentItemId
        // and feedItem stay null even if the extra is present.
        if (itemId != null) {
            if (section != null) {
                currentItemId = itemId;
                feedItem = section.findItemAnywhere(itemId);
                // The found item goes through FeedItemUtil.resolve, so feedItem may not be the
                // same object the section returned.
                feedItem = FeedItemUtil.resolve(feedItem);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.getInstance().releaseSection(section, null);
    }

}
