/*
 * Plays a YouTube video for a feed item inside a player fragment and reacts to the player's
 * initialisation, fullscreen and playback callbacks, which it implements itself. onCreate reads
 * the video id, strips any query part, creates the player fragment and adds it to the container.
 * On successful initialisation the player is kept, given listeners and, unless restored, loaded
 * with the video. Fullscreen changes toggle the toolbar and system UI, a pinch on large screens
 * closes the activity, and finish posts how long the item was viewed. A user-recoverable
 * initialisation error shows a dialog, and when its result comes back initialisation runs again.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import flipboard.app.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import core.util.ViewUtils;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.ItemViewDurationEvent;
import flipboard.gui.section.SectionEvents;
import flipboard.model.FeedItem;
import flipboard.usage.UsageHelper;
import flipboard.service.FlipboardManager;
import flipboard.util.Logger;
import flipboard.util.PlayerFragmentFactory;

public class YouTubePlayerActivity extends SectionItemActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    private static Logger log = PlayerFragmentFactory.log;

    private Dialog errorDialog;
    private double pinchStartDistance;
    private double pinchDistance;
    private YouTubePlayer player;
    /**
     * Comes from the log_usage extra and gates both the opened report in onCreate and the viewed
     * report in onDestroy.
     */
    private boolean logUsage;
    private YouTubePlayerSupportFragment playerFragment;
    private String videoId;
    private FLToolbar toolbar;
    /**
     * Last value from onFullscreen; onPlaying reads it to reapply the matching system UI state.
     */
    boolean fullscreen = false;

    private void setupToolbar() {
        toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.configureNavigation(true, !hideUpButton, null);
        Menu menu = toolbar.getMenu();
        // The menu is populated only when a feed item was resolved; otherwise the toolbar shows
        // navigation only. The last argument is false when the activity was opened from a briefing
        // or restrictedMode is on.
        if (feedItem != null) {
            FeedItem primaryItem = feedItem.getPrimaryItem();
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.populateMenu(section, primaryItem, true, true, feedItem, "detail", !openedFromBriefing && !restrictedMode);
            super.onCreateOptionsMenu(menu);
        }
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        player.addFullscreenControlFlag(8);
        player.addFullscreenControlFlag(4);
        player.setOnFullscreenListener(this);
        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPaused() {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onBuffering(boolean isPlaying) {
            }

            @Override
            public void onPlaying() {
                if (fullscreen) {
                    // Reapplies the system UI state for the last value stored by onFullscreen(), so the
                    // player cannot leave it out of sync.
                    ViewUtils.hideSystemUi(YouTubePlayerActivity.this);
                } else {
                    ViewUtils.showSystemUi(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onSeekTo(int state) {
            }
        });
        // Only a fresh initialisation loads videoId; a restored player is left as it was.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pinch-to-close applies only on large screens; on other screens events go straight to the
        // superclass.
        if (FlipboardManager.getInstance().isLargeScreen()) {
            int action = ev.getAction();
            if (ev.getPointerCount() >= 2) {
                float x = Math.abs(ev.getX(0) - ev.getX(1));
                float y = Math.abs(ev.getY(0) - ev.getY(1));
                // Straight-line distance between the first two pointers, recomputed on every
                // multi-pointer event so it tracks the latest spread.
                pinchDistance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            }
            // The start distance is captured when the second finger goes down.
            if ((ev.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN) || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                pinchStartDistance = pinchDistance;
            }
            if (action == MotionEvent.ACTION_UP || ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
                // Closes when a finger lifts and the spread is at most 10% above its start. With a
                // start of 200 px, an end of 210 gives 210 ≤ 220 and the activity closes; an end
                // of 300 resets the start to 0, so closing needs a fresh second-finger-down. The
                // check for a start above 0 keeps single-finger taps from closing.
                if (pinchStartDistance > 0 && pinchDistance <= pinchStartDistance * 1.1) {
                    finish();
                    return true;
                } else {
                    pinchStartDistance = 0;
                }
            }
            // Events with more than one pointer never reach the views below.
            if (ev.getPointerCount() > 1) {
                return false;
            }
            // An IllegalArgumentException from dispatching to child views is logged, and the event
            // is reported as not handled.
            try {
                return super.dispatchTouchEvent(ev);
            } catch (IllegalArgumentException iae) {
                Logger.main.errorException(iae);
            }
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void finish() {
        Intent returnIntent = new Intent();
        // Adds the current run to the accumulated active time when resumeTimestamp is set. For
        // example, 5000 ms accumulated plus a resume 3000 ms ago gives 8000.
        long totalTime = accumulatedActiveTime;
        if (resumeTimestamp > 0) {
            totalTime += System.currentTimeMillis() - resumeTimestamp;
        }
        // The duration event is posted only when a section was resolved.
        if (section != null) {
            SectionEvents.bus.post(new ItemViewDurationEvent(section.getRemoteId(), totalTime));
        }
        setResult(3, returnIntent);
        super.finish();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorResult) {
        if (errorResult.isUserRecoverableError()) {
            // Does not open a second dialog while one is showing. Request code 1 links the
            // dialog's result to onActivityResult.
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = errorResult.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            // A non-recoverable error shows a long toast built from the format string and the
            // result's toString.
            String errorMessage = String.format(getString(R.string.youtubeErrorFormat),
                    errorResult.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFullscreen(boolean _fullscreen) {
        fullscreen = _fullscreen;
        // On entering fullscreen the toolbar is hidden before the system UI; on leaving, the
        // system UI comes back before the toolbar.
        if (_fullscreen) {
            hideToolbar();
            ViewUtils.hideSystemUi(this);
        } else {
            ViewUtils.showSystemUi(this);
            showToolbar();
        }
    }

    @Override
    protected void applyExitTransition() {
        overridePendingTransition(0, R.anim.exit_animation);
    }

    @Override
    public android.view.View getContentView() {
        return findViewById(R.id.playerContainer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When the recovery flow returns, the dialog is dismissed and cleared, and the existing
        // fragment is initialised again with this activity as the listener.
        if (requestCode == 1) {
            Logger.main.debug("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.debug("creating YouTubePlayerActivity");

        // Closes when no item was resolved and the intent carries no extras at all.
        if (feedItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }

        setFullscreenMode(true);
        setContentView(R.layout.activity_youtube_player);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();

        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("youtube_video_id"))
            videoId = extras.getString("youtube_video_id");

        if (videoId != null) {
            // remove ? and parameters
            int questionMarkIndex = videoId.indexOf('?');
            if (questionMarkIndex >= 0)
                videoId = videoId.substring(0, questionMarkIndex);
        }

        if ((videoId == null) && (feedItem == null))
            finish();

        if (playerFragment == null)
            playerFragment = PlayerFragmentFactory.createPlayerFragment(this);

        if (extras != null) {
            // The opened report is sent only when log_usage is true and a feed item exists.
            String fromNav = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);
            if (logUsage && feedItem != null)
                UsageHelper.reportItemOpened(this.feedItem, section, fromNav, null, null);
        }

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.playerContainer, playerFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // The player is released and nulled before the usage report and the superclass teardown.
        if (player != null) {
            player.release();
            player = null;
        }
        if (logUsage && (feedItem != null))
            UsageHelper.reportItemViewed(feedItem, section, false, 1, 1, accumulatedActiveTime, null, null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Pauses only while playing. An IllegalStateException from the player is logged, so
            // super.onPause still runs.
            if ((player != null) && player.isPlaying()) player.pause();
        } catch (IllegalStateException ise) {
            Logger.main.errorException(ise);
        }
        super.onPause();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // does not call super
    }

    @Override
    public String getNavigationId() {
        return "item_youtube";
    }

}
