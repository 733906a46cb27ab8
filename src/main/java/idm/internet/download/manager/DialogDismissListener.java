/*
 * Tears down the work behind a download dialog when it is dismissed. It cancels any HTTP call,
 * torrent loader or connect task still held in the shared references, stops the executor and
 * clears the downloader's active dialog. It calls finish on the downloader only if the shared flag
 * is set.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

import app.download.HttpCall;
import app.download.ConnectTask;
import app.download.TorrentLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DialogDismissListener extends DismissListener {

    public final Downloader downloader;
    /**
     * These references are raw, so each is cast to its expected type on dismiss; a value of
     * another type throws inside the guarded block and is swallowed.
     */
    public final AtomicReference httpCallRef;
    public final AtomicReference torrentLoaderRef;
    public final AtomicReference connectTaskRef;
    public final ExecutorService executor;
    public final AtomicBoolean finishFlag;

    public DialogDismissListener(Downloader downloader, AtomicReference httpCallRef, AtomicReference torrentLoaderRef,
                                 AtomicReference connectTaskRef, ExecutorService executor, AtomicBoolean finishFlag) {
        super();
        this.downloader = downloader;
        this.httpCallRef = httpCallRef;
        this.torrentLoaderRef = torrentLoaderRef;
        this.connectTaskRef = connectTaskRef;
        this.executor = executor;
        this.finishFlag = finishFlag;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // All three cancels share one try, so a throw from one skips the cancels after it, while
        // the executor shutdown below still runs.
        try {
            if (httpCallRef.get() != null) {
                ((HttpCall) httpCallRef.get()).cancel();
                // Emptying the reference after cancelling means a second dismiss finds nothing
                // left to cancel.
                httpCallRef.set(null);
            }
            if (torrentLoaderRef.get() != null) {
                ((TorrentLoader) torrentLoaderRef.get()).cancel();
                torrentLoaderRef.set(null);
            }
            if (connectTaskRef.get() != null) {
                ((ConnectTask) connectTaskRef.get()).cancel();
                connectTaskRef.set(null);
            }
        } catch (Throwable ignore) {
        }
        try {
            executor.shutdownNow();
        } catch (Throwable ignore) {
        }
        Downloader.setActiveDialog(downloader, null);
        // The flag is read only after all cleanup, so finish always comes last.
        if (finishFlag.get()) {
            downloader.finish();
        }
    }

}
