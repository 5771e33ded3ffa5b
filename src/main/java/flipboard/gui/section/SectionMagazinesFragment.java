/*
 * Shows the magazines of one section in a vertical list and opens a magazine when its row is
 * tapped. newInstance packs the section id and navigation origin into the arguments. onCreate
 * resolves the id to a Section through the current user, and onCreateView builds the list and
 * subscribes to the section's sidebar groups. Each emission replaces the list contents with the
 * items of the first group that has items and is marked for magazine usage.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import flipboard.activities.BaseFragment;
import flipboard.gui.section.target.MagazineListAdapter;
import flipboard.gui.section.target.SectionSource;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardNavigator;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

public class SectionMagazinesFragment extends BaseFragment {
    String navFrom;
    private Section section;

    public static SectionMagazinesFragment newInstance(String sectionId, String navFrom) {
        final SectionMagazinesFragment fragment = new SectionMagazinesFragment();

        final Bundle args = new Bundle();
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            navFrom = arguments.getString("argument_nav_from");
            String sectionId = arguments.getString("argument_section_id");

            // Looks up or creates the user's Section for this id. onCreateView subscribes to this
            // section, so the fragment needs arguments carrying a section id before it is created.
            section = FlipboardManager.getInstance().getUser().findOrCreateSection(sectionId, null, null, null, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final MagazineListAdapter magazineListAdapter = new MagazineListAdapter(recyclerView, false, false, null);
        magazineListAdapter.setItemClickListener(new MagazineListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(SectionSource item) {
                // Items given to this adapter come from feedItemListToMagazineList, and the click
                // handler treats each one as a MagazineSource to reach its magazine.
                FlipboardNavigator.openMagazine(getActivity(), ((SectionSource.MagazineSource)item).getMagazine(), navFrom);
            }
        });
        recyclerView.setAdapter(magazineListAdapter);

        section.observeSidebarGroups().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup sidebarGroup : sidebarGroups) {
                        // Groups without items or of another usage type are skipped, and only the
                        // first match fills the list. An emission with no match leaves the
                        // previous items in place.
                        if (sidebarGroup.items != null && sidebarGroup.isMagazineUsageType()) {
                            magazineListAdapter.setItems(ConversionHelper.feedItemListToMagazineList(sidebarGroup.items));
                            break;
                        }
                    }
                }

            }
        });

        return recyclerView;
    }
}
