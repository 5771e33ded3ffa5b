/*
 * Builds a tabbed pager of suggested-people lists, one tab per source: "flipboard" and "twitter"
 * always, plus a contacts tab only when the app holds the READ_CONTACTS permission. newInstance
 * stores the user id and navigation origin in the arguments, onCreate reads them back, and
 * onCreateView builds the source list, the adapter and the tab strip from them. Each tab's page is
 * a SuggestedFollowersFragment that is created lazily and cached by position. It is set up either
 * for contact e-mail lookup or for one service's suggestions. A show_find_friends usage event is
 * sent the first time this instance builds its view.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import flipboard.app.R;
import flipboard.activities.BaseFragment;
import flipboard.gui.tabs.FragmentTabsAdapter;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.UserListService;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public class FindFriendsTabsFragment extends BaseFragment {
    String userId;
    List<String> sourceNames;
    SparseArray<Fragment> pagerFragments;
    private String navFrom;

    /**
     * Zero until the first onCreateView. Any later view creation on the same instance sees a
     * non-zero uptime here and skips the show event.
     */
    private long lastUsageTime = 0;

    /**
     * Use this factory rather than the constructor, because onCreate reads both values from the
     * arguments bundle it fills.
     */
    public static FindFriendsTabsFragment newInstance(String userId, String navFrom) {
        final FindFriendsTabsFragment fragment = new FindFriendsTabsFragment();

        final Bundle args = new Bundle();
        args.putString("argument_user_id", userId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        userId = arguments.getString("argument_user_id");
        navFrom = arguments.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The permission decides the tab count: granted gives three sources, otherwise two.
        // sourceNames is what getCount, the icons and the pages all read.
        if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS,
                getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            sourceNames = Arrays.asList("flipboard", "twitter", UserListService.FollowSource.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
        } else {
            sourceNames = Arrays.asList("flipboard", "twitter");
        }

        // A fresh cache for each view, so pages built for an earlier view are not reused after the
        // view is recreated.
        pagerFragments = new SparseArray<>();
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.find_friends_tabs_fragment, null);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        FragmentTabsAdapter tabsAdapter = new FragmentTabsAdapter(getParentFragmentManager()) {
            @Override
            public int getPageIconResId(int position) {
                final String sourceName = sourceNames.get(position);
                if ("flipboard".equals(sourceName)) {
                    return R.drawable.tab_logo_flipboard;
                } else if ("twitter".equals(sourceName)) {
                    return R.drawable.tab_logo_twitter;
                } else if (UserListService.FollowSource.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(sourceName)) {
                    return R.drawable.tab_logo_send;
                } else if ("weibo".equals(sourceName)) {
                    return R.drawable.tab_logo_weibo;
                } else {
                    return 0;
                }
            }

            @Override
            public int getCount() {
                return sourceNames.size();
            }

            @Override
            public Fragment getFragment(int position) {
                // Pages are built on first request and kept in pagerFragments, so repeated calls
                // for one position return the same fragment.
                Fragment pagerFragment = pagerFragments.get(position);
                if (pagerFragment == null) {
                    pagerFragment = new SuggestedFollowersFragment();
                    final Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putString("uid", userId);
                    String sourceName = sourceNames.get(position);
                    // The contacts tab passes only the e-mail list type. Any other source, such as
                    // "twitter", becomes SUGGESTED_FOLLOWERS with serviceId "twitter".
                    // SuggestedFollowersFragment uses that id to check linking and to pick its
                    // sourceTag.
                    if (sourceName.equals(UserListService.FollowSource.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        fragmentArgs.putString("listType", UserListService.FollowSource.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        fragmentArgs.putString("listType", UserListService.FollowSource.SUGGESTED_FOLLOWERS.name());
                        fragmentArgs.putString("serviceId", sourceName);
                    }
                    pagerFragment.setArguments(fragmentArgs);
                    pagerFragments.put(position, pagerFragment);
                }
                return pagerFragment;
            }
        };

        viewPager.setAdapter(tabsAdapter);

        SlidingTabLayout slidingTabStrip = (SlidingTabLayout) rootView.findViewById(R.id.tab_indicator);
        // Binds the strip to the pager starting at tab 0, with the adapter supplying each tab's
        // icon.
        slidingTabStrip.setViewPager(0, viewPager, tabsAdapter);

        if (lastUsageTime == 0) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.submit();
        }
        lastUsageTime = SystemClock.elapsedRealtime();

        return rootView;
    }
}
