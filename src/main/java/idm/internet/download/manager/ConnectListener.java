/*
 * Receives connection events from a DownloadTask started in the add-download dialog and reflects
 * them in that dialog's views. Each state callback (connecting, paused, canceled, failed, m3u8
 * connected, connected) sets the info's auto-resume flag, which is true only while connecting. It
 * then posts its UI work through the handler, either as a lambda or as ResetViewsTask,
 * ErrorDisplayTask or DownloadStartTask, each of which is given this listener. For an m3u8 stream,
 * segments are matched against stored downloads, running is cleared, and a DownloadOptionsDialog
 * replaces the add dialog. The battery and data-limit checks return false, and four callbacks have
 * empty bodies.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadError;
import app.download.DownloadOptionsDialog;
import app.download.DownloadStore;
import app.download.DownloadTask;
import app.download.DownloadUtils;
import app.download.FetchCallback;
import app.download.M3u8Segment;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * The widgets are kept in public final fields, set once in the constructor, so the helper
 * runnables that receive this listener can reach them after the callback returns.
 */
public class ConnectListener implements DownloadTask.TaskListener {
    /**
     * Every view change in this class goes through handler.post instead of touching views inside
     * the callback itself.
     */
    public final Handler handler;
    public final DownloadInfo info;
    public final String url;
    public final MaterialDialog dialog;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final SeekBar seekBar1;
    public final MaterialEditText editText1;
    public final MaterialEditText editText2;
    public final View view1;
    public final StringBuilder builder;
    public final MaterialEditText editText3;
    public final SeekBar seekBar2;
    public final LinearLayout layout1;
    public final CheckBox checkBox6;
    public final FileNameView fileNameView;
    public final TextView textView1;
    public final MaterialBetterSpinner spinner;
    public final LinearLayout layout2;
    public final LinearLayout layout3;
    public final AtomicReference reference;
    public final FetchCallback callback;
    /**
     * Shared with the caller: onM3u8Connected sets it to false, and showOptionsDialog passes it on
     * to ConnectCallback.
     */
    public final AtomicBoolean running;
    public final List list;
    public final ExecutorService executor;
    public final TextView textView2;
    public final TextView textView3;
    public final MaterialProgressBar progressBar;
    public final TextView textView4;
    public final View view2;
    public final View view3;
    public final AppCompatButton button1;
    public final AppCompatButton button2;
    public final Downloader downloader;

    /**
     * Only stores its arguments. Parameter order differs from field order, and some names are
     * swapped: textView3 fills textView1 and textView fills textView2. Callers must follow the
     * signature, not the field list.
     */
    public ConnectListener(Downloader parent, DownloadInfo downloadInfo,
            MaterialDialog showOptionsDialog, AtomicBoolean atomicBoolean, Handler handler1, String str,
            CheckBox checkBox12, CheckBox checkBox22, CheckBox checkBox32, CheckBox checkBox42,
            CheckBox checkBox52, SeekBar seekBar12, MaterialEditText materialEditText,
            MaterialEditText materialEditText2, View snackbarLayout, StringBuilder formatSize,
            MaterialEditText materialEditText3, SeekBar seekBar22, LinearLayout linearLayout,
            CheckBox checkBox6, FileNameView fileNameView, TextView textView3, MaterialBetterSpinner materialBetterSpinner,
            LinearLayout linearLayout2, LinearLayout linearLayout3, AtomicReference atomicReference,
            FetchCallback fetchCallback, ExecutorService executorService, List list, TextView textView, TextView textView32,
            MaterialProgressBar materialProgressBar, TextView textView4, View view12,
            View view22, AppCompatButton positive, AppCompatButton negative) {

        this.downloader = parent;
        this.info = downloadInfo;
        this.dialog = showOptionsDialog;
        this.running = atomicBoolean;
        this.handler = handler1;
        this.url = str;
        this.checkBox1 = checkBox12;
        this.checkBox2 = checkBox22;
        this.checkBox3 = checkBox32;
        this.checkBox4 = checkBox42;
        this.checkBox5 = checkBox52;
        this.seekBar1 = seekBar12;
        this.editText1 = materialEditText;
        this.editText2 = materialEditText2;
        this.view1 = snackbarLayout;
        this.builder = formatSize;
        this.editText3 = materialEditText3;
        this.seekBar2 = seekBar22;
        this.layout1 = linearLayout;
        this.checkBox6 = checkBox6;
        this.fileNameView = fileNameView;
        this.textView1 = textView3;
        this.spinner = materialBetterSpinner;
        this.layout2 = linearLayout2;
        this.layout3 = linearLayout3;
        this.reference = atomicReference;
        this.callback = fetchCallback;
        this.executor = executorService;
        this.list = list;
        this.textView2 = textView;
        this.textView3 = textView32;
        this.progressBar = materialProgressBar;
        this.textView4 = textView4;
        this.view2 = view12;
        this.view3 = view22;
        this.button1 = positive;
        this.button2 = negative;
    }

