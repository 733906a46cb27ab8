/*
 * Deletes one hosts source picked from a row's popup menu: the store delete runs off the UI
 * thread, then the outcome is shown and, on success, the row is taken out of the list. It reaches
 * the activity, adapter and row position through the confirm listener's chain of popup and row
 * listeners, so those must still refer to the live screen when the task finishes.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.view.View;

import app.download.DialogTask;
import app.download.DownloadStore;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Delete the host task
 */

public class DeleteHostTask extends DialogTask {

    public final DeleteHostConfirmListener listener;
    public Throwable error = null;

    public DeleteHostTask(DeleteHostConfirmListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public Void doInBackground() {
        // Any failure is kept in error rather than thrown, so onPostExecute can report it on the
        // UI thread and leave the list untouched.
        try {
            DownloadStore.getInstance(listener.popupListener.rowListener.management.getApplicationContext()).deleteHostSource(listener.record);
        } catch (Throwable e) {
            error = e;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (error != null) {
            DownloadUtils.showError(listener.popupListener.rowListener.management.getApplicationContext(), error.getMessage());
        } else {
            DownloadUtils.showSuccess(listener.popupListener.rowListener.management.getApplicationContext(), listener.popupListener.rowListener.management.getString(R.string.success_action));
            // Removes by the position captured when the menu item was clicked, and sends the
            // matching removal notification so the list and the RecyclerView stay in step.
            listener.popupListener.rowListener.adapter.hosts.remove(listener.pos);
            listener.popupListener.rowListener.adapter.notifyItemRemoved(listener.pos);
            if (listener.popupListener.rowListener.adapter.getItemCount() == 0) {
                listener.popupListener.rowListener.management.noRecordsView.setVisibility(View.VISIBLE);
            } else {
                listener.popupListener.rowListener.management.noRecordsView.setVisibility(View.GONE);
            }
        }
    }
}
