/*
 * Fills the selector's internal and external ringtone lists from the MediaStore audio tables and
 * records, in the shared adapter, the index of the URI that was already chosen. When loading ends
 * it shows the search field and the neutral button, and displays whichever list holds that
 * selection. It shares three things with RingtoneSelector: the two lists,
 * adapter.selectedPosition, and the AtomicBoolean that the neutral button toggles. A failure in
 * the internal pass reaches onError, which shows a toast and closes the dialog. A failure in the
 * external pass is only printed, so the internal results are still shown.
 */
package app.download;

import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import idm.internet.download.manager.adm.lite.R;

import java.util.concurrent.atomic.AtomicBoolean;

// Loads the internal and external ringtone lists and marks the currently selected one.
public class RingtoneLoadTask extends BackgroundTask<Void> {

    /**
     * Set only when the selected id matches an external row; onPostExecute reads it to decide
     * which list to show first and which label the neutral button gets.
     */
    public boolean foundInExternal = false;
    public final RingtoneSelector selector;
    public final View loadingView;
    public final EditText searchText;
    /**
     * Shared with the dialog's neutral-button handler, where true means the internal list is
     * showing; it is cleared here when the selection is external, so the next toggle goes back to
     * internal.
     */
    public final AtomicBoolean internalFlag;
    public final DialogInterface dialog;
    public final RecyclerView list;

    public RingtoneLoadTask(RingtoneSelector selector, View loadingView, EditText searchText, AtomicBoolean internalFlag,
                            DialogInterface dialog, RecyclerView list) {
        this.selector = selector;
        this.loadingView = loadingView;
        this.searchText = searchText;
        this.internalFlag = internalFlag;
        this.dialog = dialog;
        this.list = list;
    }

    @Override
    public void onError(Throwable error) {
        DownloadUtils.showToast(selector.activity, error.getMessage());
        dialog.dismiss();
    }

    @Override
    public Void doInBackground() throws Throwable {
        Cursor cursor = null;
        String data;
        String id;
        try {
            // Stored URIs have the form prefix plus row id, so removing the prefix gives an id to
            // compare with each row's _ID; for example, prefix + "42" gives selectedId "42".
            final String internalPrefix = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + "/";
            String selectedId;
            if (!TextUtils.isEmpty(selector.selectedUri) && selector.selectedUri.startsWith(internalPrefix)) {
                selectedId = selector.selectedUri.substring(internalPrefix.length());
            } else {
                selectedId = null;
                if (TextUtils.isEmpty(selector.selectedUri)) {
                    // An empty selection maps to the Silent row at index 0 and the default
                    // notification URI maps to index 1, matching the two fixed rows added below;
                    // any other non-internal URI leaves selectedPosition unchanged.
                    selector.adapter.selectedPosition = 0;
                } else if (selector.selectedUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
                    selector.adapter.selectedPosition = 1;
                }
            }
            // Silent gets an empty URI; the adapter's click handler plays nothing for it, and
            // resolveTitle returns the given title.
            selector.internalRingtones.add(new RingtoneSelector.RingtoneItem("", selector.activity.getString(R.string.pref_ringtone_silent)));
            selector.internalRingtones.add(new RingtoneSelector.RingtoneItem(Settings.System.DEFAULT_NOTIFICATION_URI.toString(),
                    selector.activity.getString(R.string.default_notification_sound)));

            cursor = selector.activity.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    null, null, null, "upper(" + MediaStore.MediaColumns.DISPLAY_NAME + ")");
            // On an empty cursor isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID));
                data = TextUtils.concat(internalPrefix, id).toString();
                // Internal titles go through cleanDisplayName, while external ones below use the
                // raw display name.
                String title = DownloadUtils.cleanDisplayName(cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(title)) {
                    if (!TextUtils.isEmpty(selectedId) && id.equals(selectedId)) {
                        // The size is read before the add, so it equals the index the new item
                        // takes; rows skipped for an empty title don't shift it. For example, two
                        // fixed rows plus three added rows make the next match index 5.
                        selector.adapter.selectedPosition = selector.internalRingtones.size();
                    }
                    selector.internalRingtones.add(new RingtoneSelector.RingtoneItem(data, title));
                }
                cursor.moveToNext();
            }
        } finally {
            // The cursor is closed even when the loop throws; the exception then goes on to
            // onError.
            DownloadUtils.closeCursor(cursor);
        }

        // Any exception in this pass is caught and printed, so rows added before the failure stay
        // in the external list and the task still completes.
        try {
            final String externalPrefix = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/";
            String selectedId;
            if (!TextUtils.isEmpty(selector.selectedUri) && selector.selectedUri.startsWith(externalPrefix)) {
                selectedId = selector.selectedUri.substring(externalPrefix.length());
            } else {
                selectedId = null;
            }
            // The external list has only the Silent entry and no default row, so its indexes are
            // offset by one compared with the internal list.
            selector.externalRingtones.add(new RingtoneSelector.RingtoneItem("", selector.activity.getString(R.string.pref_ringtone_silent)));

            cursor = selector.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, "upper(" + MediaStore.MediaColumns.DISPLAY_NAME + ")");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID));
                data = TextUtils.concat(externalPrefix, id).toString();
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(displayName)) {
                    if (!TextUtils.isEmpty(selectedId) && id.equals(selectedId)) {
                        // Overwrites any position found in the internal pass; foundInExternal
                        // marks that the index now refers to the external list.
                        selector.adapter.selectedPosition = selector.externalRingtones.size();
                        foundInExternal = true;
                    }
                    selector.externalRingtones.add(new RingtoneSelector.RingtoneItem(data, displayName));
                }
                cursor.moveToNext();
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // The search watcher is attached only here, after both lists are filled, so filtering
        // always works on complete lists.
        loadingView.setVisibility(View.GONE);
        searchText.setVisibility(View.VISIBLE);
        searchText.addTextChangedListener(new RingtoneSearchWatcher(this));

        if (foundInExternal) {
            // The neutral label switches to "internal" so the button offers the list that is not
            // showing; reset=false keeps the selectedPosition found during loading.
            internalFlag.set(false);
            ((MaterialDialog) dialog).getActionButton(DialogAction.NEUTRAL).setText(R.string.internal);
            selector.adapter.setItems(selector.externalRingtones, false);
        } else {
            selector.adapter.setItems(selector.internalRingtones, false);
        }
        ((MaterialDialog) dialog).getActionButton(DialogAction.NEUTRAL).setVisibility(View.VISIBLE);
        // Positions 0 and 1 are already at the top, so scrolling is needed only for later rows.
        if (selector.adapter.selectedPosition > 1) {
            list.scrollToPosition(selector.adapter.selectedPosition);
        }
    }
}
