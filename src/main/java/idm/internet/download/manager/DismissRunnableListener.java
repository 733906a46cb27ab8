/*
 * Turns a dialog dismissal into a Runnable call: each dismiss callback runs the stored runnable on
 * the thread that delivers that callback.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

public class DismissRunnableListener extends DismissListener {
    public final Runnable runnable;
    public final MainActivity activity;

    public DismissRunnableListener(MainActivity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialogInterface) {
        runnable.run();
    }
}
