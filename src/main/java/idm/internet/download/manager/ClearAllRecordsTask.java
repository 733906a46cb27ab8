/*
 * Deletes every disabled filter from the filter database off the main thread, marks the screen's
 * data as changed for the exit refresh, and on success starts a fresh load of the list.
 */
package idm.internet.download.manager;

import app.download.AppUtils;
import app.download.FilterDatabase;
import app.download.LoadingTask;
import app.download.TaskHost;

public class ClearAllRecordsTask extends LoadingTask<Void> {

    public final BadFiltersManagement management;

    public ClearAllRecordsTask(BadFiltersManagement management, TaskHost taskHost) {
        super(taskHost);
        this.management = management;
    }

    @Override
    public Void doInBackground() throws Throwable {
        FilterDatabase database = AppUtils.getFilterDatabase(management.getApplicationContext());
        // A missing database is reported as a failure, so dataChanged is set only after a
        // successful clear.
        if (database != null) {
            database.clearBadFilters();
        } else {
            throw new Exception("Unable to open database");
        }
        management.dataChanged.set(true);
        return null;
    }

    @Override
    public void onSuccess2(Void aVoid) throws Exception {
        // Reloading through LoadFiltersTask shows the progress wheel and replaces the rows with
        // whatever the database now holds.
        new BadFiltersManagement.LoadFiltersTask(management).execute();
    }
}
