/*
 * Shows one request log entry as formatted JSON inside a vertical scroll view that contains a
 * horizontal one, so wide lines can be scrolled sideways. A placeholder text is shown while
 * StringUtils formats the entry on an AsyncTask background thread, and the result replaces the
 * placeholder on the UI thread. setEntry must be called before the view is created, because the
 * task reads the entry field.
 */
package flipboard.gui.requestlog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import flipboard.activities.BaseFragment;
import flipboard.gui.FLTextView;
import flipboard.model.RequestLogEntry;

import flipboard.app.R;
import core.util.StringUtils;

public class RequestLogDetailFragment extends BaseFragment {
    RequestLogEntry entry;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int leftRightPadding = context.getResources().getDimensionPixelSize(R.dimen.content_padding);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(leftRightPadding, leftRightPadding, leftRightPadding, leftRightPadding);
        // Stretches the content to the full height even when the text is shorter than the screen.
        scrollView.setFillViewport(true);


        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        scrollView.addView(horizontalScrollView);

        final FLTextView textView = new FLTextView(context);
        textView.setText("Parsing and formatting json...");
        horizontalScrollView.addView(textView);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs off the UI thread and reads the entry field, so the entry should not be
                // replaced while formatting is in progress.
                return StringUtils.toFormattedJson(entry);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // onPostExecute runs on the UI thread, so the text view can be updated here.
                textView.setText(s);
            }
        }.execute((Void) null);

        return scrollView;
    }

    public void setEntry(RequestLogEntry entry) {
        this.entry = entry;
    }
}
