/*
 * Receives dialog fragment events: button presses, item selection by index, cancel and dismiss,
 * each with the fragment that raised it.
 */
package flipboard.gui.dialog;

import androidx.fragment.app.DialogFragment;

public interface DialogCallbacks {
    public void onPositive(DialogFragment dialog);
    public void onNegative(DialogFragment dialog);
    public void onItemSelected(DialogFragment dialog, int index);
    public void onCancel(DialogFragment dialog);
    public void onDismiss(DialogFragment dialog);
    public void onNeutral(DialogFragment dialog);
}
