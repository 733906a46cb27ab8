/*
 * Adapts a Runnable to a dialog dismiss callback: each time onDialogDismiss is called, the stored
 * runnable runs; the ClickListener is kept alongside it.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

public class RunOnDismissListener extends DismissListener {
    public final Runnable runnable;
    public final ClickListener clickListener;

    public RunOnDismissListener(ClickListener clickListener, Runnable runnable) {
        this.clickListener = clickListener;
        this.runnable = runnable;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialogInterface) {
        runnable.run();
    }
}
