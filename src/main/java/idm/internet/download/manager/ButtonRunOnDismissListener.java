package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

/**
 * Runs the given runnable every time the dialog is dismissed, whatever caused the dismissal.
 */
public class ButtonRunOnDismissListener extends DismissListener {
    public final Runnable runnable;
    public final DownloadButtonListener outer;
    /**
     * The runnable runs once for each dismissal, so it must cope with being called again if the
     * same dialog is dismissed more than once.
     */
    public ButtonRunOnDismissListener(DownloadButtonListener outer, Runnable runnable) {
        this.outer = outer;
        this.runnable = runnable;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // runnable must be non-null; a null one throws here on dismiss.
        runnable.run();
    }
}
