/*
 * Runs the stored runnable on every dismissal of its dialog, whatever closed it;
 * StartButtonCallback uses it to continue after the wifi warning.
 */
package acr.browser.lightning.view;

import android.content.DialogInterface;

public class WifiWarningDismissListener extends DismissListener {

    public final StartButtonCallback owner;
    public final Runnable runnable;

    public WifiWarningDismissListener(final StartButtonCallback owner, final Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void onDialogDismiss(final DialogInterface dialog) {
        this.runnable.run();
    }

}
