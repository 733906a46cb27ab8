package idm.internet.download.manager;

import android.text.TextUtils;

import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.HostEntry;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.SnackbarUtils;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.util.Set;

/**
 * Adds one or more hosts, or renames one existing host, then refreshes the screen.
 */
public class SaveWhitelistHostTask extends LoadingTask<Void> {
    public final HostEntry existingHost;
    public final Set domains;
    public final String domain;
    public final MaterialDialog dialog;
    public final int position;
    public final HostsWhitelistManagement owner;
    public Throwable error = null;

    public SaveWhitelistHostTask(HostsWhitelistManagement host, TaskHost taskHost,
                        HostEntry exist, Set set, String doMain,
                        MaterialDialog dialog, int index) {
        super(taskHost);
        owner = host;
        existingHost = exist;
        domains = set;
        domain = doMain;
        this.dialog = dialog;
        position = index;
    }


    @Override
    public Void doInBackground() {

        try {
            if (existingHost == null) {
                boolean insert = false;
                HostEntry newEntry;
                String normalizedHost;
                // Each line is normalized first; hosts already in the visible list are skipped but
                // still count as valid input.
                for (Object object : domains) {
                    normalizedHost = DownloadUtils.normalizeHost((String) object);
                    if (!TextUtils.isEmpty(normalizedHost)) {
                        if (!owner.adapter.containsHost(normalizedHost)) {
                            // The entry built here serves only to carry the id returned by the
                            // store; the list is reloaded afterwards.
                            newEntry = new HostEntry(-1, normalizedHost, true);
                            newEntry.setId(DownloadStore.getInstance(owner.getApplicationContext()).insertHostWhitelistId(normalizedHost));
                            owner.dataChanged.set(true);
                        }
                        insert = true;
                    }
                }
                // The error is raised only when no line normalized to a non-empty host.
                if (!insert)
                    error = new Exception(owner.getString(R.string.please_enter_valid_x, owner.getString(R.string.title_domain)));
            } else {
                // The edit changes the shared HostEntry before saving, so the visible row updates
                // without a reload. Text with no host is refused as on the add path.
                String normalizedHost = DownloadUtils.normalizeHost(domain);
                if (TextUtils.isEmpty(normalizedHost))
                    throw new Exception(owner.getString(R.string.please_enter_valid_x, owner.getString(R.string.title_domain)));
                existingHost.setDomain(normalizedHost);
                DownloadStore.getInstance(owner.getApplicationContext()).updateHostWhitelist(existingHost);
                owner.dataChanged.set(true);
            }
        } catch (Throwable err) {
            error = err;
        }
        return null;
    }

    @Override
    public void onSuccess2(Void aVoid) throws Exception {
        if (error != null) {
            // The error shows inside the still-open dialog so the user can correct the input.
            SnackbarUtils.make(dialog.getView(), error.getMessage()).show();
        } else {
            if (existingHost == null)
                new HostsWhitelistManagement.LoadHostsTask(owner).execute();
            else owner.adapter.notifyItemChanged(position);
            DownloadUtils.showSuccessMessage(owner.getApplicationContext(), owner.getString(R.string.success_action));
            dialog.dismiss();
        }
    }
}
