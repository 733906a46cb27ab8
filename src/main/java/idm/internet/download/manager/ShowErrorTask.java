/*
 * Shows a failed fetch in the download dialog, posted by DownloadFetchCallback. It re-enables the
 * link and referer fields, fills an empty hash, hides progress and the torrent buttons, shows the
 * error text and relabels the positive button to connect. Unlike the success path it neither
 * resets the info nor clears threadInfos.
 */
package idm.internet.download.manager;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class ShowErrorTask implements Runnable {
    public final DownloadFetchCallback fetchCallback;
    public final String hash;
    public final String error;

    public ShowErrorTask(DownloadFetchCallback fetchCallback, String hash, String error) {
        super();
        this.fetchCallback = fetchCallback;
        this.hash = hash;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            // Skipped when the dialog is null or no longer showing; any exception is swallowed.
            if (fetchCallback.dialog != null && fetchCallback.dialog.isShowing()) {
                fetchCallback.linkField.setEnabled(true);
                fetchCallback.refererField.setEnabled(true);
                // Same rule as the success path: fill the hash only when none is set.
                if (DownloadUtils.isEmpty(fetchCallback.info.getTorrent().getHash())) {
                    fetchCallback.info.getTorrent().setHash(hash);
                }
                fetchCallback.progressBar.setVisibility(View.GONE);
                // The message is the title_error string, a colon and the error text, so an error
                // of timeout gives that title followed by ": timeout"; a null error shows as null.
                fetchCallback.errorView.setText(fetchCallback.downloader.getString(R.string.title_error) + ": " + error);
                fetchCallback.errorView.setTag("");
                fetchCallback.detailsButton.setVisibility(View.GONE);
                fetchCallback.filesButton.setVisibility(View.GONE);
                fetchCallback.errorView.setVisibility(View.VISIBLE);
                // threadInfos is not cleared on this path, so its first entry, if there is one, is
                // passed to showFileInfo.
                Downloader.showFileInfo(fetchCallback.downloader, fetchCallback.infoPanel, fetchCallback.actionPanel,
                        fetchCallback.info, (fetchCallback.threadInfos != null && fetchCallback.threadInfos.size() > 0) ?
                                (ThreadInfo) fetchCallback.threadInfos.get(0) : null);
                fetchCallback.dialog.setActionButton(DialogAction.POSITIVE, fetchCallback.downloader.getString(R.string.connect));
                fetchCallback.dialog.setActionButton(DialogAction.NEGATIVE, fetchCallback.downloader.getString(R.string.add));
            }
        } catch (Throwable ignore) {
        }
    }

}
