package idm.internet.download.manager;

import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.FilterDatabase;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.util.Collection;

/**
 * Deletes the given filters from the database. Only after that succeeds are they removed from the
 * adapter, so a failed delete leaves the list unchanged.
 */
public class DeleteBadFiltersTask extends LoadingTask<Void> {

    /**
     * Raw collection, used twice: for the database delete and then for the adapter removal in
     * onSuccess2.
     */
    public final Collection filters;
    public final BadFiltersManagement management;
    public final MaterialDialog dialog;

    public DeleteBadFiltersTask(BadFiltersManagement management, TaskHost taskHost, Collection filters, MaterialDialog materialDialog) {
        super(taskHost);
        this.management = management;
        this.filters = filters;
        this.dialog = materialDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // A null database becomes an exception, so the task fails and onSuccess2 never removes the
        // rows.
        FilterDatabase database = AppUtils.getFilterDatabase(management.getApplicationContext());
        if (database != null) {
            database.removeBadFilters(filters);
        } else {
            throw new Exception("Unable to open database");
        }
        // This is set only after the delete returns, so onDestroy reports a refresh only for
        // deletes that succeeded.
        management.dataChanged.set(true);
        return null;
    }

    @Override
    public void onSuccess2(Void aVoid) throws Exception {
        // This runs after the background work. It uses the same collection that was passed in,
        // which may be the adapter's live selection view. remove clears the selection once it has
        // iterated.
        management.adapter.remove(filters);
        DownloadUtils.showSuccessToast(management, management.getString(R.string.success_action));
        // The dialog is closed here only after the adapter rows are gone.
        dialog.dismiss();
    }
}
