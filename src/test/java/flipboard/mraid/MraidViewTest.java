/*
 * Checks the messages an MRAID ad page receives from MraidView. The recording shadow replaces
 * WebView's evaluateJavascript, so every script the view sends is kept in order instead of run.
 * The test loads an ad, finishes the page by hand and compares the startup sequence. It then
 * hides, shows and moves the view to check the viewability and position updates.
 */
package flipboard.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** J44: an MRAID ad page is told, through mraid.js, that it is ready, its state, viewability, position and size. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MraidViewTest.RecordingWebView.class)
public class MraidViewTest {
    /** Keeps every script the page is given. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The callback is never called, so nothing in the view gets a script result here.
            scripts.add(script);
        }
    }

    @Test
    public void adPageReceivesReadyStateViewabilityPositionAndSize() {
        // The list is static, so it is cleared before this test records into it.
        RecordingWebView.scripts.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MraidView ad = new MraidView(activity);
        activity.setContentView(ad);
        // Idling lets the view finish attaching before the ad is loaded.
        shadowOf(Looper.getMainLooper()).idle();

        ad.loadAd("<div>ad</div>");
        ShadowWebView page = shadowOf(ad.getWebView());
        assertTrue(page.getLastLoadDataWithBaseURL().data.startsWith("<script>window.mraid = "));
        // The bridge script goes in inline, ahead of the ad markup, and nothing is sent until the
        // page reports that it has finished.
        assertTrue(RecordingWebView.scripts.isEmpty());
        // The page never loads by itself here, so the client's finished callback is called
        // directly.
        page.getWebViewClient().onPageFinished(ad.getWebView(), "about:blank");
        assertEquals(List.of(
                "mraid.logLevel = mraid.LogLevelEnum.ERROR;",
                "mraid.setPlacementType(\"inline\")",
                "mraid.setSupports(\"inlineVideo\", true);",
                "mraid.setScreenSize(320, 470)",
                "mraid.setCurrentPosition(0, 0, 320, 470)",
                "mraid.fireStateChangeEvent(\"default\")",
                "mraid.fireReadyEvent()",
                "mraid.fireViewableChangeEvent(true)"), RecordingWebView.scripts);

        RecordingWebView.scripts.clear();
        ad.setVisibility(View.GONE);
        ad.setVisibility(View.VISIBLE);
        // Laying the view out from top 100 to bottom 300 gives a 320 by 200 box at y 100, hence
        // setCurrentPosition(0, 100, 320, 200).
        ad.layout(0, 100, 320, 300);
        assertEquals(List.of(
                "mraid.fireViewableChangeEvent(false)",
                "mraid.fireViewableChangeEvent(true)",
                "mraid.setCurrentPosition(0, 100, 320, 200)"), RecordingWebView.scripts);
    }
}
