/*
 * When the file dialog closes, counts the torrent files not set to IGNORE and sums their lengths,
 * then clears the torrent's file tree. It writes a bold HTML summary into the TextView, such as
 * files 3/5 and the selected size over the total size.
 */
package app.download;

import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.frostwire.jlibtorrent.Priority;

import idm.internet.download.manager.adm.lite.R;

public class TorrentInfoDismissListener extends DismissListener {
    private final DownloadInfo info;
    private final TextView view;
    private final Activity activity;

    public TorrentInfoDismissListener(DownloadInfo i, TextView tv, Activity a) {
        info = i;
        view = tv;
        activity = a;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        long bytes = 0;
        int count = 0;
        // A file counts as wanted whenever its priority is anything other than IGNORE.
        for (int i = 0; i < info.getTorrent().getFiles().length; i++) {
            TorrentFile file = info.getTorrent().getFiles()[i];
            if (file.getPriority() != Priority.IGNORE) {
                count++;
                bytes += file.getLength();
            }
        }
        info.getTorrent().clearFileTree();
        // The total size comes from the download info, not from summing the lengths of all the
        // files.
        view.setText(Html.fromHtml(activity.getString(R.string.files) + ": <b>" + count + "/" + info.getTorrent().getFiles().length + "</b>" + "<br />" + activity.getString(R.string.size_1) + ": <b>" + DownloadUtils.formatSize(false, bytes, 1) + "/" + DownloadUtils.formatSize(false, info.getTotalSize(), 1) + "</b>"));
    }
}
