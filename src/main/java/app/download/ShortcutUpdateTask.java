/*
 * Applies the tile action chosen in dialog. In the background it updates or removes the stored
 * icon for key, creates the shortcut, and saves the action for downloadId. On success it runs
 * onDone, may ask for a device restart, broadcasts a tile update and closes the dialog. The icon
 * step completes what PickImageTask starts, moving the icon from icons/.tmp into icons.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;
import android.content.Intent;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ShortcutUpdateTask extends LoadingTask<Boolean> {

    public final List downloads;
    public final MaterialDialog dialog;
    public final Activity activity;
    public final String key;
    public final AtomicReference tileRef;
    public final Class activityClass;
    public final int downloadId;
    public final Runnable onDone;

    public ShortcutUpdateTask(TaskHost host, List downloads, MaterialDialog dialog, Activity activity, String key, AtomicReference tileRef, Class activityClass, int downloadId, Runnable onDone) {
        super(host);
        this.downloads = downloads;
        this.dialog = dialog;
        this.activity = activity;
        this.key = key;
        this.tileRef = tileRef;
        this.activityClass = activityClass;
        this.downloadId = downloadId;
        this.onDone = onDone;
    }

    @Override
    public Boolean doInBackground() throws Throwable {

        // The dialog's selected index must be a valid position in downloads, and that entry must
        // be a TileAction.
        TileAction entry2 = (TileAction) downloads.get(dialog.getSelectedIndex());
        int entryStatus = entry2.getId();

        try {
            // An id of 16 removes the stored entry for key; every other id saves the current tile,
            // if any.
            if (entryStatus == 16) {
                DownloadUtils.getIconStore(activity).remove(key);
            } else {
                ShortcutTile tile = (ShortcutTile) tileRef.get();

                if (tile != null) {
                    String iconDir = new File(activity.getFilesDir(), "icons").getAbsolutePath();
                    String tmpDir = new File(activity.getFilesDir(), "icons/.tmp").getAbsolutePath();

                    // A tile without a bitmap drops any saved icon file. A tile with one promotes
                    // the temporary file when it exists, and the delete afterwards clears the
                    // temporary copy if the move left it behind.
                    if (tile.getIconBitmap() == null) {
                        DownloadUtils.deleteFile(iconDir, tile.getName() + ".png");
                    } else {
                        File tempFile = new File(tmpDir, tile.getName() + ".png");

                        if (tempFile.exists()) {
                            File newFile = new File(iconDir, tile.getName() + ".png");
                            DownloadUtils.moveFile(tempFile, newFile);
                            DownloadUtils.deleteFile(tmpDir, tile.getName() + ".png");
                        }
                    }

                    // The tile is stored as JSON under key once its icon file is in place.
                    DownloadUtils.getIconStore(activity).put(key, JsonHelper.getInstance().toJson(tile));
                }
            }
        } catch (Throwable ignored) {
        }

        // Icon errors are swallowed above, so the shortcut is still created and the action saved.
        // The third argument is false only for id 16.
        boolean needsRestart = AppUtils.createShortcut(activity, activityClass, entryStatus != 16);
        DownloadUtils.getAppSettings(activity).setTileAction(downloadId, entryStatus, true);
        return needsRestart;
    }

    @Override
    public void onSuccess2(Boolean needsRestart) throws Exception {

        if (onDone != null)
            onDone.run();

        if (DownloadUtils.isRestartRequired(needsRestart))
            DownloadUtils.showMessage(activity, activity.getString(R.string.device_restart_required_message));

        try {
            // A failed broadcast is ignored so the dialog is still dismissed.
            activity.sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_tile_update"));
        } catch (Throwable ignored) {
        }

        dialog.dismiss();
    }
}
