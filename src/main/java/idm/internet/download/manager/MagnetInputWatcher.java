/*
 * Reacts to each edit of a link field. It decides whether the text is a magnet link and, if so,
 * builds torrent data for it. It then returns the DownloadInfo, the tracker list and the dialog's
 * controls to their state before a connection. The three try blocks run one after another, and
 * each swallows its own errors, so a failure in one does not skip the next. The result lands in
 * the shared isMagnet AtomicBoolean, so any code holding the same object sees it. The trackers
 * list is cleared in place, so the caller's list is emptied too.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.FileNameView;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DownloadUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.Credential;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MagnetInputWatcher implements TextWatcher {
    public final MainActivity mainActivity;
    public final MaterialEditText editText;
    public final DownloadInfo info;
    public final AtomicBoolean isMagnet;
    public final boolean autoCheck;
    public final List trackers;
    public final View linkLayout;
    public final TextView linkLabel;
    public final AppCompatButton firstButton;
    public final AppCompatButton secondButton;
    public final MaterialDialog dialog;
    public final TextView sizeLabel;
    public final FileNameView fileNameView;
    public final MaterialEditText usernameEditText;
    public final MaterialEditText passwordEditText;
    public final CheckBox rememberBox;

    public MagnetInputWatcher(MainActivity activity, MaterialEditText editText, DownloadInfo info, AtomicBoolean isMagnet, boolean autoCheck, List trackers, View linkLayout, TextView linkLabel, AppCompatButton firstButton, AppCompatButton secondButton, MaterialDialog dialog, TextView sizeLabel, FileNameView fileNameView, MaterialEditText usernameEditText, MaterialEditText passwordEditText, CheckBox rememberBox) {
        mainActivity = activity;
        this.editText = editText;
        this.info = info;
        this.isMagnet = isMagnet;
        this.autoCheck = autoCheck;
        this.trackers = trackers;
        this.linkLayout = linkLayout;
        this.linkLabel = linkLabel;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.dialog = dialog;
        this.sizeLabel = sizeLabel;
        this.fileNameView = fileNameView;
        this.usernameEditText = usernameEditText;
        this.passwordEditText = passwordEditText;
        this.rememberBox = rememberBox;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Edits made while the field reports isUpdating skip everything below, including the
        // reset.
        if (editText.isUpdating()) {
            return;
        }
        try {
            // The untrimmed text is compared, so an edit that only adds spaces still drops the
            // torrent. If getUrl() returns null, equals throws and the catch swallows the error.
            if (!info.getUrl().equals(s.toString())) {
                info.setTorrent(null);
            }
        } catch (Throwable e) {}
        try {
            final String url = s.toString().trim();
            Uri uri = Uri.parse(url);
            isMagnet.set(uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet"));
            if (isMagnet.get()) {
                // A torrent is made only once, with the default sequential-download choice, so parseMagnet
                // can fill it in. A torrent that already exists is kept.
                if (!info.isTorrentInfo()) {
                    Torrent torrent = new Torrent();
                    info.setTorrent(torrent);
                    torrent.setActive(DownloadUtils.getSettings(mainActivity.getApplicationContext()).isSequentialDownload());
                }
                // If parsing throws, the error is swallowed and isMagnet keeps the value set just
                // above.
                DownloadUtils.parseMagnet(url, info);
            }
        } catch (Exception e) {}
        try {
            // reset the dialog to its state before a connection
            info.setStrict(false);
            info.setAutoResume(false);
            info.setTag("");
            // Here resetDownload gets true as its first flag, where the save tasks pass false.
            info.resetDownload(true, autoCheck);
            // The list is cleared in place, so every holder of this list object sees it empty.
            trackers.clear();
            info.setConfirmed(false);
            MyAppCompatActivity.setVisibility(linkLayout, View.GONE);
            linkLabel.setText(mainActivity.getString(R.string.link) + ":");
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            // The dialog's action buttons are relabelled to connect and add.
            dialog.setActionButton(DialogAction.POSITIVE, mainActivity.getString(R.string.connect));
            dialog.setActionButton(DialogAction.NEGATIVE, mainActivity.getString(R.string.add));
            sizeLabel.setText(mainActivity.getString(R.string.size_1) + ":");
            fileNameView.setFileName("");
            // refill the login fields with the credentials stored for this link
            if (!DownloadUtils.isSameName(DownloadUtils.getFileName(s.toString()), DownloadUtils.getFileName(info.getUrl())) || usernameEditText.getText().length() == 0 || passwordEditText.getText().length() == 0) {
                Credential credential = DownloadUtils.getCredential(s.toString());
                if (credential != null) {
                    usernameEditText.setTextProgrammatically(credential.getUsername());
                    passwordEditText.setTextProgrammatically(credential.getPassword());
                    // The remember box takes the credential's isUse4SubDomain flag.
                    rememberBox.setChecked(credential.isUse4SubDomain());
                } else {
                    // With no stored credential, both fields and the box are cleared, so a login
                    // entered for an earlier link does not stay.
                    usernameEditText.setTextProgrammatically("");
                    passwordEditText.setTextProgrammatically("");
                    rememberBox.setChecked(false);
                }
            }
        } catch (Throwable e) {}
    }
}
