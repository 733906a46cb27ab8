/*
 * Applies the result of a torrent metadata fetch to an add-download dialog that is already open.
 * onResult turns auto-resume off, then posts either the success or the error path to the UI
 * thread, chosen by status. Both paths stop if the dialog is gone or hidden. Otherwise they
 * re-enable the name and URL fields, use the magnet as the torrent hash when none is set, refresh
 * the thread panels and relabel the dialog's action buttons. The DownloadInfo, the threads list
 * and every widget come from the constructor and are changed in place, so the dialog's owner sees
 * the changes.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.FetchCallback;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class TorrentMetadataCallback extends FetchCallback {
    public final MainActivity activity;
    public final DownloadInfo info;
    public final MaterialDialog dialog;
    /**
     * Passed as the second argument to info.resetDownload on success, so whatever the dialog had
     * selected carries through the reset.
     */
    public final boolean selected;
    public final MaterialEditText nameEdit;
    public final MaterialEditText urlEdit;
    /**
     * Raw list whose first element is cast to ThreadInfo for the thread panels. The success path
     * clears it.
     */
    public final List threads;
    public final AppCompatButton firstButton;
    public final AppCompatButton secondButton;
    public final TextView infoText;
    public final MaterialProgressBar progressBar;
    public final TextView sizeText;
    public final FileNameView fileNameView;
    public final View leftPanel;
    public final View rightPanel;

    public TorrentMetadataCallback(MainActivity activity, DownloadInfo info, MaterialDialog dialog, boolean selected, MaterialEditText nameEdit,
                                   MaterialEditText urlEdit, List threads,  AppCompatButton firstButton, AppCompatButton secondButton, TextView infoText,
                                   MaterialProgressBar progressBar, TextView sizeText, FileNameView fileNameView, View leftPanel, View rightPanel) {
        super();
        this.activity = activity;
        this.info = info;
        this.dialog = dialog;
        this.selected = selected;
        this.nameEdit = nameEdit;
        this.urlEdit = urlEdit;
        this.threads = threads;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.infoText = infoText;
        this.progressBar = progressBar;
        this.sizeText = sizeText;
        this.fileNameView = fileNameView;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
    }

    @Override
    public void onResult(final String name, final String magnet, final TorrentInfo torrentInfo, final String metaDir, final long size, final String[] urls, final Status status, final String statusDetails) {
        // Runs for every outcome before branching, so a fetch never leaves the download set to
        // auto-resume.
        info.setAutoResume(false);
        if (status == Status.SUCCESS) {
            activity.runOnUiThread(() -> showTorrentInfo(dialog, info, selected, nameEdit, urlEdit, name, urls, magnet,
                    size, threads, torrentInfo, firstButton, secondButton, infoText, progressBar, sizeText, fileNameView,
                    metaDir, leftPanel, rightPanel));
        }else{
            // The sizeText field is passed into the infoText parameter here, so the error message
            // is written into the size view and not into the infoText field.
            activity.runOnUiThread(() -> showError(dialog, nameEdit, urlEdit, info, magnet,
                    progressBar, sizeText, statusDetails, firstButton, secondButton, leftPanel, rightPanel, threads));
        }
    }

    private void showErrorOnUi(MaterialDialog dialog, MaterialEditText nameEdit,
                               MaterialEditText urlEdit, DownloadInfo info, String magnet, MaterialProgressBar progressBar,
                               TextView infoText, String errorText, AppCompatButton button1, AppCompatButton button2, View panel1,
                               View panel2, List threads) {
        try {
            // A dismissed or closed dialog means nobody is waiting for the result, so it is
            // dropped and no widget is touched.
            if(dialog == null || !dialog.isShowing()){
                return;
            }
            nameEdit.setEnabled(true);
            urlEdit.setEnabled(true);
            // Keeps a hash that is already set; the magnet string is used only when the hash is
            // empty.
            if(DownloadUtils.isEmpty(info.getTorrent().getHash())){
                info.getTorrent().setHash(magnet);
            }
            progressBar.setVisibility(View.GONE);
            infoText.setText(activity.getString(R.string.title_error) + ": " +errorText);
            infoText.setTag("");
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
            // Passes null when threads is null or empty, so updateThreadView is never given an
            // out-of-range get(0).
            activity.updateThreadView(panel1, panel2, info,  threads != null && threads.size() > 0 ? (ThreadInfo)threads.get(0):null);
            // The positive button becomes "connect" and the negative becomes "add", in place of
            // the "start" label the success path sets.
            dialog.setActionButton(DialogAction.POSITIVE, activity.getString(R.string.connect));
            dialog.setActionButton(DialogAction.NEGATIVE, activity.getString(R.string.add));
        } catch (Throwable e) {
        }

    }

    private void showTorrentInfoOnUi(MaterialDialog dialog, DownloadInfo info, boolean selected, MaterialEditText nameEdit, MaterialEditText urlEdit,
                                     String name, String[] urls, String magnet, long size, List threads, TorrentInfo torrentInfo,
                                     AppCompatButton button1, AppCompatButton button2,
                                     TextView infoText, MaterialProgressBar progressBar, TextView sizeText, FileNameView fileNameView,
                                     String metaDir, View panel1, View panel2) {
        try{
            if(dialog == null || !dialog.isShowing()){
                return;
            }
            // Resets the download before the fetched name, trackers and size are written, so none
            // of these values are lost to the reset.
            info.resetDownload(true, selected);
            nameEdit.setEnabled(true);
            urlEdit.setEnabled(true);
            info.setName(name);
            // Sets the field's text through setTextProgrammatically rather than plain setText;
            // info.setName has already stored the same name.
            nameEdit.setTextProgrammatically(name);
            info.setFetchedTrackerUrls(urls);
            if(DownloadUtils.isEmpty(info.getTorrent().getHash())){
                info.getTorrent().setHash(magnet);
            }
            info.setStrict(true);
            info.setResumable(true);
            // A size of zero or less is taken as unknown, and whatever total size info already
            // held is kept.
            if(size > 0) {
                info.setTotalSize(size);
            }
            info.setRangeSupported(true);
            // Emptied here, so the updateThreadView call below always receives null as the thread.
            threads.clear();
            // Only valid metadata yields the file summary, the file list and the trackers; a bare
            // magnet result takes the else branch.
            if(torrentInfo != null && torrentInfo.isValid()) {
                button1.setVisibility(View.VISIBLE);
                button2.setVisibility(View.VISIBLE);
                // Count and size are each shown as total over total. A 3-file torrent of 1.5 GB
                // reads "3/3" and "1.5 GB/1.5 GB", with the size formatted to one decimal.
                infoText.setText(Html.fromHtml(activity.getString(R.string.files) + ": <b>" + torrentInfo.numFiles() + "/" + torrentInfo.numFiles() + "</b><br />" +
                        activity.getString(R.string.size_1) + ": <b>" + DownloadUtils.formatSizeWithPrecision(false, torrentInfo.totalSize(), 1) +
                        "/" + DownloadUtils.formatSizeWithPrecision(false, torrentInfo.totalSize(), 1) + "</b>"));
                // Copies the file list and the tracker entries from the metadata into the torrent
                // record, so both are stored before the download is added.
                info.getTorrent().setFilesFromInfo(torrentInfo);
                info.getTorrent().setTrackersFromEntries(torrentInfo.trackers());
            }else{
                button1.setVisibility(View.GONE);
                button2.setVisibility(View.GONE);
                // Falls back to whatever size info holds, which may be the fetched size set above.
                // It shows the formatted size plus the raw byte count, or "unknown" when that size
                // is zero.
                if(info.getTotalSize() > 0){
                    infoText.setText(activity.getString(R.string.size_1) + ": " + DownloadUtils.formatSize(false,info.getTotalSize())
                            + " (" + activity.getString(R.string.n_bytes, "" + info.getTotalSize()) +")");
                }else{
                    infoText.setText(activity.getString(R.string.size_1) + ": " + activity.getString(R.string.unknown));
                }
            }
            progressBar.setVisibility(View.GONE);
            sizeText.setText("");
            sizeText.setTag("");
            sizeText.setVisibility(View.GONE);
            // Shows metaDir in the file-name view but disables it, so the user cannot edit it.
            fileNameView.setEnabled(false);
            fileNameView.setFileName(metaDir);
            activity.updateThreadView(panel1, panel2, info, threads.size() > 0 ? (ThreadInfo)threads.get(0):null);
            dialog.setActionButton(DialogAction.POSITIVE, activity.getString(R.string.start));
            dialog.setActionButton(DialogAction.NEGATIVE, activity.getString(R.string.add));
        }catch (Throwable e){
        }
    }


    /**
     * Public entry point that onResult's UI-thread lambda calls; it forwards every argument
     * unchanged to the private method.
     */
    public void showTorrentInfo(MaterialDialog dialog, DownloadInfo info, boolean selected, MaterialEditText nameEdit, MaterialEditText urlEdit,String name, String[] urls, String magnet, long size, List threads,TorrentInfo torrentInfo, AppCompatButton button1, AppCompatButton button2,TextView infoText, MaterialProgressBar progressBar, TextView sizeText, FileNameView fileNameView,String metaDir, View panel1, View panel2) {
        showTorrentInfoOnUi(dialog,info, selected, nameEdit, urlEdit, name, urls, magnet, size, threads, torrentInfo, button1, button2, infoText, progressBar, sizeText, fileNameView, metaDir,panel1, panel2);
    }
    public void showError(MaterialDialog dialog, MaterialEditText nameEdit, MaterialEditText urlEdit, DownloadInfo info, String magnet, MaterialProgressBar progressBar, TextView infoText, String errorText, AppCompatButton button1, AppCompatButton button2, View panel1, View panel2, List threads){
        showErrorOnUi(dialog,nameEdit, urlEdit, info, magnet, progressBar, infoText, errorText, button1, button2, panel1, panel2, threads);
    }
}
