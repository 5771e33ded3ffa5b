/*
 * Common base for the app's dialog fragments. Subclasses read the shared message, callbacks and
 * cancelOnTouchOutside fields when they build their dialog in onCreateDialog, so these setters
 * must run before the dialog is created. This class forwards cancel and dismiss events to the
 * registered DialogCallbacks, keeps show from propagating a RuntimeException, routes dismiss
 * through an activity check, and adds a boolean launch extra to every intent started from the
 * fragment.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;
import flipboard.util.AccountUtil;
import flipboard.util.ErrorLogger;

abstract public class BaseDialogFragment extends DialogFragment {

    /**
     * May stay null; every forwarding site checks it before calling.
     */
    DialogCallbacks callbacks;
    String message;
    /**
     * Read by subclasses when they create their dialog, so changing it afterwards does not affect
     * a dialog already built.
     */
    boolean cancelOnTouchOutside = true;
    public BaseDialogFragment() {
        // Retaining the instance keeps the values set through the setters when the activity is
        // recreated; it is also the condition onDestroyView checks before detaching the dismiss
        // listener.
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        AccountUtil.trace("FLDialogFragment:show");


        // A RuntimeException from showing is always swallowed; it is reported only when
        // manager.isStateSaved() returns false.
        try {
            super.show(manager, tag);
        } catch (RuntimeException e) {
            if (!manager.isStateSaved()) {
                ErrorLogger.logException(e, null);
            }
        }

    }

    public void setCancelOnTouchOutside(boolean b) {
        cancelOnTouchOutside = b;
    }

    public void setMessage(int resId) {
        // The resource is turned into a String immediately through the application context, so the
        // field always holds text, never a resource id.
        message = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setMessage(String text) {
        message = text;
    }

    public void setCallbacks(DialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Shows the dialog only while the activity is alive.
     */
    public void showIfAlive(FlipboardActivity context, String tag) {
        // A null or no longer alive activity skips showing silently, with nothing logged.
        if (context != null && context.isAlive()) {
            show(context.getSupportFragmentManager(), tag);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, the dialog's dismiss listener is removed before the view is
        // torn down, so destroying the dialog during recreation does not reach onDismiss and call
        // callbacks.onDismiss as if the user had closed it.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void startActivity(Intent intent) {
        // The same boolean extra is added in startActivityForResult, so both ways of starting an
        // activity from this fragment carry it.
        intent.putExtra("launched_by_flipboard_activity", true);
        super.startActivity(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callbacks != null) {
            callbacks.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callbacks != null) {
            callbacks.onDismiss(this);
        }
    }

    @Override
    public void dismiss() {
        // Every plain dismiss goes through dismissAllowingStateLoss, so it cannot fail because
        // state was already saved and it also gets the activity check there.
        dismissAllowingStateLoss();
    }

    /**
     * Dismisses only while the fragment is attached to an activity.
     */
    @Override
    public void dismissAllowingStateLoss() {

        AccountUtil.trace("FLDialogFragment:dismissAllowingStateLoss");

        // The host must be a FlipboardActivity, otherwise this cast throws ClassCastException.
        FlipboardActivity activity = (FlipboardActivity) getActivity();
        // When the fragment is detached, getActivity() returns null and the call does nothing.
        if (activity != null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("launched_by_flipboard_activity", true);
        super.startActivityForResult(intent, requestCode);
    }
}
