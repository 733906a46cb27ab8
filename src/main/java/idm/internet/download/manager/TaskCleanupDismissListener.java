/*
 * Cleans up when the add-download dialog is dismissed. It cancels any pending HTTP call, torrent
 * loader or connect task held in the shared references, stops the executor, and clears the
 * activity's pending dialog. When the restart flag is set, it refreshes the list and reopens the
 * dialog two seconds later.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

import app.download.HttpCall;
import app.download.JsonHelper;
import app.download.ConnectTask;
import app.download.TorrentLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TaskCleanupDismissListener extends DismissListener {
    public final MainActivity activity;
    /**
     * These references are raw, so each one is cast to its concrete type when it is cancelled.
     */
    public final AtomicReference httpCallRef;
    public final AtomicReference loaderRef;
    public final AtomicReference connectTaskRef;
    public final ExecutorService executor;
    public final AtomicBoolean restartFlag;

    public TaskCleanupDismissListener(MainActivity activity, AtomicReference httpCallRef, AtomicReference loaderRef, AtomicReference connectTaskRef, ExecutorService executor, AtomicBoolean restartFlag) {
        super();
        this.activity = activity;
        this.httpCallRef = httpCallRef;
        this.loaderRef = loaderRef;
        this.connectTaskRef = connectTaskRef;
        this.executor = executor;
        this.restartFlag = restartFlag;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        //cancel pending tasks
        try {
            // All three cancels share one try block, so an exception in an earlier cancel leaves
            // the later references uncancelled and uncleared.
            if (httpCallRef.get() != null) {
                ((HttpCall) httpCallRef.get()).cancel();
                // Clearing the reference after cancelling stops another dismiss from cancelling
                // the same object again.
                httpCallRef.set(null);
            }
            if (loaderRef.get() != null) {
                ((TorrentLoader) loaderRef.get()).cancel();
                loaderRef.set(null);
            }
            if (connectTaskRef.get() != null) {
                ((ConnectTask) connectTaskRef.get()).cancel();
                connectTaskRef.set(null);
            }
        } catch (Throwable e) {
        }
        try {
            // shutdownNow interrupts running work and drops queued tasks, so no background job
            // outlives the dialog.
            executor.shutdownNow();
        } catch (Throwable e) {
        }
        // The pending dialog is cleared before any reopen, so reopenDialog starts from an empty
        // slot.
        activity.setPendingDialog(null);
        if (restartFlag.get()) {
            activity.new RefreshTask(false).execute();
            JsonHelper helper = JsonHelper.getInstance();
            // The 2000 ms delay gives the refresh a head start before the dialog reopens.
            helper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.reopenDialog();
                }
            }, 2000);
        }

    }
}
