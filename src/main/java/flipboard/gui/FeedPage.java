/*
 * Lets the home screen take a page's view and tell the page when it is shown or hidden.
 */
package flipboard.gui;

import android.os.Bundle;
import android.view.View;

/** A page of the home screen's bottom navigation: its view, told when it is shown and hidden. */
public interface FeedPage {
    View getView();

    void onPageShown(Bundle savedInstanceState, String pageLoad);

    void onPageHidden();
}
