/*
 * Handles a click on a download dialog's button by checking the chosen folder, copying the
 * dialog's inputs onto a DownloadInfo, and checking for clashes with existing downloads before
 * saving. onClick checks the folder first and shows an error dialog on failure; otherwise it
 * starts a DialogTask. The task's onPreExecute writes the inputs, doInBackground repeats the
 * folder checks and queries the DownloadManager database, and onPostExecute picks one follow-up:
 * an error, a tracker merge, a conflict dialog or the listener's SaveBlobTask. The anonymous
 * task's fields are the only channel from doInBackground to onPostExecute, so they must be set
 * before the task finishes.
 */
package acr.browser.lightning.view;

import app.download.DialogTaskHost;
import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DialogTask;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

/**
 * Keeps references to the dialog's widgets rather than their values, so every input is read when
 * the button is clicked, not when the callback is built.
 */
public class DownloadClickCallback implements MaterialDialog.SingleButtonCallback {

    /**
     * The download being configured: onPreExecute overwrites its fields with the dialog's inputs,
     * and every later branch checks, saves or compares this same object.
     */
    private final DownloadInfo downloadInfo;
    /**
     * Supplies the view, activity, settings and tab access used throughout, and builds the
     * SaveBlobTask that performs the final save.
     */
    private final IDMDownloadListener listener;
    private final MaterialEditText link;
    private final MaterialEditText location;
    private final FileNameView fileNameLayout;
    private final CheckBox wifi;
    private final CheckBox retry;
    private final CheckBox cbAdvanceDownload;
    private final CheckBox cbDisableFileMove;
    private final CheckBox proxy;
    private final SeekBar threadNum;
    private final SeekBar speed;
    private final SeekBar upSpeed;
    private final CheckBox sequential;
    /**
     * When true, doInBackground skips the database url lookup, so urlExists stays false and the
     * url-already-listed branch cannot be chosen.
     */
    private final boolean existing;
    /**
     * Dismissed by the tracker merge, the link update, the cancel choices and a declined tracker
     * question; the error dialogs leave it open, so the user can change the inputs and click
     * again.
     */
    private final MaterialDialog mainDialog;

    /**
     * Only stores the arguments; nothing is read from the widgets until onClick.
     */
    public DownloadClickCallback(IDMDownloadListener listener, MaterialEditText link, MaterialEditText location, DownloadInfo downloadInfo, FileNameView fileNameLayout, CheckBox wifi, CheckBox retry, CheckBox cbAdvanceDownload, CheckBox cbDisableFileMove, CheckBox proxy, SeekBar threadNum, SeekBar speed, SeekBar upSpeed, CheckBox sequential, boolean existing, MaterialDialog mainDialog) {
        this.listener = listener;
        this.link = link;
        this.location = location;
        this.downloadInfo = downloadInfo;
        this.fileNameLayout = fileNameLayout;
        this.wifi = wifi;
        this.retry = retry;
        this.cbAdvanceDownload = cbAdvanceDownload;
        this.cbDisableFileMove = cbDisableFileMove;
        this.proxy = proxy;
        this.threadNum = threadNum;
        this.speed = speed;
        this.upSpeed = upSpeed;
        this.sequential = sequential;
        this.existing = existing;
        this.mainDialog = mainDialog;
    }

