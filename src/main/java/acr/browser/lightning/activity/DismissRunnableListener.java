/*
 * Dialog dismiss listener that runs the stored Runnable whenever the dialog closes, so the
 * deferred action fires whichever way the dialog was dismissed.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

public class DismissRunnableListener extends DismissListener {
    public final DownloadClickListener clickListener;
    public final Runnable runnable;

    public DismissRunnableListener(DownloadClickListener listener, Runnable runnable2) {
        super();
        clickListener = listener;
        runnable = runnable2;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialogInterface) {
        runnable.run();
    }
}
