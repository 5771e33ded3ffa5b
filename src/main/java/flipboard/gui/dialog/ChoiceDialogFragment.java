/*
 * Builds a configurable alert dialog. Callers store a title, message, items, buttons and a custom
 * view through setters, and onCreateDialog passes each value that is not null to an
 * FLAlertDialog.AlertDialogBuilder. Item taps and button presses are forwarded to the inherited
 * DialogCallbacks together with this fragment, so one callback object can serve several dialogs.
 * The custom view reference is dropped in onDestroyView and, when a ViewFactory is present, made
 * again on each dialog creation.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.service.FlipboardManager;

/**
 * Dialog fragment built on FLAlertDialog with optional items, custom view and buttons.
 */
public class ChoiceDialogFragment extends BaseDialogFragment {
    /**
     * A null text means the matching button is not added to the dialog.
     */
    private String positiveText, negativeText, neutralText;
    private CharSequence[] items;

    private RecyclerView.Adapter adapter;

    /**
     * single-choice items
     */
    private String[] itemList;
    /**
     * Passed to builder.setGravity, which uses it only for the title's alignment.
     */
    private int gravity = Gravity.START;

    private String title;
    private View customView;
    private int customViewId;
    private ViewFactory viewFactory;
    /**
     * Index shown as checked in itemList when the dialog opens.
     */
    private int selectedIndex;
    /**
     * Passed to builder.setCancelable, which FLAlertDialog maps to autoDismiss, that is, whether
     * button presses close the dialog automatically.
     */
    private boolean cancelable = true;

    public void setDialogCancelable(boolean b) {
        this.cancelable = b;
    }


    protected void setCustomView(View customView) {
        this.customView = customView;
    }

    public void setItems(CharSequence[] items) {
        this.items = items;
    }

    public void setNegativeText(int resId) {
        this.negativeText = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setNeutralText(int resId) {
        this.neutralText = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setPositiveText(int positiveTextResId) {
        this.positiveText = FlipboardManager.getInstance().getAppContext().getString(positiveTextResId);
    }

    public void setItemsWithSelection(String[] itemList, int selectedIndex) {
        this.itemList = itemList;
        this.selectedIndex = selectedIndex;
    }

    public void setTitle(int resId) {
        this.title = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setTitle(String text) {
        this.title = text;
    }

    @Override
    public void onDestroyView() {
        // Drops the view so the retained fragment holds no view of a destroyed dialog;
        // onCreateDialog sets it again from viewFactory if one exists.
        customView = null;
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is the builder's context, so this must run while the fragment is attached.
        FLAlertDialog.AlertDialogBuilder builder = new FLAlertDialog.AlertDialogBuilder(getActivity());
        if (this.title != null) {
            builder.setTitle(this.title);
        }

        builder.setGravity(gravity);

        if (message != null) {
            builder.setMessage(message);
        }
        if (viewFactory != null) {
            // A factory-made view replaces any view stored earlier through setCustomView.
            setCustomView(viewFactory.createView(getActivity()));
        }

        // A positive layout id takes priority over customView; with customViewId 0 the stored view
        // is used, and with neither no custom view is added.
        if (customViewId > 0) {
            builder.setViewId(customViewId);
        } else {
            if (customView != null) {
                builder.setView(customView);
            }
        }

        builder.setCancelable(cancelable);

        // itemList, adapter and items are each applied when present; both item setters pass their
        // array to params.items, so when both arrays are set, items is the array given last.
        if (itemList != null) {
            builder.setSingleChoiceItems(itemList, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks != null) {
                        // which is the position tapped in itemList.
                        callbacks.onItemSelected(ChoiceDialogFragment.this, which);
                    }
                }
            });
        }

        if (adapter != null) {
            builder.setAdapter(adapter);
        }

        if (items != null) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks != null) {
                        // which is the position tapped in items, reported through the same
                        // onItemSelected as single-choice taps.
                        callbacks.onItemSelected(ChoiceDialogFragment.this, which);
                    }
                }
            });
        }

        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks != null) {
                        callbacks.onPositive(ChoiceDialogFragment.this);
                    }
                }
            });
        }

        if (neutralText != null) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks != null) {
                        callbacks.onNeutral(ChoiceDialogFragment.this);
                    }
                }
            });
        }

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks != null) {
                        callbacks.onNegative(ChoiceDialogFragment.this);
                    }
                }
            });
        }

        FLAlertDialog alertDialog = builder.create();
        // Applied to the built dialog, separately from cancelable, which only controls automatic
        // dismissal on button presses.
        alertDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return alertDialog;
    }

    /**
     * Supplies the custom view with the current activity each time onCreateDialog runs, instead of
     * one View instance reused across dialogs.
     */
    public interface ViewFactory {
        View createView(Context context);
    }
}