    /**
     * Any Throwable raised while reading the inputs, checking the folder or starting the task is
     * caught at the end and shown as an error dialog using the exception's message.
     */
    @Override
    public void onClick(final MaterialDialog dialog, DialogAction which) {
        try {
            final String url = DownloadUtils.getText(link);
            final String locationPath = DownloadUtils.getText(location);
            // An empty folder path ends the click with an error dialog; the return keeps the task
            // from ever being created.
            if (TextUtils.isEmpty(locationPath)) {
                new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                        .title(listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                        .content(listener.mLightningView.getAppActivity().getString(R.string.err_no_download_location))
                        .positiveText(listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                        .show();
                return;
            }
            // ensureDirectory is called before canWrite and exists, so both checks see the folder
            // as it is after that call rather than as typed.
            StorageFile file = new StorageFile(locationPath);
            file.ensureDirectory();
            if (!file.canWrite()) {
                new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                        .title(listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                        .content(listener.mLightningView.getAppActivity().getString(R.string.write_access_denied_use_other_location))
                        .positiveText(listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                        .show();
                return;
            }
            // Write access is checked before existence, so a folder failing both checks shows the
            // write-access error, not the not-found error.
            if (!file.exists()) {
                new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                        .title(listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                        .content(listener.mLightningView.getAppActivity().getString(R.string.err_location_not_found))
                        .positiveText(listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                        .show();
                return;
            }
            // The download info held by the browser view at click time, which may differ from
            // downloadInfo; the matching-record branches compare against it, and the
            // update-existing-link choice changes and saves this object, not downloadInfo.
            final DownloadInfo inf = listener.mLightningView.getDownloadInfo();
            // Its private flags are written only by doInBackground and read only by onPostExecute;
            // at most one follow-up action is taken per click.
            new DialogTask(listener.mLightningView.getAppActivity(), true) {

                private boolean locationNotExists = false;
                private boolean locationNotWritable = false;
                private boolean urlExists = false;
                // True when isAlreadyDownloaded reports that the target file already exists; only
                // the non-torrent path sets it.
                private boolean fileExists = false;
                private boolean fileExistsInStorage = false;
                // Handed to isAlreadyDownloaded and later read for its file name and for the
                // matches check; it starts as a new empty record.
                DownloadRecord existingDownload = new DownloadRecord();
                // Set only when the torrent's hash is already in the database; being non-null
                // selects the tracker-merge branch.
                DownloadInfo existingTorrentDownloadInfo;

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    // copy the values entered in the dialog onto the download
                    downloadInfo.setFolder(locationPath);
                    // The url is copied to this field only when it differs, so an equivalent url
                    // keeps its current value; the url becomes the referer only when the download
                    // came with none.
                    if (!DownloadUtils.isSameUrl(url, downloadInfo.getUrl())) {
                        downloadInfo.setUrl(url);
                    }
                    if (TextUtils.isEmpty(downloadInfo.getReferer())) {
                        downloadInfo.setReferer(url);
                    }
                    // Size handling only applies when the link field is editable and an original
                    // url is recorded: if the url now points at another file the total size is
                    // reset to 0, and if it is the same file a size of 0 is replaced by the
                    // original content length.
                    if (link.isEnabled() && !TextUtils.isEmpty(downloadInfo.getOriginalUrl())) {
                        if (!DownloadUtils.isSameFile(downloadInfo.getUrl(), downloadInfo.getOriginalUrl())) {
                            downloadInfo.setTotalSize(0);
                        } else {
                            if (downloadInfo.getTotalSize() == 0) {
                                downloadInfo.setTotalSize(downloadInfo.getOriginalContentLength());
                            }
                        }
                    }
                   // The name is taken with its extension from the name view and sanitized before
                   // it is stored.
                   downloadInfo.setFileName(DownloadUtils.sanitizeFileName(fileNameLayout.getFileNameWithExtension()));
                    downloadInfo.setWifiOnly(wifi.isChecked());
                    downloadInfo.setRetry(retry.isChecked());
                    downloadInfo.setAdvanceDownloadMethod(cbAdvanceDownload.isChecked());
                    // The dialog's checkbox disables moving, so its checked state is inverted
                    // before being stored.
                    downloadInfo.setMoveFile(!cbDisableFileMove.isCheckedState());
                    downloadInfo.setProxy(proxy.isChecked());
                    // SeekBar progress starts at 0, so 1 is added to get a thread count; for
                    // example progress 0 gives 1 thread and progress 7 gives 8 threads.
                    downloadInfo.setDefaultThreads(threadNum.getProgress() + 1, true);
                    // The same conversion is used for both limits; the second argument is false
                    // for the download limit and true for the upload limit below.
                    downloadInfo.setDownloadLimit(DownloadUtils.toSpeedLimit(speed.getProgress(), false));
                    // Upload limit and the torrent's active flag are only set for a torrent when
                    // torrent support is available; otherwise those widgets are ignored.
                    if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
                        downloadInfo.setUploadLimit(DownloadUtils.toSpeedLimit(upSpeed.getProgress(), true));
                        downloadInfo.getTorrent().setActive(sequential.isChecked());
                    }
                }

                @Override
                public Void doInBackground() throws Throwable {
                    // The folder checks from onClick are repeated here, and each failure only sets
                    // a flag and returns, so onPostExecute can show the matching error dialog.
                    StorageFile file = new StorageFile(locationPath);
                    file.ensureDirectory();
                    if (!file.canWrite()) {
                        locationNotWritable = true;
                        return null;
                    }
                    if (!file.exists()) {
                        locationNotExists = true;
                        return null;
                    }
                    // Torrents are matched by hash alone; the url, file and record checks below
                    // run only when this is not a supported torrent.
                    if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
                        existingTorrentDownloadInfo = DownloadManager.getInstance().getDatabase().findTorrent(downloadInfo.getTorrent().getHash());
                        // The options are copied onto the stored torrent's object here, but they
                        // reach the database only through the update call made by the tracker
                        // merge.
                        if (existingTorrentDownloadInfo != null) {
                            // carry the dialog's options over to the torrent that is already in the list
                            existingTorrentDownloadInfo.setWifiOnly(downloadInfo.isWifiOnly());
                            existingTorrentDownloadInfo.setRetry(downloadInfo.isRetry());
                            existingTorrentDownloadInfo.setMoveFile(downloadInfo.isMoveFile());
                            existingTorrentDownloadInfo.setProxy(downloadInfo.isProxy());
                            existingTorrentDownloadInfo.setDownloadLimit(downloadInfo.getDownloadLimitValue());
                            existingTorrentDownloadInfo.setUploadLimit(downloadInfo.getUploadLimitValue());
                            existingTorrentDownloadInfo.getTorrent().setActive(downloadInfo.getTorrent().isActive());
                        }
                    } else {
                        // A url counts as already listed only for a new download (existing is
                        // false) that the DownloadManager already holds.
                        urlExists = !existing && DownloadManager.getInstance().hasUrl(downloadInfo.getUrl());
                        // Passes the current total size, which onPreExecute may have reset to 0 or
                        // taken from the original content length.
                        fileExists = downloadInfo.isAlreadyDownloaded(existingDownload, downloadInfo.getTotalSize());
                        // Records whether the target path lies in storage; it is passed on to
                        // showDownloadDialogNoList by both conflict branches.
                        fileExistsInStorage = DownloadUtils.isInStorage(downloadInfo.getPath());
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Conditions are tested in this order and only the first true one acts:
                    // write-access error, missing folder, existing torrent, new torrent, url
                    // already listed, file already present, matching record, and otherwise a plain
                    // save.
                    if (locationNotWritable) {
                        new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                                .title(listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                                .content(listener.mLightningView.getAppActivity().getString(R.string.write_access_denied_use_other_location))
                                .positiveText(listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                                .show();
                    } else if (locationNotExists) {
                        new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                                .title(listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                                .content(listener.mLightningView.getAppActivity().getString(R.string.err_location_not_found))
                                .positiveText(listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                                .show();
                    } else if (existingTorrentDownloadInfo != null) {
                        // Local copies let the Runnable and the nested task refer to the download
                        // and to the main dialog, which is shadowed by the name mainDialog inside
                        // the lambdas.
                        final DownloadInfo info = downloadInfo;
                        final MaterialDialog mainDialog = DownloadClickCallback.this.mainDialog;
                        // The merge is wrapped in a Runnable so it can run either at once or later
                        // from the yes button of the question dialog.
                        Runnable run = () -> {
                            new DialogTask(listener.mLightningView.getAppActivity()) {

                                @Override
                                public Void doInBackground() throws Throwable {
                                    if (info.isTorrentInfo()) {
                                        // add the trackers that the existing torrent does not have yet
                                        if (info.getTorrent().getTrackerUrls() != null) {
                                            // A url counts as present if the existing torrent
                                            // already lists it. A missing url is appended to the
                                            // existing list, which is created when absent. Because
                                            // each add makes the url present, a url repeated in
                                            // the input is added only once.
                                            for (String url : info.getTorrent().getTrackerUrls()) {
                                                    boolean exists = false;
                                                    if (existingTorrentDownloadInfo.getTorrent().getTrackerUrls() != null) {
                                                        for (String existingUrl : existingTorrentDownloadInfo.getTorrent().getTrackerUrls()) {
                                                            if (existingUrl.equals(url)) {
                                                                exists = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (!exists) {
                                                        String[] current = existingTorrentDownloadInfo.getTorrent().getTrackerUrls();
                                                        // Arrays.copyOf keeps the old entries and adds one
                                                        // empty slot; for example 2 existing trackers give a
                                                        // 3-slot array whose last slot then takes url, and
                                                        // with no list a 1-slot array is made.
                                                        String[] merged = current == null ? new String[1] : Arrays.copyOf(current, current.length + 1);
                                                        merged[merged.length - 1] = url;
                                                        existingTorrentDownloadInfo.getTorrent().setTrackerUrls(merged);
                                                    }
                                            }
                                        }
                                        // This single update stores both the merged trackers and
                                        // the options copied in doInBackground; it runs even when
                                        // the new torrent carries no tracker list.
                                        DownloadManager.getInstance().getDatabase().update(existingTorrentDownloadInfo);
                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    // On success the tab is closed only if the settings ask for
                                    // it, and the main dialog is dismissed in every case.
                                    if (DownloadUtils.getSettings(listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                                        listener.mLightningView.getBrowserPresenter().deleteTab(listener.mLightningView);
                                    }
                                    mainDialog.dismiss();
                                }
                            }.execute();
                        };
                        // With automatic tracker adding enabled no question is shown; otherwise
                        // the question cannot be cancelled, so the user must answer yes or no.
                        if (DownloadUtils.getSettings(listener.mLightningView.getAppActivity()).autoAddTrackers()) {
                            run.run();
                        } else {
                            new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                                    .cancelable(false)
                                    .title(R.string.torrent_exists)
                                    .content(R.string.q_add_trackers)
                                    .positiveText(R.string.action_yes)
                                    .negativeText(R.string.action_no)
                                    .onPositive((dialog1, which1) -> run.run())
                                    .onNegative((dialog1, which1) -> {
                                        // Answering no skips the merge and the database update and
                                        // ends the flow by dismissing the main dialog and, if the
                                        // settings ask for it, closing the tab.
                                        mainDialog.dismiss();
                                        if (DownloadUtils.getSettings(listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                                            listener.mLightningView.getBrowserPresenter().deleteTab(listener.mLightningView);
                                        }
                                    })
                                    .show();
                        }
                    } else if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
                        // A new torrent is saved without any url or file checks; the task does no
                        // background work and only starts SaveBlobTask from its onPostExecute.
                        new DialogTask(listener.mLightningView.getAppActivity()) {

                            @Override
                            public Void doInBackground() throws Throwable {
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // SaveBlobTask is an inner class of the listener, so it is created
                                // through the listener instance.
                                listener.new SaveBlobTask(downloadInfo, true).execute();
                            }
                        }.execute();
                    } else if (urlExists) {
                        // The url is already listed: the decision is handed to
                        // showDownloadDialogNoList, hosted by the clicked dialog, with false as
                        // its fourth argument and a callback that closes the tab when the settings
                        // ask for it.
                        DownloadDialogs.showDownloadDialogNoList(DialogTaskHost.of(dialog), downloadInfo, fileExistsInStorage, false, () -> {
                            if (DownloadUtils.getSettings(listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                                listener.mLightningView.getBrowserPresenter().deleteTab(listener.mLightningView);
                            }
                        });
                    } else if (fileExists) {
                        // Both lists begin with the same three choices and end with cancel; a
                        // record matching the view's download adds the update-existing-link
                        // choice, giving five items instead of four.
                        final String[] items;
                        // matches compares the record against inf, the view's download, using the
                        // current total size.
                        if (existingDownload != null && existingDownload.matches(inf, downloadInfo.getTotalSize())) {
                            items = new String[]{listener.mLightningView.getAppActivity().getString(R.string.add_numbered_file),
                                    listener.mLightningView.getAppActivity().getString(R.string.overwrite_file),
                                    listener.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download),
                                    listener.mLightningView.getAppActivity().getString(R.string.update_existing_link),
                                    listener.mLightningView.getAppActivity().getString(R.string.action_cancel)};
                        } else {
                            items = new String[]{listener.mLightningView.getAppActivity().getString(R.string.add_numbered_file),
                                    listener.mLightningView.getAppActivity().getString(R.string.overwrite_file),
                                    listener.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download),
                                    listener.mLightningView.getAppActivity().getString(R.string.action_cancel)};
                        }
                            // autoDismiss(false) keeps this dialog open after a button press until
                            // a callback dismisses it, and the first item is preselected.
                            new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                                    .autoDismiss(false)
                                    .title(listener.mLightningView.getAppActivity().getString(R.string.file_exists))
                                    .content(TextUtils.concat(listener.mLightningView.getAppActivity().getString(R.string.file_name), ": ", DownloadUtils.toDisplayName(existingDownload.getFileName())))
                                    .items(items)
                                    .itemsCallbackSingleChoice(0, (dialog1, view, which1, text) -> false)
                                    .positiveText(listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                                    .negativeText(listener.mLightningView.getAppActivity().getString(R.string.action_rename))
                                    .onNegative((dialog1, which1) -> {
                                        // Rename closes only this dialog and moves focus to the
                                        // file name field, so the main dialog stays open for a new
                                        // name.
                                        dialog1.dismiss();
                                        fileNameLayout.requestFocusName();
                                    })
                                    .onPositive((dialog1, which1) -> {
                                        // the last item is always cancel
                                        if (dialog1.getSelectedIndex() == items.length - 1) {
                                            dialog1.dismiss();
                                            if (DownloadUtils.getSettings(listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                                                listener.mLightningView.getBrowserPresenter().deleteTab(listener.mLightningView);
                                            }
                                        } else {
                                            // All other choices lead to the same
                                            // showDownloadDialogNoList call, hosted by this dialog
                                            // and with true as its fourth argument; the tab is
                                            // closed afterwards only if the settings ask for it.
                                            DownloadDialogs.showDownloadDialogNoList(DialogTaskHost.of(dialog1), downloadInfo, fileExistsInStorage, true, () -> {
                                                if (DownloadUtils.getSettings(listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                                                    listener.mLightningView.getBrowserPresenter().deleteTab(listener.mLightningView);
                                                }
                                            });
                                        }
                                    })
                                    .show();
                    } else if (existingDownload != null && existingDownload.matches(inf, downloadInfo.getTotalSize())) {
                        String[] items = new String[]{listener.mLightningView.getAppActivity().getString(R.string.new_download),
                                listener.mLightningView.getAppActivity().getString(R.string.update_existing_link),
                                listener.mLightningView.getAppActivity().getString(R.string.action_cancel)};
                        new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                                .autoDismiss(false)
                                .title(listener.mLightningView.getAppActivity().getString(R.string.file_exists))
                                .content(TextUtils.concat(listener.mLightningView.getAppActivity().getString(R.string.file_name), ": ", DownloadUtils.toDisplayName(existingDownload.getFileName())))
                                .items(items)
                                .itemsCallbackSingleChoice(0, (dialog1, view, which1, text) -> false).
                                positiveText(listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                                .onPositive((dialog1, which1) -> {
                                    // New download: the seeding flag is copied onto inf in the
                                    // background, then downloadInfo is saved as a separate
                                    // download.
                                    if (dialog1.getSelectedIndex() == 0) {
                                        new DialogTask(listener.mLightningView.getAppActivity()) {
                                            @Override
                                            public Void doInBackground() throws Throwable {
                                                inf.setSeedingEnabled(downloadInfo.isSeedingEnabled());
                                                return null;
                                            }

                                            @Override
                                            public void onPostExecute(Void result) {
                                                super.onPostExecute(result);
                                                listener.new SaveBlobTask(downloadInfo, true).execute();
                                            }
                                        }.execute();
                                    } else if (dialog1.getSelectedIndex() == 1) {
                                        // Update existing link: inf gets the new url and seeding
                                        // flag and is written to the database; no new download is
                                        // saved, and both dialogs are dismissed once the update
                                        // finishes.
                                        new DialogTask(listener.mLightningView.getAppActivity()) {
                                            @Override
                                            public Void doInBackground() throws Throwable {
                                                inf.setSeedingEnabled(downloadInfo.isSeedingEnabled());
                                                inf.setUrl(url);
                                                DownloadManager.getInstance().getDatabase().update(inf);
                                                return null;
                                            }

                                            @Override
                                            public void onPostExecute(Void result) {
                                                super.onPostExecute(result);
                                                dialog1.dismiss();
                                                mainDialog.dismiss();
                                                if (DownloadUtils.getSettings(listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                                                    listener.mLightningView.getBrowserPresenter().deleteTab(listener.mLightningView);
                                                }
                                            }
                                        }.execute();
                                    } else {
                                        // Cancel saves nothing, dismisses both dialogs and closes
                                        // the tab if the settings ask for it.
                                        dialog1.dismiss();
                                        mainDialog.dismiss();
                                        if (DownloadUtils.getSettings(listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                                            listener.mLightningView.getBrowserPresenter().deleteTab(listener.mLightningView);
                                        }
                                    }
                                })
                                .show();
                    } else {
                        // No clash was found, so the download is saved directly; as with the
                        // new-torrent branch, SaveBlobTask is started from onPostExecute of a task
                        // with no background work.
                        new DialogTask(listener.mLightningView.getAppActivity()) {
                            @Override
                            public Void doInBackground() throws Throwable {
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                listener.new SaveBlobTask(downloadInfo, true).execute();
                            }
                        }.execute();
                    }
                }

            }.execute();
        } catch (Throwable e) {
            // Shows the exception's message as the dialog content; the main dialog stays open.
            new MaterialDialog.Builder(listener.mLightningView.getAppActivity())
                    .title(listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                    .content(e.getMessage())
                    .positiveText(listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                    .show();
        }
    }
}
