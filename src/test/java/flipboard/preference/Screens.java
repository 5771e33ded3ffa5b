/*
 * Test helpers that host a fragment in a bare AppCompatActivity and then act on it only through
 * its views, so clicks reach the same listeners a tap would. open adds the fragment and drains the
 * main looper. click finds a preference by title, scrolls the list to that preference's adapter
 * position and clicks the bound row. The dialog helpers always work on the most recently shown
 * dialog, so they must run after the step that opens it. Every action ends with idle, so the work
 * it posted finishes before the caller asserts.
 */
package flipboard.preference;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Opens a screen's fragment in a plain activity and works its rows and dialogs as a user does. */
final class Screens {
    static <F extends Fragment> F open(F fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first by exact title text, checking each row before descending into it when
     * it is a group. It returns null when no title matches, and on duplicate titles the first
     * match in screen order wins.
     */
    static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.contentEquals(p.getTitle())) return p;
            Preference inner = p instanceof PreferenceGroup ? find((PreferenceGroup) p, title) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static Preference find(PreferenceFragmentCompat fragment, String title) {
        return find(fragment.getPreferenceScreen(), title);
    }

    /** Taps the row showing this title. */
    static Preference click(PreferenceFragmentCompat fragment, String title) {
        Preference preference = find(fragment, title);
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(preference);
        // A row has a view holder only once it has been scrolled into view and laid out. Without
        // this scroll and the idle after it, findViewHolderForAdapterPosition could return null.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return preference;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Picks the item with this text in the open dialog's list. */
    static void choose(String item) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.contentEquals((CharSequence) list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    static void type(String text) {
        ((EditText) dialog().findViewById(flipboard.app.R.id.edit_text)).setText(text);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
