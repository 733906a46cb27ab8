/*
 * Carries out the popup action chosen for one hosts source. Edit and view open the stored file,
 * share sends it, and delete asks for confirmation first. For the built-in source, whose data
 * lives in an asset rather than in the files directory, view and share go through background tasks
 * that copy the asset out before acting. Every task and listener created here reaches the activity
 * and source through clickListener.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.download.DownloadUtils;
import app.download.HostsSource;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

public class HostsItemMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final HostsItemClickListener clickListener;

    public HostsItemMenuListener(HostsItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            try {
                // User sources are stored relative to the files directory, so the full path is
                // rebuilt from that directory and the source's stored path.
                DownloadUtils.openFile(clickListener.adapter.activity,
                        new StorageFile(clickListener.adapter.activity.getFilesDir(),
                                clickListener.source.getPath()).getPath());
            } catch (Throwable e) {
                DownloadUtils.showError(clickListener.adapter.activity.getApplicationContext(),
                        e.getMessage());
            }
        } else if (item.getItemId() == R.id.action_view) {
            try {
                // An asset has no file path that another app can open, so CopyAssetAndOpenTask
                // first copies it out and then opens the copy.
                if (clickListener.source.getType() == HostsSource.SourceType.INTERNAL) {
                    new CopyAssetAndOpenTask(this, clickListener.adapter.activity).execute();
                } else {
                    DownloadUtils.openFile(clickListener.adapter.activity,
                            new StorageFile(clickListener.adapter.activity.getFilesDir(),
                                    clickListener.source.getPath()).getPath());
                }
            } catch (Exception e) {
                DownloadUtils.showError(clickListener.adapter.activity.getApplicationContext(),
                        e.getMessage());
            }
        } else if (item.getItemId() == idm.internet.download.manager.adm.lite.R.id.action_share) {
            try {
                if (clickListener.source.getType() == HostsSource.SourceType.INTERNAL) {
                    // Sharing also needs a real file, so the built-in list goes through the copy
                    // task, while other sources are shared straight from their stored path.
                    new CopyAssetAndShareTask(this, clickListener.adapter.activity).execute();
                } else {
                    DownloadUtils.shareFile(clickListener.adapter.activity,
                            "Checkout " + clickListener.source.getName(), "",
                            new StorageFile(clickListener.adapter.activity.getFilesDir(),
                                    clickListener.source.getPath()).getPath());
                }
            } catch (Exception e) {
                DownloadUtils.showError(clickListener.adapter.activity.getApplicationContext(),
                        e.getMessage());
            }
        } else if (item.getItemId() == R.id.action_delete) {
            // Nothing is deleted at this point. The source name is quoted and bolded through HTML
            // in the message, and only the positive button starts DeleteConfirmListener.
            new MaterialDialog.Builder(clickListener.adapter.activity)
                    .title(R.string.confirm)
                    .content(Html.fromHtml(clickListener.adapter.activity
                            .getString(R.string.delete_hosts_file,
                                    "\"<b>" + clickListener.source.getName() + "</b>\"")))
                    .positiveText(clickListener.adapter.activity.getString(R.string.action_yes))
                    .negativeText(clickListener.adapter.activity.getString(R.string.action_no))
                    .onPositive(new DeleteConfirmListener(this))
                    .show();
        }
        // Returns true for every item, including ids not matched above, so each click counts as
        // handled.
        return true;
    }
}
