package acr.browser.lightning.view;

import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Handles the add button of the download dialog, on the start button's form
 * (StartButtonCallback): checks the location, then runs the duplicate and
 * storage checks (AddCheckTask), which add the download to the list without starting
 * it.
 */
public class AddButtonCallback extends StartButtonCallback {

    public AddButtonCallback(final IDMDownloadListener owner, final MaterialEditText linkInput, final MaterialEditText locationInput, final DownloadInfo downloadInfo, final FileNameView fileNameLayout, final CheckBox disableMoveCheck, final MaterialDialog mainDialog, final CheckBox wifiCheck, final CheckBox retryCheck, final CheckBox advancedCheck, final CheckBox proxyCheck, final SeekBar threadSeek, final SeekBar speedSeek, final SeekBar upSpeedSeek, final CheckBox sequentialCheck, final boolean existing) {
        super(owner, linkInput, locationInput, false, downloadInfo, fileNameLayout, disableMoveCheck, mainDialog, wifiCheck, retryCheck, advancedCheck, proxyCheck, threadSeek, speedSeek, upSpeedSeek, sequentialCheck, existing);
    }

    @Override
    public void onClick(final MaterialDialog dialog, final DialogAction which) {
        final String location = DownloadUtils.getText(this.locationInput);
        if (TextUtils.isEmpty(location)) {
            new MaterialDialog.Builder(owner.mLightningView.getAppActivity()).title(owner.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(owner.mLightningView.getAppActivity().getString(R.string.err_no_download_location)).positiveText(owner.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
            return;
        }
        // Read on the UI thread: the download the tab was opened for, matched against the record
        // the checks find.
        new AddCheckTask(this, owner.mLightningView.getAppActivity(), location, DownloadUtils.getText(this.linkInput), dialog, owner.mLightningView.getDownloadInfo()).execute();
    }
}
