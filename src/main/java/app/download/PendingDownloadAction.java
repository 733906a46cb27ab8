package app.download;

import acr.browser.lightning.view.FileNameView;

import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.DownloadClickListener;

import java.util.List;

/**
 * The rest of a download button press, kept while the link is checked: holds the dialog's state
 * of that press and, when run, hands it to the listener's setup step.
 */
public class PendingDownloadAction implements Runnable {
    /**
     * The views themselves are kept, not their values, so setupDownload reads them as they are
     * when run is called.
     */
    public final DownloadClickListener listener;
    public final DownloadInfo info;
    public final FileNameView fileNameView;
    public final String link;
    public final TextView errorView;
    public final String dir;
    public final MaterialBetterSpinner spinner;
    public final CheckBox checkBox;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final SeekBar seekBar1;
    public final SeekBar seekBar2;
    public final MaterialEditText editText1;
    public final MaterialEditText editText2;
    public final SeekBar seekBar3;
    public final CheckBox checkBox5;
    public final MaterialEditText editText3;
    public final MaterialEditText editText4;
    public final boolean flag;
    /**
     * A raw List, passed on unchecked.
     */
    public final List items;
    /**
     * Both dialogs are only passed on; this class neither shows nor dismisses them.
     */
    public final MaterialDialog dialog;
    public final MaterialDialog parentDialog;
    public final CheckBox checkBox6;
    public final CheckBox checkBox7;
    public final CheckBox checkBox8;

    public PendingDownloadAction(DownloadClickListener listener, DownloadInfo info, FileNameView fileNameView,
                                 String link, TextView errorView, String dir, MaterialBetterSpinner spinner,
                                 CheckBox checkBox, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3,
                                 CheckBox checkBox4, SeekBar seekBar1, SeekBar seekBar2, MaterialEditText editText1,
                                 MaterialEditText editText2, SeekBar seekBar3, CheckBox checkBox5,
                                 MaterialEditText editText3, MaterialEditText editText4, boolean flag, List items,
                                 MaterialDialog dialog, MaterialDialog parentDialog, CheckBox checkBox6,
                                 CheckBox checkBox7, CheckBox checkBox8) {
        this.listener = listener;
        this.info = info;
        this.fileNameView = fileNameView;
        this.link = link;
        this.errorView = errorView;
        this.dir = dir;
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
        this.dialog = dialog;
        this.parentDialog = parentDialog;
        this.checkBox6 = checkBox6;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
    }

    @Override
    public void run() {
        // Arguments are passed in the constructor's order. Many share a type, so two check boxes
        // or seek bars swapped here would still compile.
        listener.setupDownload(info, fileNameView, link, errorView, dir, spinner, checkBox, checkBox1, checkBox2,
                checkBox3, checkBox4, seekBar1, seekBar2, editText1, editText2, seekBar3, checkBox5, editText3,
                editText4, flag, items, dialog, parentDialog, checkBox6, checkBox7, checkBox8);
    }
}
