/*
 * Saves the host dialog's result off the UI thread, then updates the list on the UI thread. With
 * no entry it inserts each URL not yet listed and appends the new entries to the adapter. With an
 * entry it sets that entry's value to the full input text, saves it and refreshes its row. The
 * input dialog is dismissed only on success, so after an error it stays open with the text.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.HostEntry;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SaveHost task
 */
public class SaveHostTask extends DialogTask {

    public final SaveClickListener listener;
    public final Set urls;
    public final String text;
    public final MaterialDialog dialog;
    public Throwable error = null;
    /**
     * Filled in the background and handed to the adapter on the UI thread; it is empty when every
     * URL was already present.
     */
    public List<HostEntry> newEntries = new ArrayList<>();

    public SaveHostTask(SaveClickListener listener, Activity activity, Set unique, String inputString,MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        urls = unique;
        text = inputString;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        try {
            // Add mode: each URL already in the list is skipped; each new one is stored and its
            // entry takes the stored id.
            if (listener.entry == null) {
                for (Object url : urls) {
                    if (!listener.management.adapter.containsUrl((String) url)) {
                        HostEntry host = new HostEntry(-1, (String) url, true);
                        host.setId(DownloadStore.getInstance(listener.management.getApplicationContext()).insertHostSourceId((String) url));
                        newEntries.add(host);
                    }
                }
            } else {
                // Edit mode stores the whole trimmed text as one value, not the split URL set.
                listener.entry.setDomain(text);
                DownloadStore.getInstance(listener.management.getApplicationContext()).saveHost(listener.entry);
            }
        } catch (Throwable e) {
            error = e;
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (error != null) {
            DownloadUtils.showError(listener.management.getApplicationContext(), error.getMessage());
        } else {
            if (listener.entry == null) {
                listener.management.adapter.addAll(newEntries);
            } else {
                // position is the row index that the popup menu passed to showHostDialog.
                listener.management.adapter.notifyItemChanged(listener.position);
            }

            DownloadUtils.showSuccess(listener.management.getApplicationContext(), listener.management.getString(R.string.success_action));

            dialog.dismiss();
        }
    }
}
