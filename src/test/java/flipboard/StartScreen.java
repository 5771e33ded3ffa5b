/*
 * Boots the app the way a device launch would and reports what the home screen shows. The launcher
 * activity is set up, the intent it started is taken from its shadow, and that intent is used to
 * build the home activity. The main looper is then drained many times so asynchronous loading can
 * settle. Finally the decor view is measured and laid out at a fixed size, its visible texts are
 * dumped by the recursive print walk, and it is drawn into a bitmap that is saved as a PNG.
 */
package flipboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import flipboard.activities.LaunchActivity;
import flipboard.gui.board.HomeCarouselActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app under Robolectric with the server replacement running, prints what
 * the home screen shows and writes a screenshot to target/start-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Under Robolectric, startActivity only records the intent, so the home screen has to be
        // built from that intent by hand.
        Intent home = shadowOf(launch).getNextStartedActivity();
        HomeCarouselActivity activity = Robolectric.buildActivity(HomeCarouselActivity.class, home).setup().get();
        View root = activity.getWindow().getDecorView();
        // Each round runs posted work and then sleeps 50 ms of real time, giving other threads
        // about 5 s in total to post back to the main looper; idle alone would not wait for them.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exact specs stand in for a display, since no real screen sizes the window; the bitmap
        // below uses the same 1080 by 1920 so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The texts and content descriptions of the shown views, in layout order. */
    private static void print(View view) {
        // An invisible or gone view returns before its children are visited, so texts inside
        // hidden containers are not printed either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getContentDescription() != null) System.out.println("  [" + view.getContentDescription() + "]");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
