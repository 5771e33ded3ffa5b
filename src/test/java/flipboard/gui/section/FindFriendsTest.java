/*
 * Tests the find-friends tabs fragment with a signed-in reader against the test server. The
 * Contacts provider answers the queries meant for the device's address book. The static
 * ProfileRoutes.emailLookups list records what the server was asked. Each test opens the fragment
 * through open(), which keeps the activity so that started intents can be read from it, and reads
 * rows by laying the list out by hand. The tests cover paging and the sign-in offer for an
 * unlinked service, the batched contact email lookups with background work run piece by piece, and
 * the follow, empty-result and failure paths.
 */
package flipboard.gui.section;

import static flipboard.Waits.awaitMain;
import static flipboard.gui.board.ProfilePresenterTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.R;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.ConfigLoader;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceRegistry;
import flipboard.service.SettingsPreferences;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import replacement.ProfileRoutes;

/** J42: find friends lists people from the server per service and from the contacts' emails. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {
    /** The device's contacts: each row is one contact's emails. */
    public static class Contacts extends ContentProvider {
        /**
         * Three contacts with ids 0, 1 and 2; each id is the index of that contact's emails in
         * this array.
         */
        static final String[][] EMAILS = {{"eva@mail.example", "eva@work.example"}, {"nobody@mail.example"}, {"finn@mail.example", "", "finn@work.example"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The contacts table answers with one _ID row per entry. Any other URI is treated as
            // the email query for one contact.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor ids = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                for (int i = 0; i < EMAILS.length; i++) ids.addRow(new Object[]{String.valueOf(i)});
                return ids;
            }
            MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
            // The contact id must come as the first selection argument; that contact's emails are
            // returned one per row.
            for (String email : EMAILS[Integer.parseInt(args[0])]) emails.addRow(new Object[]{email});
            return emails;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private GenericFragmentActivity activity;

    @Before
    public void signInAfterStart() throws Exception {
        // The batching test relies on the config's limit of two emails per lookup and on the
        // service being registered, so both must be loaded before signing in.
        awaitMain(() -> ServiceRegistry.getServicesById().containsKey("twitter") && ConfigLoader.loadConfig().getMaxNumberEmailsPerLookupRequest() == 2);
        signIn("1001", "Rea Der", "reader");
    }

    @After
    public void signOut() {
        // Removing the stored uid keeps the next test from starting signed in as this reader.
        SettingsPreferences.getSettingsPrefs().edit().remove("uid").commit();
    }

    private FindFriendsTabsFragment open() {
        Intent intent = GenericFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), "Find friends",
                GenericFragmentActivity.FRAGMENT_TYPE_FIND_FRIENDS, "profile").putExtra("argument_user_id", "1001");
        activity = Robolectric.buildActivity(GenericFragmentActivity.class, intent).setup().get();
        return (FindFriendsTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ViewPager pager(FindFriendsTabsFragment tabs) {
        return tabs.getView().findViewById(R.id.view_pager);
    }

    private static View row(SuggestedFollowersFragment page, int position) {
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        // Measuring and laying out the list by hand makes the layout manager attach rows within
        // the 1000 by 2000 frame. findViewByPosition then finds the row if it fits there.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(SuggestedFollowersFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static List<String> titles(List<FeedSectionLink> links) {
        List<String> titles = new ArrayList<>();
        for (FeedSectionLink link : links) titles.add(link.title);
        return titles;
    }

    @Test
    public void tabsListPeopleWithPagingAndOfferSignInForUnlinkedServices() throws Exception {
        // Robolectric grants the app every permission it asks for: this device has not granted any.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).requestedPermissions = new String[0];
        FindFriendsTabsFragment tabs = open();
        // With no permission requested, the contacts tab is left out, leaving the people tab and
        // one service tab. With the default permissions the next test sees three tabs.
        assertEquals(2, pager(tabs).getAdapter().getCount());
        SuggestedFollowersFragment people = (SuggestedFollowersFragment) tabs.pagerFragments.get(0);
        // The first page brings three people. Scrolling down asks for the next page, which adds
        // the fourth person and ends paging.
        awaitMain(() -> people.links.size() == 3);
        ((RecyclerView) people.getView().findViewById(R.id.recycler_view)).scrollBy(0, 1000);
        awaitMain(() -> people.links.size() == 4 && !people.hasMore);
        assertEquals("Ada Park", ((TextView) row(people, 0).findViewById(R.id.user_name)).getText().toString());
        row(people, 0).performClick();
        assertEquals("flipboard/user/2001", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_section_id"));

        SuggestedFollowersFragment twitter = (SuggestedFollowersFragment) tabs.pagerFragments.get(1);
        assertEquals("Sign in to Twitter to find friends there.", text(twitter, R.id.empty_message));
        // With no account for the service, the tab shows a sign-in message, and its button starts
        // the login for that service.
        twitter.getView().findViewById(R.id.empty_action_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("twitter", login.getStringExtra("service"));
        // Adding an account for the service, as a finished login would, makes the tab load that
        // service's list.
        FlipboardManager.getInstance().getUser().setAccount(new Account("twitter", null, null, null));
        awaitMain(() -> titles(twitter.links).equals(List.of("Gus Hale")));
    }

    @Test
    public void contactsTabLooksUpTheContactsEmailsInBatches() throws Exception {
        // Registers Contacts under the contacts authority, so the fragment's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The lookup record is static and shared across tests, so it is emptied before this test
        // counts lookups.
        ProfileRoutes.emailLookups.clear();
        // The background work handed to the io scheduler runs one piece at a time while the UI thread waits, so what a piece changes by itself shows.
        List<Runnable> background = Collections.synchronizedList(new ArrayList<>());
        // Every io task is queued instead of run, so the loop below decides when, and on which
        // thread, each one runs.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(background::add));
        try {
            FindFriendsTabsFragment tabs = open();
            assertEquals(3, pager(tabs).getAdapter().getCount());
            pager(tabs).setCurrentItem(2);
            SuggestedFollowersFragment contacts = (SuggestedFollowersFragment) tabs.pagerFragments.get(2);
            // Runs at most 500 rounds. Each round advances the main looper by 20 ms, runs every
            // queued piece to completion on its own thread, and ends with a short real sleep. The
            // loop stops once the list is neither loading nor expecting more.
            for (int i = 0; i < 500 && (contacts.hasMore || contacts.loading); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                while (!background.isEmpty()) {
                    boolean hasMore = contacts.hasMore;
                    Thread piece = new Thread(background.remove(0));
                    piece.start();
                    piece.join();
                    // hasMore is read before and after each piece while the main thread is idle,
                    // so any change here would have come from the background thread.
                    assertEquals("the list's paging changes only on the UI thread", hasMore, contacts.hasMore);
                }
                Thread.sleep(20);
            }
            assertTrue(!contacts.hasMore && !contacts.loading);
            assertEquals(List.of("Eva Lind", "Finn Berg"), titles(contacts.links));
        } finally {
            // Restores the normal io scheduler, so later tests don't queue their work into a list
            // nothing drains.
            RxJavaPlugins.reset();
        }
        // The first lookup carries the first contact's two emails, and the second carries the
        // other two contacts' emails together. Each contact's emails stay in one lookup, and only
        // the two contacts whose emails match people are listed.
        assertEquals(List.of(List.of("eva@mail.example", "eva@work.example"), List.of("nobody@mail.example", "finn@mail.example", "finn@work.example")),
                ProfileRoutes.emailLookups.subList(0, 2));
    }

    @Test
    public void followStateFollowsTheSectionAndFailuresEndPaging() throws Exception {
        SuggestedFollowersFragment people = (SuggestedFollowersFragment) open().pagerFragments.get(0);
        awaitMain(() -> people.links.size() >= 3);
        FeedSectionLink ada = people.links.get(0);
        row(people, 0).findViewById(R.id.follow_button).performClick();
        awaitMain(() -> ada.isFollowingAuthor);

        int loaded = people.links.size();
        // An empty result adds nothing and ends loading, leaving the list as it was.
        people.onResult(new HashMap<>());
        awaitMain(() -> !people.loading);
        assertEquals(loaded, people.links.size());
        // A failure ends paging and sets the error message. With people already listed, the empty
        // view stays hidden.
        people.onError("down");
        awaitMain(() -> people.loadFailed);
        assertFalse(people.hasMore);
        assertEquals("Couldn't load the list. Try again later.", text(people, R.id.empty_message));
        assertTrue(people.getView().findViewById(R.id.empty).getVisibility() == View.GONE);
    }
}
