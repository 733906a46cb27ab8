/*
 * Resolves a social-media page URL into a direct media link in the background, then either starts
 * a connection or offers a choice of posts. doInBackground picks a parser by site and, when a
 * single link results, rewrites the DownloadInfo's URL, referer and short name. onPostExecute
 * cancels any connect task already held in connectTaskRef and fills the URL field if it is empty.
 * It then either opens a multi-post dialog for several Reddit entries or builds and runs a new
 * ConnectTask from the updated info.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.BackgroundTask;
import app.download.ConnectTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadTask;
import app.download.DownloadUtils;
import app.download.MediaLink;
import app.download.SocialMediaSite;

import idm.internet.download.manager.adm.lite.R;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class FetchMediaTask extends BackgroundTask<Void> {

    public final DownloadInfo info;
    public final String url;
    public final SocialMediaSite site;
    public final AtomicReference taskRef;
    public final AtomicReference connectTaskRef;
    public final MaterialEditText urlEdit;
    public final DownloadTask.TaskListener listener;
    public final ExecutorService executor;
    public final Downloader downloader;
    public final MaterialDialog dialog;
    public final CheckBox checkBox;
    /**
     * Set only on the Reddit path, and read only when resultMap has entries, which only the Reddit
     * path can leave.
     */
    public int dialogTitle;
    public Map<String, Integer> resultMap;
    /**
     * Handed to extractRedditLinks, and its contents are later passed to the multi-post dialog and
     * to resolveUrl for the connect task.
     */
    public StringBuilder builder = new StringBuilder();

    public FetchMediaTask(Downloader downloader, SocialMediaSite site,
                          DownloadInfo info, AtomicReference taskRef,
                          String url, AtomicReference connectTaskRef,
                          MaterialEditText urlEdit, DownloadTask.TaskListener listener,
                          ExecutorService executor, MaterialDialog dialog, CheckBox checkBox) {
        this.downloader = downloader;
        this.site = site;
        this.info = info;
        this.taskRef = taskRef;
        this.url = url;
        this.connectTaskRef = connectTaskRef;
        this.urlEdit = urlEdit;
        this.listener = listener;
        this.executor = executor;
        this.dialog = dialog;
        this.checkBox = checkBox;
    }

    @Override
    public Void doInBackground() {
        try {
            MediaLink mediaLink = null;
            if (site == SocialMediaSite.REDDIT) {
                dialogTitle = R.string.slide_number_x;
                resultMap = DownloadUtils.extractRedditLinks(info.getUrl(), taskRef, builder);
                // A null or empty map means nothing was found, so mediaLink stays null and
                // onPostExecute connects with the unchanged URL.
                if (resultMap != null && resultMap.size() > 0) {
                    // a single entry is downloaded directly instead of offering a choice
                    if (resultMap.size() == 1) {
                        final String key = resultMap.keySet().iterator().next();
                        mediaLink = new MediaLink(key, info.getUrl(), builder.toString());
                        // Nulling the map sends onPostExecute down the direct ConnectTask path
                        // instead of the chooser; with two or more entries the map is kept and the
                        // dialog is shown.
                        resultMap.clear(); resultMap = null;
                    }
                }
            } else if (site == SocialMediaSite.PINTEREST) {
                mediaLink = DownloadUtils.parsePinterestLink(info.getUrl(), taskRef);
            } else if (site == SocialMediaSite.GOOGLE_APP_IMAGE) {
                mediaLink = DownloadUtils.parseGoogleImageLink(info.getUrl(), taskRef);
            } else {
                mediaLink = DownloadUtils.parseGenericLink(info.getUrl(), taskRef, true);
            }
            if (mediaLink != null) {
                info.setUrl(mediaLink.getUrl());
                info.setReferer(mediaLink.getFileName());
                info.setShortName(DownloadUtils.resolveUrl(url, mediaLink.getLink()));
            }
        } catch (Throwable e) {
            // failures leave the download info unchanged
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Any connect task already held in the reference is cancelled before this method decides
        // what to start next.
        if (connectTaskRef.get() != null)
            ((ConnectTask) connectTaskRef.get()).cancel();

        if (urlEdit.length() == 0) {
            urlEdit.setTextProgrammatically(info.getReferer());
        }

        if (resultMap != null && resultMap.size() != 0) {
            new MultiPostSocialMediaDownloadDialog(info.getReferer(), site, checkBox.isChecked(), downloader)
                    .showDialog(downloader, resultMap, dialogTitle, builder.toString());
        } else {
            ConnectTask task = new ConnectTask(downloader, null, info.getUrl(), info.getReferer(), info.getDownloadedBytes()
                    , info.getUsername(), info.getPassword(), listener, info.getName(), info.getSourceName(), true,
                    info.isTrackable(), info.getCookie(), info.getUserAgent(), info.isDefaultFlag()
                    , DownloadUtils.resolveUrl(info.getShortName(), builder), info.getPriority()
                    , info.getHeaders());

            // Stored before being submitted, so a later cancel through connectTaskRef reaches this
            // task.
            connectTaskRef.set(task);
            try {
                executor.execute(task);
            } catch (Throwable e) {
                // A rejected submission is reported by toast only while the dialog is still on
                // screen; otherwise it passes silently.
                if (dialog.isShowing()) {
                    DownloadUtils.showToast(downloader.getApplicationContext(), e.getMessage());
                }
            }
        }
    }
}
