package app.download;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.DownloadConnectListener;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Defers applyConnectFailed until run() is called on the UI thread, capturing every argument at
 * construction.
 */
public final class ConnectFailedTask implements Runnable {
    public final DownloadConnectListener listener;
    public final MaterialDialog dialog;
    public final MaterialEditText urlEdit;
    public final MaterialEditText nameEdit;
    public final MaterialProgressBar progressBar;
    public final int statusCode;
    public final DownloadInfo info;
    public final TextView statusView;
    public final DownloadError error;
    /**
     * Taken at construction, so it does not change however late run() executes.
     */
    public final long errorTime;
    public final AppCompatButton primaryButton;
    public final AppCompatButton secondaryButton;
    public final View leftRow;
    public final View rightRow;
    public final List threadList;

    /**
     * Nothing is checked here. A null listener only shows up as a NullPointerException when run()
     * is called.
     */
    public ConnectFailedTask(DownloadConnectListener listener, MaterialDialog dialog,
            MaterialEditText urlEdit,
            MaterialEditText nameEdit,
            MaterialProgressBar progressBar,
            int statusCode,
            DownloadInfo info,
            TextView statusView,
            DownloadError error,
            long errorTime,
            AppCompatButton primaryButton,
            AppCompatButton secondaryButton,
            View leftRow,
            View rightRow,
            List threadList) {
        // The dialog and views are held by reference, so they stay reachable until this task is
        // dropped.
        this.listener = listener;
        this.dialog = dialog;
        this.urlEdit = urlEdit;
        this.nameEdit = nameEdit;
        this.progressBar = progressBar;
        this.statusCode = statusCode;
        this.info = info;
        this.statusView = statusView;
        this.error = error;
        this.errorTime = errorTime;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.leftRow = leftRow;
        this.rightRow = rightRow;
        this.threadList = threadList;
    }

    @Override
    public final void run() {
        // Arguments must follow applyConnectFailed's parameter order. urlEdit and nameEdit, the
        // two buttons, and leftRow and rightRow share types, so a swap would still compile.
        listener.applyConnectFailed(dialog, urlEdit, nameEdit, progressBar, statusCode, info, statusView, error, errorTime,
                primaryButton, secondaryButton, leftRow, rightRow, threadList);
    }
}
