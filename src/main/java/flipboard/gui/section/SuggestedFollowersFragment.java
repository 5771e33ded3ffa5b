/*
 * Shows one paged list of suggested people to follow, taken either from a service's suggestions or
 * from a lookup of device contacts' e-mail addresses. loadNextPage sends a request, and onResult
 * or onError answer it. Their UI-thread runnables append to links, update the paging fields and
 * refresh the adapter and empty view, and UserListAdapter reads links and hasMore directly. For
 * contacts, readContactEmails walks a cursor kept open between pages, and paging ends when that
 * cursor runs out. An event-bus subscription keeps follow flags current and reloads when the
 * matching service account changes.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.json.JsonUtils;
import flipboard.app.R;
import core.util.StringUtils;
import flipboard.toolbox.TextFormatter;
import core.toolbox.rx.LifecycleUtils;
import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountSession;
import flipboard.service.ConfigLoader;
import flipboard.service.EventBus;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdatedEvent;
import flipboard.service.UserListService;
import flipboard.service.UserScopedBase;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.CommentPermissions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SuggestedFollowersFragment extends BaseFragment implements UserListService.UserListListener<Map<String, Object>> {
    private RecyclerView recyclerView;
    UserListAdapter adapter;

    String userId;
    String sourceTag;
    UserListService.FollowSource listType;
    String serviceId;
    /**
     * loading is true from a request until its onResult or onError runnable runs, and blocks a
     * second request meanwhile. loadFailed stays set once a request fails and switches the empty
     * view to a failure message.
     */
    boolean loading;
    boolean loadFailed;
    /**
     * Page key from the last result, passed back to requestUserList for the next page. The
     * contacts lookup does not use it.
     */
    String nextPageKey;
    final ArrayList<FeedSectionLink> links = new ArrayList<>();
    /**
     * Starts true so the first load runs. It is cleared when a non-contact result has no page key,
     * when the contacts cursor is exhausted, on error, or when the service still needs signing in.
     * While true, the adapter shows a trailing footer row.
     */
    boolean hasMore = true;

    private ViewGroup emptyView;
    private TextView messageView;
    private TextView actionButton;
    private LinearLayoutManager layoutManager;

    private ContentResolver contentResolver;
    private Cursor contactsCursor;
    /**
     * Set when the sign-in activity returns. The next onResult or onError then reports a
     * connect_find_friends event and clears it.
     */
    private boolean awaitingConnectResult = false;

    /**
     * Turns the action button into a connect button whose tap opens a dialog. The activity check
     * covers a fragment that is no longer attached.
     */
    private void showConnectPrompt() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.connect_apps_prompt_connect);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FlipboardActivity flipboardActivity = getFlipboardActivity();
                if (flipboardActivity != null) {
                    CommentPermissions.showDialog(flipboardActivity, getString(R.string.connect_apps_prompt_connect_flipboard_title),
                            getString(R.string.connect_apps_prompt_connect_flipboard_msg), null, null);
                }
            }
        });
    }

    /**
     * Records whether the connect attempt produced a list. Non-null items give success 1 with the
     * item count, which is 0 for an empty list, and null gives success 0.
     */
    private void reportConnectUsage(List<FeedSectionLink> items) {
        UsageEvent event = UsageEvent
                .create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            event.set(UsageEvent.CommonEventData.success, 1)
                    .set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            event.set(UsageEvent.CommonEventData.success, 0);
        }
        event.submit();
        awaitingConnectResult = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one the sign-in button in updateEmptyState passes to
        // startActivityForResult.
        if (requestCode == 0) {
            // from the login activity. If there is a problem connecting, it's reported here.
            awaitingConnectResult = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            userId = arguments.getString("uid");
            // The list type arrives as an enum name string and is turned back into the enum.
            // FindFriendsTabsFragment puts one of the two names here.
            listType = UserListService.FollowSource.valueOf(arguments.getString("listType"));
            serviceId = arguments.getString("serviceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Default tag taken from the list type. The serviceId block below overrides it when a
        // service id is present.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                sourceTag = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                sourceTag = "find_friends_contacts";
                break;
        }

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.section_fragment, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = rootView.findViewById(R.id.empty);
        messageView = (TextView) rootView.findViewById(R.id.empty_message);
        actionButton = (TextView) rootView.findViewById(R.id.empty_action_button);

        boolean hasServiceId = !StringUtils.isEmpty(serviceId);
        // Service lists other than flipboard need a linked account. When it is missing, hasMore is
        // cleared, so loadNextPage sends nothing and updateEmptyState shows the sign-in prompt.
        if (listType == UserListService.FollowSource.SUGGESTED_FOLLOWERS) {
            boolean serviceNeedsLinking = hasServiceId && !"flipboard".equals(serviceId);
            boolean serviceIsLinked = FlipboardManager.getInstance().getUser().hasServiceAccount(serviceId);
            if (serviceNeedsLinking && !serviceIsLinked) {
                // user needs to sign in for list.
                hasMore = false;
            }
        }
        // Example: SUGGESTED_FOLLOWERS with serviceId "twitter" ends as "find_friends_twitter",
        // and an unknown service id falls back to "find_friends".
        if (hasServiceId) {
            if (serviceId.equals(UserListService.FollowSource.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                sourceTag = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "flipboard":
                        sourceTag = "find_friends_flipboard";
                        break;
                    case "twitter":
                        sourceTag = "find_friends_twitter";
                        break;
                    case "weibo":
                        sourceTag = "find_friends_weibo";
                        break;
                    default:
                        sourceTag = "find_friends";
                        break;
                }
            }
        }

        adapter = new UserListAdapter(SuggestedFollowersFragment.this, sourceTag);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The row at index links.size() is the footer,
                // which exists only while hasMore is true. With 20 links, the footer at position
                // 20 becoming fully visible starts the next page.
                int lastFullyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // loadNextPage ignores calls while a request is pending or when there are no more
                // pages, so repeated scroll callbacks send at most one request.
                if (lastFullyVisiblePosition == links.size()) {
                    loadNextPage();
                }
            }
        });

        // Bus events are delivered on the main thread and the subscription is bound to this
        // fragment through LifecycleUtils. The handlers therefore change links and the paging
        // fields on the same thread as the result runnables.
        EventBus.Companion.events()
                .compose(LifecycleUtils.<UserScopedBase>bindToLifecycle(this))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<UserScopedBase>() {
                    @Override
                    public void accept(UserScopedBase userScopedBase) {
                        if (userScopedBase instanceof SectionUpdatedEvent) {
                            Section section = ((SectionUpdatedEvent) userScopedBase).getSection();
                            // Every link whose remote id matches the updated section gets its
                            // follow flag refreshed, because the loop does not stop at the first
                            // match.
                            for (int i = 0; i < links.size(); i++) {
                                FeedSectionLink linkForSection = links.get(i);
                                if (linkForSection.remoteid.equals(section.getRemoteId())) {
                                    linkForSection.isFollowingAuthor = section.isFollowedOrAuthor();
                                }
                            }
                        } else if (userScopedBase instanceof AccountSession) {
                            // service account changed
                            AccountSession event = (AccountSession) userScopedBase;
                            // A change to the account for this list's service reopens paging.
                            // hasMore is set again, a request is sent, and the adapter refresh
                            // brings back the footer row.
                            if (serviceId != null && serviceId.equals(event.getAccount().getService())) {
                                hasMore = true;
                                loadNextPage();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }).subscribe();

        // loadNextPage runs first, so loading is already true when updateEmptyState checks it. The
        // empty view therefore stays hidden during the first request, unless no request was sent.
        loadNextPage();
        updateEmptyState();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The contacts cursor stays open across pages so each page carries on where the last one
        // stopped. It is closed here, never while readContactEmails is reading it.
        synchronized (this) {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    /**
     * Called on a background thread from loadNextPage. Walks contacts in order, adding all
     * non-empty emails of each one, until at least maxCount are gathered. A contact is never
     * split, so the result can exceed maxCount: with maxCount 10 and 9 gathered, a contact with 3
     * emails gives 12. Once the cursor is exhausted or closed, hasMore is cleared on the UI thread.
     */
    public synchronized ArrayList<String> readContactEmails(int maxCount) {
        ArrayList<String> emails = new ArrayList<>();
        // The resolver and the contacts cursor are created on the first call and reused, so each
        // later call continues from the cursor's current position.
        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }
        if (contactsCursor == null) {
            contactsCursor = contentResolver
                    .query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        // Each pass reads one contact. The loop also stops once hasMore is false, which onError or
        // an earlier exhausted cursor sets.
        while (emails.size() < maxCount && hasMore) {
            if (!contactsCursor.isClosed() && contactsCursor.moveToNext()) {
                String id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                // One query per contact, selecting the Email rows whose contact id equals this
                // contact's _ID.
                Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                while (emailCursor.moveToNext()) {
                    String email = emailCursor.getString(
                            emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (!StringUtils.isEmpty(email)) {
                        emails.add(email);
                    }
                }
                emailCursor.close();
            } else {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hasMore = false;
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            }
        }
        return emails;
    }

    @Override
    public void onResult(Map<String, Object> json) {
        List<FeedSectionLink> items = null;
        String pageKey = null;

        // The raw map is turned back into JSON and parsed as UserListResult. If parsing gives
        // null, items and pageKey stay null: nothing is added, and outside the contacts list
        // paging ends.
        UserListResult list = JsonUtils.fromJson(JsonUtils.toJson(json), UserListResult.class);
        if (list != null) {
            items = list.items;
            pageKey = list.pageKey;
        }
        // Runs on the calling thread, before the list state is changed on the UI thread.
        if (awaitingConnectResult) {
            reportConnectUsage(items);
        }
        final List<FeedSectionLink> pageItems = items;
        final String nextKey = pageKey;
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (pageItems != null) links.addAll(pageItems);
                nextPageKey = nextKey;
                // The contacts list keeps paging without a key, because its end comes from
                // readContactEmails clearing hasMore. Example: a flipboard list returning 20 items
                // and no pageKey appends them and removes the footer.
                if (nextPageKey == null && listType != UserListService.FollowSource.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    public void loadNextPage() {
        // The loading flag is cleared only by the onResult or onError runnable, so no second
        // request starts until the first one answers.
        if (hasMore && !loading) {
            loading = true;
            // Contacts are read off the UI thread. The lookup is then sent from the UI thread with
            // that batch, whose size comes from the config limit and can pass it by one contact's
            // extra addresses.
            if (listType == UserListService.FollowSource.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                // need to load the contacts on a background thread.
                FlipboardManager.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<String> emails = readContactEmails(
                                ConfigLoader.loadConfig().getMaxNumberEmailsPerLookupRequest());
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UserListService userListService = FlipboardManager.getInstance().getUserListService();
                                userListService.requestContactFollowers(userId, emails, serviceId, SuggestedFollowersFragment.this);
                            }
                        });
                    }
                });
            } else {
                // Assume that legacy list is from flipboard unless service id says otherwise.
                boolean legacy = serviceId == null || serviceId.equals("flipboard");
                UserListService userListService = FlipboardManager.getInstance().getUserListService();
                userListService.requestUserList(userId, nextPageKey, listType, legacy, serviceId, SuggestedFollowersFragment.this);
            }
        }
    }

    @Override
    public void onError(String errorMessage) {
        if (awaitingConnectResult) {
            reportConnectUsage(null);
        }
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure ends paging until an account change sets hasMore again. It also clears
                // the page key, so a later load starts from the first page.
                loadFailed = true;
                loading = false;
                hasMore = false;
                nextPageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    void updateEmptyState() {
        // The empty view replaces the list only when no links are held and no request is pending.
        if (links.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        boolean isCurrentUser;
        // A failure shows an offline or a general message and hides the action button. Otherwise
        // the message depends on the list type and is set only when userId is the signed-in user.
        if (loadFailed) {
            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                messageView.setText(R.string.find_friends_list_failed_offline);
            } else {
                messageView.setText(R.string.find_friends_list_failed_message);
            }
            actionButton.setVisibility(View.GONE);
        } else {
            isCurrentUser = FlipboardManager.getInstance().getUser().getUid().equals(userId);
            if (listType == UserListService.FollowSource.SUGGESTED_FOLLOWERS) {
                if (isCurrentUser) {
                    boolean serviceNeedsLinking = !StringUtils.isEmpty(serviceId) && !"flipboard".equals(serviceId);
                    boolean serviceIsLinked = FlipboardManager.getInstance().getUser().hasServiceAccount(serviceId);
                    // The current user's service list has three cases. An unlinked service other
                    // than flipboard gets a sign-in button that starts ServiceLoginActivity.
                    // Flipboard or no service id gets the empty-list prompt. A linked service gets
                    // the connect-apps message filled with the service's display name.
                    if (serviceNeedsLinking && !serviceIsLinked) {
                        // user needs to sign in for list.
                        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                        messageView.setText(TextFormatter.formatText(getString(R.string.find_friends_list_not_logged_in_prompt,
                                service.displayName())));
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.findfriends_sign_in_prompt_button_label);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                intent.putExtra("viewSectionAfterSuccess", false);
                                startActivityForResult(intent, 0);
                            }
                        });
                    } else if (!serviceNeedsLinking) {
                        messageView.setText(R.string.find_friends_list_empty_prompt);
                        showConnectPrompt();
                    } else {
                        // need to connect the link
                        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                        messageView.setText(TextFormatter.fillTemplate(FlipboardManager.getInstance().getAppContext()
                                .getString(R.string.connect_apps_prompt_message), service.displayName()));
                        showConnectPrompt();
                    }
                }
            } else if (listType == UserListService.FollowSource.SUGGESTED_FOLLOWERS_FROM_EMAIL && isCurrentUser) {
                messageView.setText(R.string.find_friends_contacts_not_logged_in_prompt);
                showConnectPrompt();
            }
        }
    }
}
