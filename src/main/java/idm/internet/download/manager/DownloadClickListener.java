/*
 * Handles the button click on the add-download dialog. At click time it reads the link and
 * location fields, wraps them with all option widgets in a PendingDownloadAction and runs a
 * TorrentLinkTask on the link. setupDownload is the public entry that forwards its arguments to
 * validateAndSetup. That method shows an inline error for an empty link or location and otherwise
 * starts a DownloadSetupTask with the same widgets. The listener keeps only the references given
 * to its constructor.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DownloadUtils;
import app.download.PendingDownloadAction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class DownloadClickListener implements MaterialDialog.SingleButtonCallback
{
    public final StringBuilder builder;
    /**
     * Download being configured; handed to the PendingDownloadAction on every click.
     */
    public final DownloadInfo info;
    /**
     * Activity used for localized strings and passed as the owner to TorrentLinkTask and
     * DownloadSetupTask.
     */
    public final Downloader downloader;
    public final CheckBox checkBox;
    public final List items;
    public final boolean flag;
    public final MaterialBetterSpinner spinner;
    public final MaterialEditText linkInput;
    public final MaterialEditText locationInput;
    public final FileNameView fileNameView;
    /**
     * Outer dialog, passed along next to the dialog that was clicked.
     */
    public final MaterialDialog parentDialog;
    public final TextView errorView;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final SeekBar seekBar1;
    public final SeekBar seekBar2;
    public final MaterialEditText editText1;
    public final MaterialEditText editText2;
    public final SeekBar seekBar3;
    public final MaterialEditText editText3;
    public final MaterialEditText editText4;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final CheckBox checkBox6;
    public final CheckBox checkBox7;
    public final CheckBox checkBox8;

    /**
     * Stores every argument as given; no widget is read here, so field values are taken only when
     * onClick runs.
     */
    public DownloadClickListener(Downloader downloader, MaterialEditText linkInput, MaterialEditText locationInput,
                          DownloadInfo info, FileNameView fileNameView, TextView errorView,
                          MaterialBetterSpinner spinner, CheckBox checkBox, CheckBox checkBox1, CheckBox checkBox2,
                          CheckBox checkBox3, CheckBox checkBox4, SeekBar seekBar1, SeekBar seekBar2,
                          MaterialEditText editText1, MaterialEditText editText2, SeekBar seekBar3,
                          CheckBox checkBox5, MaterialEditText editText3, MaterialEditText editText4, boolean flag,
                          List items, MaterialDialog parentDialog, CheckBox checkBox6, CheckBox checkBox7,
                          CheckBox checkBox8, StringBuilder builder)
    {
        this.downloader = downloader;
        this.linkInput = linkInput;
        this.locationInput = locationInput;
        this.info = info;
        this.fileNameView = fileNameView;
        this.errorView = errorView;
        this.spinner = spinner;
        this.checkBox = checkBox;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.seekBar3 = seekBar3;
        this.checkBox5 = checkBox5;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.flag = flag;
        this.items = items;
        this.parentDialog = parentDialog;
        this.checkBox6 = checkBox6;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
        this.builder = builder;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which)
    {
        String link;
        String name;
        String dir;
        // Both fields are read when the button is pressed, so edits made after the dialog opened
        // are included.
        link = DownloadUtils.getText(linkInput);
        name = DownloadUtils.getText(locationInput);
        // The location text is passed on as the directory.
        dir = name;
        // Its arguments follow setupDownload's parameter order, with the clicked dialog in the
        // dialog slot, so the action carries exactly what the setup step needs.
        PendingDownloadAction action = new PendingDownloadAction(this, info, fileNameView,
                link, errorView,
                dir, spinner, checkBox,
                checkBox1, checkBox2,
                checkBox3, checkBox4,
                seekBar1, seekBar2,
                editText1, editText2,
                seekBar3, checkBox5,
                editText3,
                editText4, flag,
                items,
                dialog, parentDialog, checkBox6,
                checkBox7,
                checkBox8);
        // The link is checked first; the pending action continues the setup afterwards
        TorrentLinkTask linkTask = new TorrentLinkTask(this, downloader, link, action);
        linkTask.execute();
    }

    private void validateAndSetup(DownloadInfo info,
                                  FileNameView fileNameView,
                                  String link, TextView errorView, String dir,
                                  MaterialBetterSpinner spinner, CheckBox checkBox, CheckBox checkBox1,
                                  CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, SeekBar seekBar1,
                                  SeekBar seekBar2, MaterialEditText editText1, MaterialEditText editText2,
                                  SeekBar seekBar3, CheckBox checkBox5, MaterialEditText editText3,
                                  MaterialEditText editText4, boolean flag, List items, MaterialDialog dialog,
                                  MaterialDialog parentDialog, CheckBox checkBox6, CheckBox checkBox7, CheckBox checkBox8)
    {
        // The file name field is enabled unless the info is a torrent and a network is available;
        // in that case its enabled state is left as it was.
        if (!info.isTorrentInfo()
                || !DownloadUtils.isNetworkAvailable())
        {
            fileNameView.setEnabled(true);
        }
        // An empty link shows the error title and message joined by ": " in errorView and returns
        // before any task is created.
        if (link.length() == 0)
        {
            errorView.setText(downloader.getString(R.string.title_error) + ": " + downloader.getString(R.string.err_no_download_link));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // The location is checked only after the link, so when both are empty only the
        // missing-link error is shown.
        if (dir.length() == 0)
        {
            errorView.setText(downloader.getString(R.string.title_error) + ": " + downloader.getString(R.string.err_no_download_location));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // Both checks passed: the setup task gets the same widgets and values in the same order,
        // with true inserted after downloader.
        DownloadSetupTask task = new DownloadSetupTask(this, downloader,
                true, info,
                dir, spinner, link,
                fileNameView, checkBox, checkBox1,
                checkBox2, checkBox3, checkBox4, seekBar1,
                seekBar2, editText1,
                editText2, seekBar3, checkBox5,
                editText3, editText4,
                flag,
                items, errorView, dialog, parentDialog, checkBox6,
                checkBox7, checkBox8);
        // Turns off the task's error toasts before it runs, leaving errorView as the place where
        // this dialog shows the validation errors above.
        task.setEnableErrorToast(false);
        task.execute();
    }

    /**
     * Public entry point with the same parameters as validateAndSetup; it forwards them unchanged,
     * so the checks and the setup task run exactly as described there.
     */
    public void setupDownload(DownloadInfo info,
                       FileNameView fileNameView,
                       String link, TextView errorView, String dir,
                       MaterialBetterSpinner spinner, CheckBox checkBox, CheckBox checkBox1,
                       CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, SeekBar seekBar1,
                       SeekBar seekBar2, MaterialEditText editText1, MaterialEditText editText2,
                       SeekBar seekBar3, CheckBox checkBox5, MaterialEditText editText3,
                       MaterialEditText editText4, boolean flag, List items, MaterialDialog dialog,
                       MaterialDialog parentDialog, CheckBox checkBox6, CheckBox checkBox7,
                       CheckBox checkBox8)
    {
        validateAndSetup(info, fileNameView, link, errorView, dir, spinner,
                checkBox, checkBox1,
                checkBox2, checkBox3,
                checkBox4, seekBar1,
                seekBar2, editText1,
                editText2, seekBar3,
                checkBox5, editText3,
                editText4, flag, items,
                dialog,
                parentDialog,
                checkBox6, checkBox7, checkBox8);
    }
}
