/*
 * Resolves a shared link into file details in the background, then on the UI side either opens a
 * multi-post picker or starts a connection task. doInBackground picks a parser by site type and
 * writes the result's name, alternate name and description into the shared DownloadInfo;
 * onPostExecute reads those fields back. connectRef holds the current ConnectTask, so an older one
 * is cancelled before a new one is queued, and parseRef is handed to every parser. resultMap and
 * resultBuilder carry REDDIT results from the background step to the UI step.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.BackgroundTask;
import app.download.ConnectTask;
import app.download.DownloadTask;
import app.download.DownloadUtils;
import app.download.MediaLink;
import app.download.SocialMediaSite;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.adm.lite.R;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Task for checking links posted by Pinterest/Reddit/Google App.
 */
public class MediaResolveTask extends BackgroundTask<Void> {
    public final MainActivity activity;
    public final SocialMediaSite siteType;
    public final DownloadInfo info;
    public final AtomicReference parseRef;
    /**
     * Declared without a type; the code here only stores ConnectTask instances in it and casts on
     * read.
     */
    public final AtomicReference connectRef;
    public final MaterialEditText urlInput;
    public final DownloadTask.TaskListener listener;
    public final ExecutorService executor;
    public final MaterialDialog dialog;
    public int titleResId;
    /**
     * Filled only by the REDDIT parser; resolveFileName later combines it with the info's short
     * name for every site type, and for other sites it stays empty.
     */
    public StringBuilder resultBuilder = new StringBuilder();
    public Map<String, Integer> resultMap;
    public final CheckBox checkBox;

    public MediaResolveTask(MainActivity activity,
                     SocialMediaSite siteType,
                     DownloadInfo info,
                     AtomicReference parseRef,
                     AtomicReference connectRef,
                     MaterialEditText urlInput,
                     DownloadTask.TaskListener listener,
                     ExecutorService executor,
                     MaterialDialog dialog,
                     CheckBox checkBox) {
        this.activity = activity;
        this.siteType = siteType;
        this.info = info;
        this.parseRef = parseRef;
        this.connectRef = connectRef;
        this.urlInput = urlInput;
        this.listener = listener;
        this.executor = executor;
        this.dialog = dialog;
        this.checkBox = checkBox;
    }

    @Override
    public Void doInBackground() {
        try {

            MediaLink mediaLink = null;

            if (siteType == SocialMediaSite.REDDIT) {
                // titleResId is set only here, so the picker title is defined only for REDDIT
                // results.
                titleResId = R.string.slide_number_x;
                resultMap = DownloadUtils.parseRedditLinks(info.getUrl(), parseRef, resultBuilder);

                // A map with exactly one entry becomes a single MediaLink built from its key and
                // is then discarded, so the single-download path runs. For example, one slide goes
                // straight to ConnectTask, while three slides keep the map and open the picker.
                if (resultMap != null && resultMap.size() > 0 && resultMap.size() == 1) {
                    mediaLink = new MediaLink(resultMap.keySet().iterator().next(),
                            info.getUrl(), resultBuilder.toString());
                    resultMap.clear();
                    resultMap = null;
                }

            } else if (siteType == SocialMediaSite.PINTEREST) {
                mediaLink = DownloadUtils.parsePinterestLink(info.getUrl(), parseRef);
            } else if (siteType == SocialMediaSite.GOOGLE_APP_IMAGE) {
                // parse Google App link
                mediaLink = DownloadUtils.parseGoogleImageLink(info.getUrl(), parseRef);
            } else {
                // parse links of all other sites
                mediaLink = DownloadUtils.parseGenericLink(info.getUrl(), parseRef, true);
            }

            // A null link leaves the info untouched, so the connection uses the original URL
            // details; an exception thrown by any parser is swallowed with the same effect.
            if (mediaLink != null) {
                info.setFileName(mediaLink.getName());
                info.setReferer(mediaLink.getAlternateName());
                info.setShortName(mediaLink.getDescription());
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Cancels a connection queued by an earlier resolve before this one may replace it.
        if (connectRef.get() != null) {
            ((ConnectTask) connectRef.get()).cancel();
        }

        if (urlInput.length() == 0) {
            // fill in the resolved file name while the field is still empty
            urlInput.setTextProgrammatically(info.getFileName());
        }

        if (resultMap != null && resultMap.size() != 0) {
            new MultiPostSocialMediaDownloadDialog(info.getFileName(), siteType, checkBox.isChecked(), activity)
                    .showDialog(activity, resultMap, titleResId,
                            DownloadUtils.resolveFileName(info.getShortName(), resultBuilder));
        } else {

            ConnectTask ci = new ConnectTask(activity, null,
                    info.getUrl(), info.getReferer(), info.getDownloadedBytes(),
                    info.getUsername(),
                    info.getPassword(), listener, info.getName(), info.getSourceName(),
                    true, info.isTrackable(), info.getCookie(), info.getUserAgent(),
                    info.isDefaultFlag(),
                    DownloadUtils.resolveFileName(info.getShortName(), resultBuilder),
                    info.getPriority(),
                    info.getHeaders());

            // Stored before execution so the next resolve can find and cancel it.
            connectRef.set(ci);

            try {
                executor.execute(ci);
            } catch (Throwable e) {
                // If the executor refuses the task, the error is toasted only when the dialog is
                // no longer on screen.
                if (!dialog.isShowing()) {
                    DownloadUtils.showToast(activity.getApplicationContext(), e.getMessage());
                }
            }
        }
    }
}
