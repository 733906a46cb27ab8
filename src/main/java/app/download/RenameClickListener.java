/*
 * Handles the confirm button of a rename dialog: it validates the entered name, checks whether a
 * file with that name already exists in the download's folder, and then starts a RenameTask.
 * Validation errors are shown on the FileNameView and leave the dialog open. The dialog is
 * dismissed only right before the rename starts, either at once or after the user confirms
 * overwrite in a warning dialog. The RenameTask passes the new name to the FileNameCallback and
 * hands its return value to the ResultCallback.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.adm.lite.R;

import java.util.HashSet;
import java.util.Set;

public class RenameClickListener implements MaterialDialog.SingleButtonCallback {
    private final FileNameView view;
    private final Activity activity;
    private final DownloadInfo info;
    private final TaskHost host;
    private final FileNameCallback callback;
    private final ResultCallback result;

    public RenameClickListener(FileNameView v, Activity a, DownloadInfo i, TaskHost t, FileNameCallback c, ResultCallback r) {
        view = v;
        activity = a;
        info = i;
        host = t;
        callback = c;
        result = r;
    }

    /**
     * Builds a fresh task for each rename, since setName stores the name on that task instance.
     */
    private void executeRename(TaskHost host, FileNameCallback callback, ResultCallback result, String name) {
        new RenameTask(this, host, callback, result).setName(name).execute();
    }

    @Override
    public void onClick(final MaterialDialog dialog, DialogAction which) {
        String name = view.getFileName();
        // collect every character of the name that is not allowed in a file name
        Set<String> err = new HashSet<>();
        // The set keeps each bad character only once, so "a?b?c" reports a single "?".
        for (int i = 0; i < name.length(); i++) {
            // The break stops at the first match, because one character can equal only one entry
            // of the list.
            for (int j = 0; j < "|\\?*\":/'!“”‘’".length(); j++) {
                if (name.charAt(i) == "|\\?*\":/'!“”‘’".charAt(j)) {
                    err.add(Character.toString("|\\?*\":/'!“”‘’".charAt(j)));
                    break;
                }
            }
        }
        if (err.size() > 0) {
            // The message lists the bad characters separated by single spaces and padded by two
            // spaces on each side, in the set's iteration order.
            view.setError(activity.getString(R.string.characters_x_not_allowed_file_name, TextUtils.concat("  ", TextUtils.join(" ", err), "  ")));
            return;
        }
        // The name is checked without its extension, but the name with its extension is the one
        // compared and used for the rename.
        final String newName = view.getFileNameWithExtension();
        if (newName.length() > 0) {
            // The match ignores case, so renaming "Movie.MP4" to "movie.mp4" counts as no change.
            if (newName.equalsIgnoreCase(info.getFileName())) {
                view.setError(activity.getString(R.string.no_change_made));
            } else {
                try {
                    // The limit counts bytes in the platform default charset, not characters, so
                    // names with multibyte characters reach it sooner.
                    if (newName.getBytes().length > 230) {
                        view.setError(activity.getString(R.string.err_length_more_than_x, 230));
                        return;
                    }
                } catch (Throwable ignore) {
                }
                final TaskHost th = host;
                final FileNameCallback c = callback;
                final ResultCallback r = result;
                // The rename is wrapped in a Runnable so the no-conflict path and the overwrite
                // path both run the same code.
                final Runnable rename = new Runnable() {
                    @Override
                    public void run() {
                        executeRename(th, c, r, newName);
                    }
                };
                new LoadingTask<Boolean>(th) {
                    @Override
                    public Boolean doInBackground() throws Throwable {
                        // The existence check runs in doInBackground, and its result decides in
                        // onSuccess2 whether the user is warned first.
                        return DownloadUtils.fileExists(info.getFolder(), newName);
                    }

                    @Override
                    public void onSuccess2(Boolean exists) throws Exception {
                        if (DownloadUtils.isTrue(exists)) {
                            // The warning dialog closes itself on either button, and only
                            // overwrite closes the rename dialog and starts the rename.
                            new MaterialDialog.Builder(activity)
                                    .autoDismiss(true)
                                    .title(R.string.title_warning)
                                    .content(R.string.file_exists)
                                    .positiveText(R.string.overwrite_file)
                                    .negativeText(R.string.action_cancel)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog warningDialog, DialogAction action) {
                                            dialog.dismiss();
                                            rename.run();
                                        }
                                    }).show();
                        } else {
                            // There is no conflict, so the rename dialog closes and the rename
                            // starts right away.
                            dialog.dismiss();
                            rename.run();
                        }
                    }
                }.execute();
            }
        } else {
            // An empty name with its extension falls through to here and asks for a valid file
            // name.
            view.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.file_name).toLowerCase()));
        }
    }
}
