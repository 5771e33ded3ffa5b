/*
 * Wraps the Material Dialogs library behind an AlertDialog-style builder. AlertDialogBuilder
 * forwards each setter to AlertParams, a MaterialDialog.Builder subclass that applies the app
 * typefaces and accent color when it is constructed. create() calls AlertParams.build(), which
 * installs a ButtonCallback that routes presses to the stored DialogInterface.OnClickListener for
 * each button, then constructs the FLAlertDialog. Builder state is read only inside build(), so
 * all setters must run before create(). The dialog itself only changes window focus flags when it
 * is created.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import flipboard.app.R;
import flipboard.service.FlipboardManager;

/**
 * Custom alert dialog. Displays an optional message/view inside a scroll view by default.
 *
 */
public class FLAlertDialog extends MaterialDialog {

    /**
     * Protected, so instances come from AlertParams.build().
     */
    protected FLAlertDialog(AlertParams param) {
        super(param);
    }

    /**
     * Convert gravity value to alignment value
     */
    static GravityEnum toAlignment(int gravity) {
        // Example: Gravity.CENTER_HORIZONTAL gives CENTER, while Gravity.LEFT or a combined value
        // such as START|TOP matches no case, so it is logged and falls back to START.
        switch (gravity) {
            case Gravity.START:
                return GravityEnum.START;
            case Gravity.END:
                return GravityEnum.END;
            case Gravity.CENTER:
            case Gravity.CENTER_HORIZONTAL:
                return GravityEnum.CENTER;
        }
        Log.e("FLAlertDialog", "Invalid gravity param");
        return GravityEnum.START;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the dialog take focus so that its inputs can show the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public static class AlertDialogBuilder {

        private final AlertParams params;
        private final Context context;

        public AlertDialogBuilder(Context context) {
            // The same context is kept to resolve string resources in the int overloads of the
            // button setters.
            params = new AlertParams(context);
            this.context = context;

            params.typeface(FlipboardManager.getInstance().getTitleTypeface(), FlipboardManager.getInstance().getBodyTypeface());
            // The accent is given as a resource id for all three buttons; the AlertParams
            // constructor has already set the positive color from the same resource, so both
            // settings name the same color.
            int accentColor = R.color.dialog_accent;
            params.positiveColorRes(accentColor);
            params.negativeColorRes(accentColor);
            params.neutralColorRes(accentColor);
        }

        public FLAlertDialog create() {
            // Every call builds a new dialog from the current params, and the button callback is
            // attached inside build().
            return params.build();
        }

        public AlertDialogBuilder setAdapter(RecyclerView.Adapter adapter) {
            params.adapter(adapter, null);
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            // Cancelable sets autoDismiss, whether a button press closes the dialog by itself; it
            // does not change back-key cancellation.
            params.autoDismiss(cancelable);
            return this;
        }

        public AlertDialogBuilder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
            this.params.items(items);
            this.params.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
                    // Only the position i is forwarded as which; the item text is dropped.
                    listener.onClick(dialog, i);
                }
            });
            return this;
        }

        public AlertDialogBuilder setMessage(int resId) {
            params.content(resId);
            return this;
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            params.title(title);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            // Resolves the text through the builder's context, then uses the CharSequence overload
            // so the listener is stored in one place only.
            this.setNegativeButton(this.context.getString(textResId), listener);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.negativeText(text);
            // Read only when build() runs, so a listener set after create() does not reach a
            // dialog already built.
            this.params.negativeListener = listener;
            return this;
        }

        public AlertDialogBuilder setNeutralButton(int textResId, DialogInterface.OnClickListener listener) {
            this.setNeutralButton(this.context.getString(textResId), listener);
            return this;
        }

        public AlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.neutralText(text);
            this.params.neutralListener = listener;
            return this;
        }

        public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.params.cancelListener(listener);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.setPositiveButton(this.context.getString(textId), listener);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.positiveText(text);
            this.params.positiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener listener) {
            this.params.items(items);
            // Makes the library report each tap as it happens instead of only when the positive
            // button is pressed.
            this.params.alwaysCallSingleChoiceCallback();
            this.params.itemsCallbackSingleChoice(checkedItem, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    listener.onClick(dialog, which);
                    // Returning true accepts the tapped item as the new selection.
                    return true;
                }
            });
            return this;
        }

        public AlertDialogBuilder setTitle(int resId) {
            params.title(resId);
            return this;
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            params.content(message);
            return this;
        }

        public AlertDialogBuilder setGravity(int gravity) {
            // Only the title alignment follows the gravity; the content keeps its default
            // alignment.
            params.titleGravity(toAlignment(gravity));
            return this;
        }

        public AlertDialogBuilder setViewId(int id) {
            // Inflated with no parent, so layout_ attributes on the layout's root view are not
            // applied.
            View view = View.inflate(context, id, null);
            setView(view);
            return this;
        }

        public AlertDialogBuilder setView(View view) {
            // Views that scroll on their own (ScrollView, AdapterView, WebView) get false and are
            // added as they are; any other view, such as a LinearLayout, gets true, and the
            // library places it inside its own scroll view.
            boolean fixedSize = !(view instanceof ScrollView) && !(view instanceof AdapterView) && !(view instanceof WebView);
            params.customView(view, fixedSize);
            return this;
        }

        public FLAlertDialog show() {
            // Builds a new dialog and shows it at once; the returned dialog can be kept to dismiss
            // it later.
            final FLAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    private static class AlertParams extends MaterialDialog.Builder {

        /**
         * Stay null until the matching builder setter runs; build() checks them to decide whether
         * a button callback is needed.
         */
        DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnClickListener negativeListener = null;
        DialogInterface.OnClickListener neutralListener = null;

        public AlertParams(Context context) {
            super(context);
            this.typeface(FlipboardManager.getInstance().getTitleTypeface(), FlipboardManager.getInstance().getBodyTypeface());
            int color = R.color.dialog_accent;
            // The color resource is resolved to a color int before being applied to the positive button and
            // stacked items.
            int mdTitleColor = ContextCompat.getColor(context, color);
            // The resolved color is used for the positive button text and for list item text.
            this.positiveColor(mdTitleColor);
            int mdStackedItemColor = ContextCompat.getColor(context, color);
            this.itemsColor(mdStackedItemColor);
        }

        /**
         * Routes button clicks to the set listeners; without a listener the dialog is
         * dismissed unless it dismisses itself automatically.
         */
        public FLAlertDialog build() {
            // When no button has a listener, no ButtonCallback is installed and button presses are
            // left to the library's default handling.
            if (this.positiveListener != null || this.negativeListener != null || this.neutralListener != null) {
                this.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // When a listener is set it is called instead of dismiss() here, so
                        // closing the dialog then depends on the listener or autoDismiss.
                        if (FLAlertDialog.AlertParams.this.negativeListener != null) {
                            // The platform's button constant is passed as which, for example
                            // BUTTON_NEGATIVE here, as with a standard AlertDialog listener.
                            FLAlertDialog.AlertParams.this.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        } else if (!FLAlertDialog.AlertParams.this.autoDismiss) {
                            // This branch runs only when another button has a listener, because
                            // the callback is installed only in that case.
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        if (FLAlertDialog.AlertParams.this.neutralListener != null) {
                            FLAlertDialog.AlertParams.this.neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        } else if (!FLAlertDialog.AlertParams.this.autoDismiss) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (FLAlertDialog.AlertParams.this.positiveListener != null) {
                            FLAlertDialog.AlertParams.this.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        } else if (!FLAlertDialog.AlertParams.this.autoDismiss) {
                            dialog.dismiss();
                        }
                    }

                });
            }

            // The builder itself is handed to the dialog constructor, so every setting above,
            // including the button callback, takes effect there.
            return new FLAlertDialog(this);
        }
    }
}
