/*
 * Tests the profile presenter on a bare host activity. showProfile builds the host, sets the
 * presenter's view as its content and reports the page shown, after which the signed-in user's
 * header and magazines fill in. signIn sets the user on FlipboardManager, and signOut removes the
 * stored uid after every test so the next one starts signed out. The text helper maps a hidden
 * view to null, so one assertion checks both visibility and content. The tests cover header
 * fields, taps that start other screens, a hidden followers count, the guest header's contrast in
 * day and night, and magazine rows.
 */
package flipboard.gui.board;

import static flipboard.Waits.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.shape.MaterialShapeDrawable;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.model.UserInfo;
import flipboard.service.FlipboardManager;
import flipboard.service.SettingsPreferences;
import flipboard.tv.Tv;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J41 and J43: the profile tab shows the signed-in user from the server, and their magazines. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePresenterTest {
    /**
     * An empty subclass that lets Robolectric build a FlipboardActivity to host the presenter and
     * record the activities it starts.
     */
    public static class Host extends FlipboardActivity {}

    /** Signs in as [uid] with the app's own account. */
    public static void signIn(String uid, String name, String username) {
        FlipboardManager.getInstance().setSignedInUser(new UserInfo(true, null, uid, name, username));
    }

    @After
    public void signOut() {
        // commit writes synchronously, so the uid is gone before the next test builds anything.
        SettingsPreferences.getSettingsPrefs().edit().remove("uid").commit();
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Treats GONE and INVISIBLE alike as null; a visible view returns its text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private ProfilePresenter showProfile() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        ProfilePresenter presenter = new ProfilePresenter(activity);
        activity.setContentView(presenter.getView());
        // The profile loads asynchronously after this call, so callers wait on a field rather than
        // reading the view at once.
        presenter.onPageShown(null, "bottom_nav");
        return presenter;
    }

    @Test
    public void profileTabShowsTheUserAndItsTapsReachThePresenter() throws Exception {
        signIn("1001", "Rea Der", "reader");
        View page = showProfile().getView();
        // Waits on the followers line, after which the other header fields are read without
        // waiting.
        awaitMain(() -> "42 followers".equals(text(page, R.id.profile_header_followers_count)));
        assertEquals("Rea Der", text(page, R.id.profile_header_name));
        assertEquals("@reader", text(page, R.id.profile_header_username));
        assertEquals("Reading about rivers and libraries.", text(page, R.id.profile_header_bio));

        page.findViewById(R.id.profile_header_followers_count).performClick();
        // The page's context is the Host, cast so that its shadow can report the started activity.
        Intent findFriends = shadowOf((Host) page.getContext()).getNextStartedActivity();
        assertEquals(GenericFragmentActivity.class.getName(), findFriends.getComponent().getClassName());
        assertEquals("1001", findFriends.getStringExtra("argument_user_id"));
        page.findViewById(R.id.profile_header_avatar).performClick();
        assertEquals("profile/1001", shadowOf((Host) page.getContext()).getNextStartedActivity().getStringExtra("extra_section_id"));
    }

    @Test
    public void followersCountHiddenWhenTheUserHidesIt() throws Exception {
        signIn("1002", "Wri Ter", "writer");
        View page = showProfile().getView();
        // The bio is waited on instead of the followers count, because this user's count stays
        // hidden and a null could not tell loaded from not loaded.
        awaitMain(() -> "Writes the weekly letter.".equals(text(page, R.id.profile_header_bio)));
        assertNull(text(page, R.id.profile_header_followers_count));
        // The separator hides along with the count.
        assertEquals(View.GONE, page.findViewById(R.id.profile_header_followers_count_separator).getVisibility());
    }

    @Test
    public void signedOutUserIsAGuest() {
        // No signIn, and signOut has removed any uid, so the header shows a guest.
        View page = showProfile().getView();
        assertEquals("Guest", text(page, R.id.profile_header_name));
        assertNull(text(page, R.id.profile_header_username));
        // No magazine list is added for a guest.
        assertNull(list(page));
        assertBarReadable(page);
        // Adds the night qualifier and builds a fresh profile so its colours come from night
        // resources.
        RuntimeEnvironment.setQualifiers("+night");
        assertBarReadable(showProfile().getView());
    }

    /** The toolbar's Settings and the header's name read on the bar's ground. */
    private static void assertBarReadable(View page) {
        // Runs pending main-thread work so colour and layout updates are applied before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The bar is the header's parent. Its background is a MaterialShapeDrawable whose default
        // fill colour is the ground that text is measured against.
        View bar = (View) page.findViewById(R.id.profile_header).getParent();
        int ground = ((MaterialShapeDrawable) bar.getBackground()).getFillColor().getDefaultColor();
        for (View text : new View[] {Tv.INSTANCE.find(page.findViewById(R.id.profile_toolbar), "Settings"), page.findViewById(R.id.profile_header_name)}) {
            // Each text's contrast ratio with the ground must be at least 4.5 to 1.
            assertTrue(ColorUtils.calculateContrast(((TextView) text).getCurrentTextColor(), ground) >= 4.5);
        }
    }

    @Test
    public void magazinesOfTheUserOpenOnTap() throws Exception {
        signIn("1001", "Rea Der", "reader");
        View page = showProfile().getView();
        // Waits until the container holds the list and the adapter reports both magazines.
        awaitMain(() -> list(page) != null && list(page).getAdapter().getItemCount() == 2);
        RecyclerView list = list(page);
        // Measuring and laying out give position 0 a view for findViewByPosition; without this it
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Rivers", ((TextView) first.findViewById(R.id.magazine_title)).getText().toString());
        first.performClick();
        assertEquals("flipboard/magazine/m1", shadowOf((Host) page.getContext()).getNextStartedActivity().getStringExtra("extra_section_id"));
    }

    private static RecyclerView list(View page) {
        ViewGroup container = page.findViewById(R.id.profile_magazines);
        // Null while the container is empty, as for a guest or before the magazines arrive.
        return container.getChildCount() == 0 ? null : (RecyclerView) container.getChildAt(0);
    }
}
