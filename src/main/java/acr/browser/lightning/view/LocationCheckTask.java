/*
 * Checks a chosen download folder and then either starts a save or asks the user how to handle a
 * file that already exists. onPreExecute copies the folder, link, sanitized file name and move
 * flag into handler.downloadInfo. doInBackground creates the folder if needed and records whether
 * it is writable and present. onPostExecute reads those two flags and shows an error dialog or a
 * conflict dialog, or starts SaveBlobTask directly. handler.downloadInfo is mutable state shared
 * by all three steps and by the tasks started here.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.text.TextUtils;

import app.download.DialogTask;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

public class LocationCheckTask extends DialogTask
{
    public final DownloadDialogHandler handler;

    /**
     * Set only in doInBackground and read in onPostExecute. A non-writable folder is checked
     * first, so at most one of the two flags ends up true.
     */
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;

    /**
     * Folder path written into downloadInfo and then checked on disk.
     */
    public final String loc;
    public final String linkStr;
    /**
     * Dismissed only on the direct-start path. The conflict dialog's callbacks close
     * handler.mainDialog but leave this one open.
     */
    public final MaterialDialog dialog;

    public LocationCheckTask(DownloadDialogHandler handler, Activity ctx, boolean showProgressDialog, String loc, String linkStr, MaterialDialog dialog)
    {
        super(ctx, showProgressDialog);
        this.handler  = handler;
        this.loc = loc;
        this.linkStr = linkStr;
        this.dialog = dialog;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // This runs before the background check, so downloadInfo already holds the chosen folder
        // and final name when isAlreadyDownloaded is asked in onPostExecute.
        handler.downloadInfo.setFolder(loc);
        // The URL is replaced only when it differs by the isSameUrl comparison, so an equivalent
        // URL already stored is kept as it is; the link becomes the referer only when the download
        // came with none.
        if (DownloadUtils.isSameUrl(linkStr, handler.downloadInfo.getUrl()) == false) {
            handler.downloadInfo.setUrl(linkStr);
        }

        if (TextUtils.isEmpty(handler.downloadInfo.getReferer())) {
            handler.downloadInfo.setReferer(linkStr);
        }

        // The name comes from the name field with its extension and is sanitized before the
        // existence check uses it.
        handler.downloadInfo.setFileName(DownloadUtils.sanitizeFileName(handler.file_name_layout.getFileNameWithExtension()));
        // A checked box disables moving, so setMoveFile receives the inverse.
        handler.downloadInfo.setMoveFile(!handler.cbDisableFileMove.isChecked());
    }

    @Override
    public Void doInBackground() throws Throwable {
        // ensureDirectory runs before both checks, so a missing folder is created first.
        // locationNotExists is set only when the folder is writable yet still absent afterwards.
        StorageFile ys = new StorageFile(loc);
        ys.ensureDirectory();
        if (!ys.canWrite()) {
            locationNotWritable = true;
        } else if (!ys.exists())
            locationNotExists = true;
        return null;
    }

    @Override
    public void onPostExecute(Void res) {
        super.onPostExecute(res);
        // Both error branches leave every dialog open, so the user can pick another folder and try
        // again.
        if (locationNotWritable) {
            new MaterialDialog.Builder(handler.listener.mLightningView.getAppActivity())
                    .title(handler.listener.mLightningView.getAppActivity().getString(R.string.title_error)+ "!")
                    .content(handler.listener.mLightningView.getAppActivity().getString(R.string.write_access_denied_use_other_location))
                    .positiveText(handler.listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                    .show();
        } else if (locationNotExists) {
            new MaterialDialog.Builder(handler.listener.mLightningView.getAppActivity())
                    .title(handler.listener.mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                    .content(handler.listener.mLightningView.getAppActivity().getString(R.string.err_location_not_found))
                    .positiveText(handler.listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                    .show();
        } else {
            DownloadRecord existingDownload = new DownloadRecord();
            // This existence check chooses between the conflict dialog and a direct start.
            if (handler.downloadInfo.isAlreadyDownloaded(existingDownload, 0)) {
                // The order of this array is the contract for onPositive: index 0 adds a numbered
                // file, 1 overwrites, 2 overwrites and removes the download, and 3 cancels.
                String[] options = new String[]{handler.listener.mLightningView.getAppActivity().getString(R.string.add_numbered_file),
                        handler.listener.mLightningView.getAppActivity().getString(R.string.overwrite_file),
                        handler.listener.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download),
                        handler.listener.mLightningView.getAppActivity().getString(R.string.action_cancel)};
                new MaterialDialog.Builder(handler.listener.mLightningView.getAppActivity())
                        .title(handler.listener.mLightningView.getAppActivity().getString(R.string.file_exists))
                        .items(options)
                        .itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> false)
                        .positiveText(handler.listener.mLightningView.getAppActivity().getString(R.string.action_ok))
                        .negativeText(handler.listener.mLightningView.getAppActivity().getString(R.string.action_rename))
                        .onNegative((dialog, which) -> {
                                    // Rename closes only the conflict dialog and focuses the name
                                    // field. The main dialog stays open so the user can edit the
                                    // name and confirm again.
                                    dialog.dismiss();
                                    handler.file_name_layout.requestFocusName();
                                }
                        )
                        .onPositive((dialog1, which) -> {
                            // Becomes true only for cancel, meaning index 3 or any index outside 0
                            // to 2.
                            boolean stopMainActivity = false;
                            if (dialog1.getSelectedIndex() == 0) {
                                // Indexes 0 and 1 run the same SaveBlobTask and differ only in the
                                // boolean: false for a numbered file, true for overwrite.
                                handler.listener.new SaveBlobTask(handler.downloadInfo, false).execute();
                            } else if (dialog1.getSelectedIndex() == 1) {
                                handler.listener.new SaveBlobTask(handler.downloadInfo, true).execute();
                            } else if (dialog1.getSelectedIndex() == 2) {
                                // Index 2 hands the download to RemoveDownloadTask instead of
                                // saving it here.
                                new RemoveDownloadTask(handler.listener, handler.listener.mLightningView.getAppActivity(), handler.downloadInfo).execute();
                            } else {
                                stopMainActivity = true;
                            }
                            // Both dialogs close for every choice. Only cancel may also close the
                            // tab, and only when the setting asks for it.
                            dialog1.dismiss();
                            handler.mainDialog.dismiss();
                            if (stopMainActivity) {
                                if (DownloadUtils.getSettings(handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                                    handler.listener.mLightningView.getBrowserPresenter().deleteTab(handler.listener.mLightningView);
                                }
                            }
                        }).show();
            } else {
                // With no conflict, SaveBlobTask runs with true, the same flag as the overwrite
                // choice, and both dialogs close.
                handler.listener.new SaveBlobTask(handler.downloadInfo, true).execute();
                dialog.dismiss();
                handler.mainDialog.dismiss();
            }
        }
    }
}
