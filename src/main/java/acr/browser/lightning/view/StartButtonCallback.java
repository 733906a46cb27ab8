/*
 * Handles the start button of the download dialog: it reads the link and location fields, rejects
 * an empty location with an error dialog, and hands blob downloads to BlobLocationCheckTask. For
 * other links it builds a runnable that creates a StartCheckTask carrying every option widget, so
 * the task can copy their state into the DownloadInfo. When wifi-only is ticked but no wifi is
 * connected, a non-cancelable warning comes first and WifiWarningDismissListener starts that
 * runnable once the warning closes; otherwise the runnable runs at once. The callback keeps no
 * state beyond the final references it was built with.
 */
package acr.browser.lightning.view;

import android.text.Html;
import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class StartButtonCallback implements MaterialDialog.SingleButtonCallback {

    public final IDMDownloadListener owner;
    public final MaterialEditText linkInput;
    public final MaterialEditText locationInput;
    /**
     * When true, onClick skips the wifi test and StartCheckTask entirely and goes to
     * BlobLocationCheckTask instead.
     */
    public final boolean isBlob;
    public final DownloadInfo downloadInfo;
    public final FileNameView fileNameLayout;
    public final CheckBox disableMoveCheck;
    public final MaterialDialog mainDialog;
    public final CheckBox wifiCheck;
    public final CheckBox retryCheck;
    public final CheckBox advancedCheck;
    public final CheckBox proxyCheck;
    public final SeekBar threadSeek;
    public final SeekBar speedSeek;
    public final SeekBar upSpeedSeek;
    public final CheckBox sequentialCheck;
    /**
     * Passed through to StartCheckTask, where true skips the lookup for a download already stored
     * under the same URL.
     */
    public final boolean existing;

    public StartButtonCallback(final IDMDownloadListener owner, final MaterialEditText linkInput, final MaterialEditText locationInput, final boolean isBlob, final DownloadInfo downloadInfo, final FileNameView fileNameLayout, final CheckBox disableMoveCheck, final MaterialDialog mainDialog, final CheckBox wifiCheck, final CheckBox retryCheck, final CheckBox advancedCheck, final CheckBox proxyCheck, final SeekBar threadSeek, final SeekBar speedSeek, final SeekBar upSpeedSeek, final CheckBox sequentialCheck, final boolean existing) {
        this.owner = owner;
        this.linkInput = linkInput;
        this.locationInput = locationInput;
        this.isBlob = isBlob;
        this.downloadInfo = downloadInfo;
        this.fileNameLayout = fileNameLayout;
        this.disableMoveCheck = disableMoveCheck;
        this.mainDialog = mainDialog;
        this.wifiCheck = wifiCheck;
        this.retryCheck = retryCheck;
        this.advancedCheck = advancedCheck;
        this.proxyCheck = proxyCheck;
        this.threadSeek = threadSeek;
        this.speedSeek = speedSeek;
        this.upSpeedSeek = upSpeedSeek;
        this.sequentialCheck = sequentialCheck;
        this.existing = existing;
    }

    /**
     * An empty location stops here with an error dialog and nothing started; the link text itself
     * is not tested for emptiness in this method.
     */
    @Override
    public void onClick(final MaterialDialog dialog, final DialogAction which) {
        final String url = DownloadUtils.getText(this.linkInput);
        final String location = DownloadUtils.getText(this.locationInput);
        if (TextUtils.isEmpty(location)) {
            new MaterialDialog.Builder(owner.mLightningView.getAppActivity()).title(owner.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(owner.mLightningView.getAppActivity().getString(R.string.err_no_download_location)).positiveText(owner.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
            return;
        }
        if (this.isBlob) {
            new BlobLocationCheckTask(this, owner.mLightningView.getAppActivity(), true, location, url, dialog).execute();
            return;
        }
        final DownloadInfo downloadInfo = this.downloadInfo;
        final String linkText = url;
        final MaterialEditText linkInput = this.linkInput;
        final FileNameView fileNameLayout = this.fileNameLayout;
        final CheckBox wifiCheck = this.wifiCheck;
        final String location2 = location;
        // The view's DownloadInfo is fetched when the runnable runs, not at click time, so after a
        // wifi warning it reflects the state when the warning closed; StartCheckTask compares it
        // with any earlier record.
        final Runnable runnable = () -> {
            final DownloadInfo newDownloadInfo = owner.mLightningView.getDownloadInfo();
            new StartCheckTask(this, owner.mLightningView.getAppActivity(), true, downloadInfo, location2, linkText, linkInput, fileNameLayout, wifiCheck, retryCheck, advancedCheck, disableMoveCheck, proxyCheck, threadSeek, speedSeek, upSpeedSeek, sequentialCheck, existing, mainDialog, dialog, newDownloadInfo).execute();
        };
        // Either answer to the warning goes on to the check, because the dismiss listener runs the
        // runnable on any dismissal: Yes clears the wifi-only box, so the task stores wifi-only
        // off, while No leaves it ticked and the download is saved as wifi-only. The box is read
        // only later, in StartCheckTask.onPreExecute.
        if (this.wifiCheck.isChecked() && !DownloadUtils.isWifiConnected(owner.mLightningView.getAppActivity())) {
            new MaterialDialog.Builder(owner.mLightningView.getAppActivity()).cancelable(false).content(Html.fromHtml(owner.mLightningView.getAppActivity().getString(R.string.war_wifi_only_but_not_connected, new Object[] { "<b>" + owner.mLightningView.getAppActivity().getString(R.string.wifi_only) + "</b>" }))).positiveText(owner.mLightningView.getAppActivity().getString(R.string.action_yes)).negativeText(owner.mLightningView.getAppActivity().getString(R.string.action_no)).onPositive((d, action) -> this.wifiCheck.setChecked(false)).dismissListener(new WifiWarningDismissListener(this, runnable)).show();
        }
        else {
            runnable.run();
        }
    }
}
