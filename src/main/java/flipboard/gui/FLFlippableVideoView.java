/*
 * Wraps a player controller and turns its callbacks into VideoStateMessage values pushed on one
 * PublishSubject. A URL binds the controller and a null URL clears it; setPageActive and play
 * switch the controller on only while a URL is set, posting Preparing first. onMeasure sizes the
 * view from the dimensions given to setVideoDimensions.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import common.util.page.PageActiveListener;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * A card's inline video: a muted player that is made while its page is active and starts by
 * itself when autoplay is on, else on a tap. Reports its state on [getVideoStateObservable].
 */
public class FLFlippableVideoView extends FrameLayout implements PageActiveListener {
    public enum VideoState { Preparing, Buffering, Buffered, Playing, Paused, Stopped, Error }

    public static class VideoStateMessage {
        public final VideoState state;

        VideoStateMessage(VideoState state) {
            this.state = state;
        }

        public VideoState getState() {
            return state;
        }
    }

    private final VideoPlayerController controller;
    /**
     * A PublishSubject replays nothing, so a subscriber sees only the states posted after it
     * subscribes.
     */
    private final PublishSubject<VideoStateMessage> states = PublishSubject.create();
    private String videoUrl;
    private boolean looping;
    private boolean autoPlay;
    private int videoWidth;
    private int videoHeight;

    private final VideoPlayerController.PlaybackCallbacks callbacks = new VideoPlayerController.PlaybackCallbacks() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Every change of the playing flag posts a state: true gives Playing, false gives
            // Paused.
            post(isPlaying ? VideoState.Playing : VideoState.Paused);
        }

        @Override
        public void onProgress(float percentage, long durationMs) {
        }

        @Override
        public void onBufferingComplete() {
            post(VideoState.Buffered);
        }

        @Override
        public void onSessionEnd(long totalPlayTime, int bufferCount) {
            post(VideoState.Stopped);
        }
    };

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = VideoPlayerController.Companion.create(this);
    }

    private void post(VideoState state) {
        states.onNext(new VideoStateMessage(state));
    }

    public Observable<VideoStateMessage> getVideoStateObservable() {
        return states;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        // Each bind passes the same callbacks object, so states from any URL reach the same
        // subject.
        if (videoUrl != null) controller.bind(videoUrl, callbacks);
        else controller.clear();
    }

    public boolean getLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setVideoDimensions(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    public boolean setPageActive(boolean active) {
        // Preparing is posted only when the page turns active with a URL set; going inactive posts
        // nothing here.
        if (active && videoUrl != null) post(VideoState.Preparing);
        // Without a URL the controller is told inactive even for an active page.
        controller.setActive(active && videoUrl != null);
        return true;
    }

    public void play() {
        // Goes through the page-active path, so it also posts Preparing, and without a URL it only
        // tells the controller inactive.
        setPageActive(true);
    }

    public void pause() {
        controller.pausePlayback(true);
    }

    /** Takes the video's aspect ratio when the height is not given exactly. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs only when both video dimensions are positive and the parent does not fix the
        // height; an exact height is kept as given.
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Example: width 1080 for a 1920 by 1080 video gives 1080 * 1080 / 1920 = 607 pixels.
            int height = MeasureSpec.getSize(widthMeasureSpec) * videoHeight / videoWidth;
            // Under an AT_MOST limit of 500, the 607 becomes 500.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
