package flipboard;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;
import androidx.appcompat.view.ContextThemeWrapper;
import flipboard.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own layout inflates under the app's theme and its views are found by id. */
@RunWith(RobolectricTestRunner.class)
public class HarnessTest {
    @Test
    public void bottomNavLayoutInflatesUnderAppTheme() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.bottom_nav_ui, null);
        assertNotNull(root.findViewById(R.id.bottom_nav_ui_view_flipper));
        assertNotNull(root.findViewById(R.id.bottom_nav_ui_bottom_nav));
    }
}
