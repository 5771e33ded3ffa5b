/*
 * Gives every DialogCallbacks method an empty body, so a subclass overrides only the events it
 * needs; being abstract, it is used through subclasses or anonymous classes.
 */
package flipboard.gui.dialog;

import androidx.fragment.app.DialogFragment;

public abstract class DialogCallbacksAdapter implements DialogCallbacks {

    @Override
    public void onPositive(DialogFragment dialog) {

    }

    @Override
    public void onNegative(DialogFragment dialog) {

    }

    @Override
    public void onItemSelected(DialogFragment dialog, int position) {

    }

    @Override
    public void onCancel(DialogFragment dialog) {

    }

    @Override
    public void onDismiss(DialogFragment dialog) {

    }

    @Override
    public void onNeutral(DialogFragment dialog) {

    }
}
