/*
 * Runs an optional store change and then reloads every website limit into the activity's list.
 * onPreExecute hides the list, the empty view and the add button behind the progress wheel.
 * doInBackground runs the callback, then copies the store's limits and sorts them by URL.
 * onPostExecute refills the adapter, shows a success toast if a callback ran cleanly, and shows
 * either the empty view or the list. The same task serves the first load, saves, single deletes
 * and clear-all, and a null callback means load only.
 */
package idm.internet.download.manager;

import android.view.View;

import app.download.BackgroundTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.NameComparator;
import app.download.SuccessCallback;
import app.download.WebsiteLimit;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LoadLimitsTask extends BackgroundTask<Void> {
    private final WebsiteDownloadLimit activity;
    /**
     * Holds the sorted copy between doInBackground and onPostExecute, which empties it once the
     * adapter is filled.
     */
    List<WebsiteLimit> limits = new ArrayList<>();
    SuccessCallback callback;

    public LoadLimitsTask(WebsiteDownloadLimit activity, SuccessCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        activity.progressWheel.setVisibility(View.VISIBLE);
        activity.noRecordView.setVisibility(View.GONE);
        activity.addButton.setVisibility(View.GONE);
        activity.listView.setVisibility(View.GONE);
    }

    @Override
    public Void doInBackground() {
        if (callback != null) {
            try {
                callback.run();
            } catch (Throwable th) {
                // Clearing the callback records the failure, so onPostExecute shows no success
                // toast; the reload below still runs.
                callback = null;
                DownloadUtils.showErrorToast(activity, th.getMessage());
            }
        }
        limits.addAll(DownloadManager.getInstance().getStore().getLimits().values());
        NameComparator comparator = new NameComparator();
        Collections.sort(limits, (o1, o2) -> {
            try {
                return comparator.compare(o1.getUrl(), o2.getUrl());
            } catch (Exception err) {
                // A comparator failure counts the pair as equal, and because Collections.sort is
                // stable the two keep their current order.
                return 0;
            }
        });
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // a callback still set here ran without error
        if (callback != null) {
            DownloadUtils.showToast(activity.getApplicationContext(), activity.getString(R.string.success_action));
        }
        activity.progressWheel.setVisibility(View.GONE);
        // The adapter is cleared before refilling, so rows from the previous load never stay
        // behind.
        activity.adapter.clear();
        for (WebsiteLimit limit : limits) {
            activity.adapter.add(limit);
        }
        limits.clear();
        if (activity.adapter.getCount() == 0) {
            activity.noRecordView.setVisibility(View.VISIBLE);
            activity.listView.setVisibility(View.GONE);
        } else {
            activity.noRecordView.setVisibility(View.GONE);
            activity.listView.setVisibility(View.VISIBLE);
        }
        activity.adapter.notifyDataSetChanged();
        activity.addButton.setVisibility(View.VISIBLE);
    }
}
