/*
 * Turns fragment lifecycle callbacks and user-visibility hints into notifyResumed and notifyPaused
 * calls, which log the change and switch FlipAnimator activity on or off for the fragment's view.
 * onResume and onPause notify only when the last stored hint was visible and the parent fragment,
 * if there is one, is shown to the user. Hint changes that arrive while the fragment is resumed
 * notify at once, passing false.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.flip.FlipAnimator;
import flipboard.util.Logger;

public abstract class FragmentVisibilityActivity extends BaseFragment {
    private final String className = getClass().getSimpleName();
    /**
     * Starts true, so a fragment that never receives a hint still notifies on resume and pause.
     */
    private boolean visible = true;

    @Override
    public void onPause() {
        super.onPause();

        Fragment fragment = getParentFragment();

        if (visible && (fragment == null || fragment.getUserVisibleHint()))
            notifyPaused(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isResumed()) {
            if (isVisibleToUser) {
                notifyResumed(false);
            } else {
                notifyPaused(false);
            }
        }

        // Stored after the notify calls. A hint going from true to false while resumed calls
        // notifyPaused(false); a later onPause then sees visible false and does not pause a second
        // time.
        visible = isVisibleToUser;
    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment fragment = getParentFragment();

        if (visible && (fragment == null || fragment.getUserVisibleHint()))
            notifyResumed(true);
    }

    private static final Logger pagesLog = Logger.getLogger("pages");

    /**
     * @param resuming true when called from the resume callback
     */
    public void notifyResumed(boolean resuming) {
        pagesLog.debug("> %s , isResuming: %s", className, resuming);
        // The view is null before creation and after it is destroyed, so the animator is only
        // touched while a view exists.
        View view = getView();
        if (view != null) {
            FlipAnimator.setActive(view, true);
        }
    }

    /**
     * @param pausing true when called from the pause callback
     */
    public void notifyPaused(boolean pausing) {
        pagesLog.debug("  %s < , isPausing: %s", className, pausing);
        View view = getView();
        if (view != null) {
            FlipAnimator.setActive(view, false);
        }
    }
}
