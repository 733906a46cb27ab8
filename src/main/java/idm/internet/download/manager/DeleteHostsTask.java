/*
 * Deletes a collection of whitelist host entries from DownloadStore in doInBackground and sets the
 * owner's dataChanged flag. Then onSuccess2 removes the same entries from the owner's adapter,
 * shows a success message and dismisses the confirmation dialog that started the task.
 */
package idm.internet.download.manager;

import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.util.Collection;

public class DeleteHostsTask extends LoadingTask<Void> {
    public final Collection hosts;
    public final MaterialDialog dialog;
    public final HostsWhitelistManagement owner;

    public DeleteHostsTask(HostsWhitelistManagement host, TaskHost taskHost, Collection tasks, MaterialDialog dialog) {
        super(taskHost);
        owner = host;
        hosts = tasks;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadStore.getInstance(owner.getApplicationContext()).deleteHostWhitelistEntries(hosts);
        // The flag makes the owner post a whitelist refresh event in onDestroy.
        owner.dataChanged.set(true);
        return null;
    }

    @Override
    public void onSuccess2(Void aVoid) throws Exception {
        owner.adapter.remove(hosts);
        DownloadUtils.showSuccessMessage(owner, owner.getString(R.string.success_action));
        dialog.dismiss();
    }
}
