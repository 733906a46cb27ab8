/*
 * Handles the confirm button of the download dialog. It checks that a save location was entered,
 * then builds and starts a DownloadPrecheckTask carrying every dialog widget and setting. When
 * wifi-only is ticked but wifi is not connected, it first asks the user, and the precheck waits
 * until that question dialog closes.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.LightningView;

import android.text.Html;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class DownloadClickListener implements MaterialDialog.SingleButtonCallback {

    public final BrowserActivity activity;
    public final MaterialEditText locationView;
    public final MaterialEditText link;
    public final DownloadInfo downloadInfo;
    public final FileNameView file_name_layout;
    public final CheckBox wifi;
    public final CheckBox retry;
    public final CheckBox cbAdvanceDownload;
    public final CheckBox cbDisableFileMove;
    public final CheckBox proxy;
    public final SeekBar threadNum;
    public final SeekBar speed;
    public final MaterialEditText decryption_key;
    public final MaterialEditText decryption_iv;
    public final List threadInfos;
    public final boolean existing;
    public final MaterialDialog mainDialog;

    public DownloadClickListener(BrowserActivity activity, MaterialEditText text, MaterialEditText text1, DownloadInfo info, FileNameView view, CheckBox box, CheckBox box1, CheckBox box2, CheckBox box3, CheckBox box4, SeekBar bar, SeekBar bar1, MaterialEditText text2, MaterialEditText text3, List list, boolean existing, MaterialDialog mainDialog) {
        this.activity = activity;
        this.locationView = text;
        this.link = text1;
        this.downloadInfo = info;
        this.file_name_layout = view;
        this.wifi = box;
        this.retry = box1;
        this.cbAdvanceDownload = box2;
        this.cbDisableFileMove = box3;
        this.proxy = box4;
        this.threadNum = bar;
        this.speed = bar1;
        this.decryption_key = text2;
        this.decryption_iv = text3;
        this.threadInfos = list;
        this.existing = existing;
        this.mainDialog = mainDialog;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
        // The location is captured once as a plain string, so later edits to the field do not
        // change this submission.
        String s = DownloadUtils.getText(locationView);
        // A blank location stops here with an error dialog, and no precheck is started.
        if (DownloadUtils.isBlank(s)) {
            new MaterialDialog.Builder(activity).title(activity.getString(R.string.title_error) + "!").content(activity.getString(R.string.err_no_download_location)).positiveText(activity.getString(R.string.action_ok)).show();
            return;
        }
        MaterialEditText text = link;
        DownloadInfo info = downloadInfo;
        FileNameView view = file_name_layout;
        CheckBox box = wifi;
        // box and box1 both refer to the wifi-only checkbox: box is handed to the precheck and
        // box1 is tested below.
        CheckBox box1 = wifi;
        // The current tab's download info is looked up when the runnable runs, not when the button
        // is clicked, and is null when there is no current tab. Any error while building or
        // starting the task is shown in an error dialog.
        Runnable runnable = () -> {
            try {
                LightningView currentTab = activity.mTabsManager.getCurrentTab();
                DownloadInfo info1 = currentTab != null ? currentTab.getDownloadInfo() : null;
                new DownloadPrecheckTask(this, activity, true, text, info, view, s, box, retry, cbAdvanceDownload, cbDisableFileMove, proxy, threadNum, speed, decryption_key, decryption_iv, threadInfos, existing, dialog, info1, mainDialog).execute();
            } catch (Throwable e1) {
                new MaterialDialog.Builder(activity).title(activity.getString(R.string.title_error) + "!").content(e1.getMessage()).positiveText(activity.getString(R.string.action_ok)).show();
            }
        };
        // Runs the precheck at once unless wifi-only is ticked and wifi is down.
        if (!box1.isChecked() || DownloadUtils.isWifiConnected(activity.getApplicationContext())) {
            runnable.run();
        } else {
            // The question dialog is not cancelable, and the runnable fires from its dismiss
            // listener, so the precheck runs after either answer. Yes first clears the wifi-only
            // box, which the precheck then reads as unchecked; No keeps the download wifi-only.
            new MaterialDialog.Builder(activity).cancelable(false).content(Html.fromHtml(activity.getString(R.string.war_wifi_only_but_not_connected, "<b>" + activity.getString(R.string.wifi_only) + "</b>"))).positiveText(activity.getString(R.string.action_yes)).negativeText(activity.getString(R.string.action_no)).onPositive((wifiDialog, action) -> wifi.setChecked(false)).dismissListener(new DismissRunnableListener(this, runnable)).show();
        }
    }
}
