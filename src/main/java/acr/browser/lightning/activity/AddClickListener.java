package acr.browser.lightning.activity;

import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.LightningView;

import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

/**
 * Confirm callback of the download dialog: captures every form control so the settings can be read
 * back into val$downloadInfo when the user confirms.
 */
public class AddClickListener
implements MaterialDialog.SingleButtonCallback {
    public final BrowserActivity this$0;
    public final MaterialEditText val$location;
    public final MaterialEditText val$link;
    public final DownloadInfo val$downloadInfo;
    public final FileNameView val$file_name_layout;
    public final CheckBox val$wifi;
    public final CheckBox val$retry;
    public final CheckBox val$cbAdvanceDownload;
    public final CheckBox val$cbDisableFileMove;
    public final CheckBox val$proxy;
    public final SeekBar val$threadNum;
    public final SeekBar val$speed;
    public final MaterialEditText val$decryption_key;
    public final MaterialEditText val$decryption_iv;
    public final List val$threadInfos;
    public final boolean val$existing;
    public final MaterialDialog val$mainDialog;

    /**
     * Each argument is kept as given; the dialog controls are read only later, in the task's
     * onPreExecute, so they hold their values as of the click.
     */
    public AddClickListener(BrowserActivity browserActivity, MaterialEditText location, MaterialEditText link, DownloadInfo downloadInfo, FileNameView fileNameView, CheckBox wifi, CheckBox retry, CheckBox cbAdvanceDownload, CheckBox cbDisableFileMove, CheckBox proxy, SeekBar threadNum, SeekBar speed, MaterialEditText decryptionKey, MaterialEditText decryptionIv, List threadInfos, boolean existing, MaterialDialog mainDialog) {
        this.this$0 = browserActivity;
        this.val$location = location;
        this.val$link = link;
        this.val$downloadInfo = downloadInfo;
        this.val$file_name_layout = fileNameView;
        this.val$wifi = wifi;
        this.val$retry = retry;
        this.val$cbAdvanceDownload = cbAdvanceDownload;
        this.val$cbDisableFileMove = cbDisableFileMove;
        this.val$proxy = proxy;
        this.val$threadNum = threadNum;
        this.val$speed = speed;
        this.val$decryption_key = decryptionKey;
        this.val$decryption_iv = decryptionIv;
        this.val$threadInfos = threadInfos;
        this.val$existing = existing;
        this.val$mainDialog = mainDialog;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            // The location is checked before anything else; an empty path stops here with an error
            // dialog and no task is started.
            String path = DownloadUtils.getTrimmedText(this.val$location);
            if (DownloadUtils.isEmptyText(path)) {
                new MaterialDialog.Builder(this.this$0).title(this.this$0.getString(R.string.title_error) + "!").content(this.this$0.getString(R.string.err_no_download_location)).positiveText(this.this$0.getString(R.string.action_ok)).show();
                return;
            }
            try {
                // The current tab may be null, in which case the task gets a null DownloadInfo and
                // the existing-download match compares against null.
                LightningView currentTab = this.this$0.mTabsManager.getCurrentTab();
                DownloadInfo selectedTabInfo = currentTab != null ? currentTab.getDownloadInfo() : null;
                // The checks touch storage and the download manager, so they run in a DialogTask
                // rather than on the click thread.
                new AddPrecheckTask(this, this.this$0, true, path, dialog, selectedTabInfo).execute();
            }
            catch (Throwable throwable) {
                // The inner catch shows the message of any failure while building or starting the
                // task; the outer one covers reading the location field.
                new MaterialDialog.Builder(this.this$0).title(this.this$0.getString(R.string.title_error) + "!").content(throwable.getMessage()).positiveText(this.this$0.getString(R.string.action_ok)).show();
            }
        }
        catch (Throwable throwable) {
            new MaterialDialog.Builder(this.this$0).title(this.this$0.getString(R.string.title_error) + "!").content(throwable.getMessage()).positiveText(this.this$0.getString(R.string.action_ok)).show();
        }
    }

}
