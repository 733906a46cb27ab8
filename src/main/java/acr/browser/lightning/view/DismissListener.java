package acr.browser.lightning.view;

import android.content.DialogInterface;

/**
 * The final onDismiss routes every dismissal to onDialogDismiss, so subclasses override that
 * method instead.
 */
public class DismissListener implements DialogInterface.OnDismissListener {

    @Override
    public final void onDismiss(DialogInterface v) {
        onDialogDismiss(v);
    }

    /**
     * Called on dialog dismiss.
     * @param dialog that got dismissed.
     */
    public void onDialogDismiss(DialogInterface dialog) {
        // Do nothing
    }
}
