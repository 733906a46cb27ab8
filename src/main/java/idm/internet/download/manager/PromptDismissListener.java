package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Closes the given prompt dialog whenever the dismiss callback fires.
 */
public class PromptDismissListener extends DismissListener {
    public final MainActivity activity;
    public final MaterialDialog dialog;

    /**
     * Every callback closes this stored dialog, so each listener instance serves one prompt.
     */
    public PromptDismissListener(MainActivity activity, MaterialDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // This dismisses the stored dialog, not the dialog passed as the callback parameter.
        this.dialog.dismiss();
    }
}
