/*
 * Lists the recorded network requests from RequestLogRepository, each row showing the URL and its
 * formatted start time. showLogs copies the entries, builds an adapter over that copy and attaches
 * click and long-click listeners that index the same copy. A tap replaces the fragment container
 * with a RequestLogDetailFragment for the entry and adds it to the back stack, and a long press
 * copies the URL to the clipboard. The refresh menu item reads the repository again and runs
 * showLogs with the new entries.
 */
package flipboard.gui.requestlog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import flipboard.activities.BaseFragment;
import flipboard.gui.FLStaticTextView;
import flipboard.io.RequestLogRepository;
import flipboard.model.RequestLogEntry;
import flipboard.util.DateFormatter;

import flipboard.app.R;
import core.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestLogFragment extends BaseFragment {
    private ListView listView;

    private void showLogs(final List<RequestLogEntry> list) {
        // Snapshot copy: the adapter and both listeners index this list, so a change in the
        // repository's list cannot make positions disagree with getCount until showLogs runs
        // again.
        final List<RequestLogEntry> entries = new ArrayList<RequestLogEntry>(list);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public RequestLogEntry getItem(int position) {
                return entries.get(position);
            }

            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, so ids are not stable across refreshes.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Row row;
                // A new row inflates the layout once and caches its two text views in a Row tag;
                // recycled views reuse that tag instead of looking the views up again.
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.list_row, null);
                    row = new Row();
                    convertView.setTag(row);
                    row.urlText = convertView.findViewById(R.id.title_text);
                    row.urlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    // Up to 8 lines at 14sp, so long URLs wrap instead of being cut off at one
                    // line.
                    row.urlText.setMaxLines(8);
                    row.timeText = convertView.findViewById(R.id.subtitle_text);
                    // The subtitle view is made visible so it can show the request's start time.
                    row.timeText.setVisibility(View.VISIBLE);
                } else {
                    row = (Row) convertView.getTag();
                }

                RequestLogEntry entry = getItem(position);
                row.urlText.setText(entry.url);
                // The entry's startTimeUTC value is formatted for display with the activity as
                // context.
                row.timeText.setText(DateFormatter.format(getActivity(), entry.startTimeUTC));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the same snapshot as the adapter, so the position always matches the
                // row that was tapped.
                RequestLogEntry entry = entries.get(position);

                RequestLogDetailFragment fragment = new RequestLogDetailFragment();
                fragment.setEntry(entry);
                // Uses the manager holding this fragment, so the detail view replaces whatever
                // occupies fragment_container, which the host must provide.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                // Adding to the back stack lets the back key return to this list.
                transaction.addToBackStack("single log entry");
                transaction.commit();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ViewUtils.copyToClipboard(getActivity(), entries.get(position).url);
                Toast.makeText(getActivity(), "URL copied to clipboard.", Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press so it does not also count as a click.
                return true;
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.request_log, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // The root of the list_view layout must be a ListView, or this cast throws.
        listView = (ListView) View.inflate(inflater.getContext(), R.layout.list_view, null);
        List<RequestLogEntry> list = RequestLogRepository.instance.getEntries();
        showLogs(list);
        // Required for onCreateOptionsMenu to be called, which adds the refresh item.
        setHasOptionsMenu(true);
        return listView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Each refresh builds a new adapter and attaches new listeners to the same ListView.
            showLogs(RequestLogRepository.instance.getEntries());
        }
        return true;
    }

    /**
     * Holds the two text views of one row, cached in the row view's tag.
     */
    static class Row {
        FLStaticTextView urlText;
        FLStaticTextView timeText;
    }
}
