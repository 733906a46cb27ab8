/*
 * Deletes whitelist entries in the background: each is flagged -1 and all are written through
 * DownloadStore, then the change is announced. Once the work succeeds, the rows are removed from
 * the activity's adapter, a success message is shown and the confirmation dialog is closed.
 */
package idm.internet.download.manager;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.util.Collection;
import java.util.Iterator;

public class DeleteRecordsTask extends LoadingTask<Void> {

    public final AdblockWhitelistActivity activity;
    public final Collection records;
    public final boolean singleRecord;
    public final MaterialDialog dialog;

    public DeleteRecordsTask(AdblockWhitelistActivity activity,
                             TaskHost host,
                             Collection records,
                             boolean singleRecord,
                             MaterialDialog dialog) {
        super(host);
        this.activity = activity;
        this.records = records;
        this.singleRecord = singleRecord;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        Iterator<WebsiteSettingsInfo> it = this.records.iterator();
        while (it.hasNext()) {
            WebsiteSettingsInfo info = it.next();
            // -1 marks an entry as removed from the whitelist
            info.setFlag1(-1);
        }
        DownloadStore.getInstance(activity.getApplicationContext()).update(this.records);
        // For a single deletion, the collection's first and only element goes to
        // DownloadUtils.deleteRecord instead of the general site-settings notification.
        if (this.singleRecord) {
            DownloadUtils.deleteRecord((WebsiteSettingsInfo) this.records.iterator().next());
        } else {
            DownloadUtils.notifySiteSettingsChanged(true);
        }
        return null;
    }

    @Override
    public void onSuccess2(Void result) throws Exception {
        // Runs after the stored update; adapter.remove also clears any selection and refreshes the
        // title.
        this.activity.adapter.remove(this.records);
        DownloadUtils.showMessage(activity, activity.getString(R.string.success_action));
        dialog.dismiss();
    }
}
