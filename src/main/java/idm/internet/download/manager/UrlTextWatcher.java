/*
 * Resets the add-download dialog whenever the user edits the URL field. afterTextChanged drops a
 * torrent tied to a different URL and detects magnet links, applying them to the info. It then
 * clears the info's connect state and the shared list, hides result views and restores the connect
 * and add buttons and plain labels. Last, it refills or clears the username and password fields
 * from a stored credential. The AtomicBoolean passed in is set to whether the current text is a
 * magnet link, so the caller sharing it sees the current kind. Changes made while isUpdating
 * reports true skip all of this.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.Credential;
import app.download.DownloadUtils;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UrlTextWatcher implements TextWatcher {
    public final MaterialEditText urlEdit;
    public final DownloadInfo info;
    /**
     * Set on every user edit to true only when the URL's scheme is magnet, compared without case.
     */
    public final AtomicBoolean mEnsureFinish;
    public final View view;
    public final TextView linkLabel;
    public final AppCompatButton button1;
    public final AppCompatButton button2;
    public final MaterialDialog dialog;
    public final TextView sizeLabel;
    public final FileNameView fileNameView;
    /**
     * Cleared on every user edit.
     */
    public final List list;
    public final MaterialEditText editText1;
    public final MaterialEditText editText2;
    public final CheckBox checkBox;
    public final Downloader downloader;

    /**
     * Parameter names differ from field names: eat and eat2 become button1 and button2,
     * resumableLabel becomes sizeLabel, username and password become editText1 and editText2, and
     * apply_credential becomes checkBox.
     */
    public UrlTextWatcher(Downloader parent, MaterialEditText materialEditText, DownloadInfo downloadInfo, AtomicBoolean ensurefinish, List list, View layout, TextView textView, AppCompatButton eat, AppCompatButton eat2, MaterialDialog show, TextView resumableLabel, FileNameView fileNameView, MaterialEditText username, MaterialEditText password, CheckBox apply_credential) {

        this.downloader = parent;
        urlEdit = materialEditText;
        this.info = downloadInfo;
        mEnsureFinish = ensurefinish;
        this.list = list;
        this.view = layout;
        linkLabel = textView;
        this.button1 = eat;
        this.button2 = eat2;
        dialog = show;
        sizeLabel = resumableLabel;
        this.fileNameView = fileNameView;
        this.editText1 = username;
        this.editText2 = password;
        this.checkBox = apply_credential;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This watcher is guarded by isUpdating, not by isSettingTextProgrammatically as in the
        // other watchers.
        if (!urlEdit.isUpdating()) {
            try {
                // Any difference from the stored URL drops the torrent, compared on the untrimmed
                // text, so adding a trailing space counts as a change. If the stored URL is null
                // the exception is caught and the torrent is kept.
                if (!this.info.getUrl().equals(s.toString())) {
                    this.info.setTorrent(null);
                }
            } catch (Throwable throwable) {
            }
            try {
                String appUrl = s.toString().trim();
                Uri uri = Uri.parse(appUrl);
                mEnsureFinish.set(uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet"));
                if (mEnsureFinish.get()) {
                    // A new Torrent is created only when the info has none, so further edits of a
                    // magnet link reuse the existing one. Its active flag comes from the
                    // sequential-download setting.
                    if (!this.info.isTorrentInfo()) {
                        Torrent torrent = new Torrent();
                        this.info.setTorrent(torrent);
                        torrent.setActive(DownloadUtils.getSettings(downloader.getApplicationContext()).isSequentialDownload());
                    }
                    // applyMagnet runs on every magnet edit, including when a torrent already
                    // existed.
                    DownloadUtils.applyMagnet(appUrl, this.info);
                }
            } catch (Exception ignore) {
            }

            // The reset runs after the magnet step on every user edit, magnet or not. An exception
            // here is swallowed and leaves the remaining reset and credential steps undone.
            try {
                this.info.setStrict(false);
                this.info.setAutoResume(false);
                this.info.setTag("");
                this.info.resetDownload(true, false);
                this.list.clear();
                this.info.setConfirmed(false);
                // Hiding the result views and setting the bare "Link:" and "Size:" labels leaves
                // nothing from the previous URL on screen.
                Downloader.setViewVisibility(this.view, View.GONE);
                this.linkLabel.setText(this.downloader.getString(R.string.link) + ":");
                this.button1.setVisibility(View.GONE);
                this.button2.setVisibility(View.GONE);
                // Buttons go back to connect and add, the labels shown before connecting;
                // ConnectListener.onConnecting later changes the positive one to start.
                this.dialog.setActionButton(DialogAction.POSITIVE, this.downloader.getString(R.string.connect)); this.dialog.setActionButton(DialogAction.NEGATIVE, this.downloader.getString(R.string.add));
                this.sizeLabel.setText(this.downloader.getString(R.string.size_1) + ":");
                this.fileNameView.setFileName("");

                // Credentials are refilled unless the new text's URL key equals that of the info's
                // stored URL and both fields are already non-empty, which keeps values typed for
                // the same site. Example: same key with both fields filled skips the lookup;
                // either field empty triggers it.
                boolean applyCreds = true;

                if (DownloadUtils.isEqual(DownloadUtils.getUrlKey(s.toString()), DownloadUtils.getUrlKey(this.info.getUrl()))) {
                    if (this.editText1.getText().length() > 0 && this.editText2.getText().length() > 0) {
                        applyCreds = false;
                    }
                }

                if (applyCreds) {
                    Credential credential = DownloadUtils.findCredential(s.toString());
                    if (credential != null) {
                        // Written with setTextProgrammatically, so watchers that check
                        // isSettingTextProgrammatically, such as AutoCheckWatcher, do not treat
                        // these writes as user edits.
                        this.editText1.setTextProgrammatically(credential.getUsername());
                        this.editText2.setTextProgrammatically(credential.getPassword());
                        this.checkBox.setChecked(credential.isUse4SubDomain());
                    } else {
                        // With no stored credential both fields are emptied and the box unticked,
                        // so values from an earlier host do not carry over.
                        this.editText1.setTextProgrammatically("");
                        this.editText2.setTextProgrammatically("");
                        this.checkBox.setChecked(false);
                    }
                }

            } catch (Throwable ignored) {
            }
        }
    }
}