    @Override
    public void onConnecting() {

        // The only place auto-resume is set to true. Every other state callback below resets it to
        // false.
        this.info.setAutoResume(true);

        this.handler.post(() -> {
            // The positive button becomes start and the negative add, replacing the connect label
            // that UrlTextWatcher sets.
            this.dialog.setActionButton(DialogAction.POSITIVE, this.downloader.getString(R.string.start)); this.dialog.setActionButton(DialogAction.NEGATIVE, this.downloader.getString(R.string.add));
        });
    }

    @Override
    public void onConnectPaused() {

        this.info.setAutoResume(false);

        // Resetting the views is delegated to ResetViewsTask, which reads the stored widgets
        // through this listener.
        this.handler.post(new ResetViewsTask(this));
    }

    @Override
    public void onConnectCanceled() {

        this.info.setAutoResume(false);
    }

    @Override
    public void onConnectFailed(DownloadError downloadError, int connectRetriedTimes, long filesize) {

        this.info.setAutoResume(false);

        // The retry count, error and file size are handed to ErrorDisplayTask, which runs on the
        // handler rather than in this callback.
        this.handler.post(new ErrorDisplayTask(this, connectRetriedTimes, downloadError, filesize));
    }

    @Override
    public void onM3u8Connected(List<M3u8Segment> segments, long i, int i2, String adjustSubtitleName, int bianli, int bianli2) {

        // The whole matching pass is wrapped, so an error while reading the store or comparing
        // URLs still lets the dialog open, and segments marked before the error stay marked.
        try {
            // Matching runs only for non-seekable infos with at least one segment. Otherwise the
            // segments, even if null, go to the dialog unmarked.
            if (this.info.isNonSeekable() && segments != null && segments.size() > 0) {

                List<DownloadInfo> downloads = DownloadStore.getInstance(this.downloader.getApplicationContext()).getAll();

                // Mark segments that are already present in the download list
                for (M3u8Segment segment : segments) {

                    // Each segment is compared with every stored download until the first URL
                    // match, so the cost grows as segments times downloads. Example: 3 segments
                    // and 100 stored downloads need up to 300 isSameUrl calls. Downloads with an
                    // empty URL are skipped.
                    for (DownloadInfo tmp : downloads) {

                        if (!TextUtils.isEmpty(tmp.getUrl()) && DownloadUtils.isSameUrl(tmp.getUrl(), segment.getUrl())) {
                            segment.setMatched(true);
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        this.info.setAutoResume(false);

        // Cleared before the dialog is posted, so code sharing this flag sees the connect attempt
        // as finished.
        this.running.set(false);

        // After the seek bar, i2, adjustSubtitleName, bianli and bianli2 fill the int, String, int
        // and int slots of showOptionsDialog in that order.
        this.handler.post(
                () -> showOptionsDialog(segments, this.info, this.url, this.checkBox1, this.checkBox2, this.checkBox3, this.checkBox4, this.checkBox5, this.seekBar1, i2, adjustSubtitleName, bianli, bianli2, this.running, this.dialog)
        );
    }

    @Override
    public void onConnected(String url, String presireckowdr, String mimeType, long size,
            long downloadEnqueueTime, boolean baseResume, String etag, int mTrys,
            String finalTitle, String finalReferer, ArrayList<ThreadInfo> mThreadInfoList,
            boolean resume, String userAgent, int connectTimeOut, String filePath,
            int readTimeOut, int doubleWavelet, String proxy, boolean metered, double readTimeOutMultiplier,
            boolean pauseOnBatteryLow, boolean wifiRequired, boolean dataLimit, int customRedirects, String customReferer,
            String selectedFolder, boolean baseOnStartDownload, String baseListedFiles, String baseTitle) {

        this.info.setAutoResume(false);

        // Results are passed in DownloadStartTask's order, not the callback's. For example,
        // filePath moves to second place and presireckowdr to third, so a change to either
        // signature must keep the two in step.
        this.handler.post(new DownloadStartTask(this, url, filePath, presireckowdr, finalReferer, mimeType,
                userAgent, connectTimeOut, readTimeOut, doubleWavelet, metered, readTimeOutMultiplier, resume,
                customReferer, selectedFolder, baseOnStartDownload, baseListedFiles, baseTitle, wifiRequired,
                dataLimit, customRedirects, etag, finalTitle, baseResume, downloadEnqueueTime, mTrys,
                mThreadInfoList));

    }

    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {

        // Always reports no data-limit overrun for this dialog-driven connection.
        return false;
    }

    @Override
    public boolean isLowBattery(Context context) {

        // Always reports battery as not low, whatever the context.
        return false;
    }

    @Override
    public void onConnectTorrent(String uid1) {

    }

    @Override
    public void onResourcesNotFetched(int resourceCount, Set<String> cachedResources, boolean browserTimeout) {

    }

    @Override
    public void onCreateFile(long mBytesReceived, long authorBytes) {
    }

    @Override
    public void onResponse(String inferredMimetype, int contentLength, int b, int c, String sutitleLanguageCode, String auth,
                           String text, String finalURL, String contentType, String contentEncoding, long subtitlesAvailable,
                           boolean exoPlayerVersion, String responseBody, String redirectUrl, List<M3u8Segment> interstitialAdUrl, String absoluteUrl,
                           boolean mainFrameUrl, String statusMessage, int statusCode, int metaRefreshDelay, int metaRefreshCount,
                           String subtitlesUrl, boolean subtitlesLoaded, String baseUri, String contentDisposition) {
    }

    /**
     * Entry point used by the posted lambda; it forwards every argument unchanged. The parameter
     * names differ between the two signatures, and position decides meaning: audioCheckbox here
     * arrives as anyCheckbox there, and anyCheckbox here as audioCheckbox.
     */
    public void showOptionsDialog(List list, DownloadInfo downloadInfo, String cookies, CheckBox audioCheckbox, CheckBox videosCheckbox, CheckBox subtitlesCheckbox, CheckBox otherCheckbox, CheckBox anyCheckbox, SeekBar countSeek, int randomSeekDelay, String basePath, int customSeekDelay, int maxSeeks, AtomicBoolean running, MaterialDialog dialog) {
        doShowOptionsDialog(list, downloadInfo, cookies, audioCheckbox, videosCheckbox, subtitlesCheckbox, otherCheckbox, anyCheckbox, countSeek, randomSeekDelay, basePath, customSeekDelay, maxSeeks, running, dialog);
    }

    private void doShowOptionsDialog(List list, DownloadInfo downloadInfo, String userAgent, CheckBox anyCheckbox, CheckBox subtitlesCheckbox, CheckBox otherCheckbox, CheckBox videosCheckbox, CheckBox audioCheckbox, SeekBar countSeek, int delayBetweenSeeks, String maxDelaySeconds, int useTracker, int autoPipe, AtomicBoolean running, MaterialDialog addDownloadDialog) {

        // countSeek.getProgress() + 1 makes the count 1-based: progress 0 gives 1 and progress 4
        // gives 5. The third argument is given to withFallback together with the info's short
        // name, and the four checkbox states are read at this moment.
        new DownloadOptionsDialog(this.downloader, list, DownloadUtils.withFallback(downloadInfo.getShortName(), userAgent), downloadInfo.getName(), downloadInfo.getReferer(), anyCheckbox.isChecked(), subtitlesCheckbox.isChecked(), otherCheckbox.isChecked(), videosCheckbox.isChecked(), audioCheckbox.isChecked(), countSeek.getProgress() + 1, delayBetweenSeeks, maxDelaySeconds, useTracker, autoPipe, downloadInfo.isNonSeekable(), new ConnectCallback(this, running)).show();
        // The add dialog is dismissed only after the options dialog is shown. A null dialog is
        // skipped and any error from dismiss is ignored.
        try {
            if (addDownloadDialog != null) {
                addDownloadDialog.dismiss();
            }
        } catch (Throwable ignoredException) {

        }
    }

}
