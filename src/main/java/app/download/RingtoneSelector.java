/*
 * Shows a MaterialDialog for picking a notification sound from internal or external MediaStore
 * audio, plays a preview of each tapped row, and passes the chosen URI and a resolved title to a
 * listener. show() builds the dialog; its show listener hides the neutral button and starts
 * RingtoneLoadTask, which fills both lists and the initial selection. The neutral button flips the
 * shared AtomicBoolean and refilters, and OK reads the adapter's current items at
 * selectedPosition. Any dismissal runs release(), which cancels loading, clears the lists, stops
 * playback and nulls the activity, so a later show() on the same instance only shows an error
 * toast.
 */
package app.download;

import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RingtoneSelector {

    public Activity activity;
    public CharSequence title;
    /**
     * The current choice, where an empty value means Silent; RingtoneLoadTask compares it against
     * both MediaStore prefixes to place the initial selection.
     */
    public String selectedUri;
    public RingtoneSelectedListener listener;
    public final List<RingtoneItem> internalRingtones;
    public final List<RingtoneItem> externalRingtones;
    /**
     * Kept so the Cancel button and release() can stop a load that is still running.
     */
    public BackgroundTask<Void> loadTask;
    public final RingtoneAdapter adapter;

    public interface RingtoneSelectedListener {
        void onRingtoneSelected(String uri, String title);
    }

    public static class RingtoneItem {
        /**
         * uri is empty for the Silent entry.
         */
        public String uri, title;

        public RingtoneItem(String uri, String title) {
            this.uri = uri;
            this.title = title;
        }
    }

    public RingtoneSelector(Activity activity, CharSequence title, String selectedUri, RingtoneSelectedListener listener) {
        this.activity = activity;
        this.title = title;
        this.selectedUri = selectedUri;
        this.listener = listener;
        this.internalRingtones = new ArrayList<>();
        this.externalRingtones = new ArrayList<>();
        this.adapter = new RingtoneAdapter();
    }

    public void show() {
        // With no activity there is nothing to inflate into, so the app context shows the error
        // and the instance is released without opening a dialog.
        if (activity == null) {
            DownloadUtils.showToast(DownloadUtils.getAppContext(),
                    DownloadUtils.getAppContext().getString(R.string.some_error_occurred_try_again));
            release();
            return;
        }

        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_ringtone_selector, null);
        EditText search = (EditText) dialogLayout.findViewById(R.id.search);
        View loading = dialogLayout.findViewById(R.id.loading);

        RecyclerView list = (RecyclerView) dialogLayout.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);

        // Starts true to match the neutral text "external": the button always names the list that
        // is not showing.
        AtomicBoolean showingInternal = new AtomicBoolean(true);

        // With autoDismiss(false) the buttons don't close the dialog by themselves, so OK can keep
        // it open when nothing is selected; cancelable(false) leaves the buttons as the only way
        // out.
        new MaterialDialog.Builder(activity)
                .title(title)
                .autoDismiss(false)
                .customView(dialogLayout, false)
                .cancelable(false)
                .neutralText(R.string.external)
                .negativeText(R.string.action_cancel)
                .positiveText(R.string.action_ok)
                .onNeutral((dialog, which) -> onNeutralClick(showingInternal, search, dialog, which))
                .onNegative((dialog, which) -> onNegativeClick(dialog, which))
                .onPositive((dialog, which) -> onPositiveClick(dialogLayout, dialog, which))
                .showListener(dialog -> onDialogShown(loading, search, showingInternal, list, dialog))
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        // Runs for every dismissal path, so cleanup happens exactly where the
                        // dialog goes away.
                        release();
                    }
                }).show();
    }

    private void onDialogShown(View loading, EditText search, AtomicBoolean showingInternal, RecyclerView list, DialogInterface dialog) {
        ((MaterialDialog) dialog).getActionButton(DialogAction.NEUTRAL).setVisibility(View.GONE);
        // The neutral button stays hidden until the task's onPostExecute shows it, so the lists
        // can't be switched while they are still loading.
        loadTask = new RingtoneLoadTask(this, loading, search, showingInternal, dialog, list).execute();
    }

    private void onNeutralClick(AtomicBoolean showingInternal, EditText search, MaterialDialog dialog, DialogAction which) {
        // Refiltering uses reset=true, so switching lists clears the selection. Search text is
        // applied only once the field is visible, which happens after loading.
        showingInternal.set(!showingInternal.get());
        dialog.getActionButton(which).setText(showingInternal.get() ? R.string.external : R.string.internal);
        filter(showingInternal.get(), search.getVisibility() == View.VISIBLE ? search.getText() : null);
    }

    private void onPositiveClick(View dialogLayout, MaterialDialog dialog, DialogAction which) {
        // The range check rejects -1 (nothing picked, or cleared by filter); in that case a
        // snackbar appears and the dialog stays open.
        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < adapter.getItemCount()) {
            if (listener != null) {
                // Indexes the adapter's current items, which may be a filtered subset, rather than
                // the full base list.
                RingtoneItem ri = adapter.items.get(adapter.selectedPosition);
                listener.onRingtoneSelected(ri.uri, resolveTitle(dialogLayout.getContext(), ri.uri, ri.title));
            }
            dialog.dismiss();
        } else {
            SnackbarUtils.make(dialog.getView(), R.string.select_an_option, -1).show();
        }
    }

    /**
     * Asks RingtoneManager for the ringtone's own title. It falls back to defaultTitle for an
     * empty URI (Silent), a null Ringtone, a blank title, or any exception.
     */
    public static String resolveTitle(Context context, String uri, String defaultTitle) {
        try {
            if (!TextUtils.isEmpty(uri)) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
                if (ringtone != null) {
                    return DownloadUtils.defaultIfBlank(ringtone.getTitle(context), defaultTitle);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        return defaultTitle;
    }

    private void onNegativeClick(MaterialDialog dialog, DialogAction which) {
        // Cancels before dismissing; release() then finds loadTask still set and cancels it again
        // before clearing it.
        if (loadTask != null) loadTask.cancel();
        dialog.dismiss();
    }

    /**
     * Can run after a Cancel click that has already cancelled the task, because the dismiss
     * listener calls it again.
     */
    public void release() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        internalRingtones.clear();
        externalRingtones.clear();
        adapter.destroy();
        activity = null;
        listener = null;
    }

    public final void filter(boolean showingInternal, CharSequence query) {
        List<RingtoneItem> baseList = showingInternal ? internalRingtones : externalRingtones;
        // Matching trims, ignores case and uses a title prefix: a query of " Ala " becomes "ala"
        // and matches "Alarm" but not "Bell alarm".
        String search = query == null ? "" : query.toString().trim().toLowerCase();
        if (search.length() > 0) {
            List<RingtoneItem> ringtones = new ArrayList<>(baseList.size());
            for (RingtoneItem item : baseList) {
                if (item.title.toLowerCase().startsWith(search)) {
                    ringtones.add(item);
                }
            }
            // Positions change when the list is filtered, so the selection is reset rather than
            // left pointing at a different row.
            adapter.setItems(ringtones, true);
        } else {
            adapter.setItems(baseList, true);
        }
    }

    public static class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.RingtoneHolder> {
        public final List<RingtoneItem> items = new ArrayList<>();
        /**
         * -1 means no row is selected; otherwise it is an index into items.
         */
        public int selectedPosition = -1;
        /**
         * The last preview started, kept so stopPlayback can halt it when the list changes, the
         * adapter is destroyed or another row is tapped.
         */
        public Ringtone ringtone;

        @Override
        public RingtoneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RingtoneHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ringtone, parent, false));
        }

        @Override
        public void onBindViewHolder(RingtoneHolder holder, int position) {
            RingtoneItem item = items.get(position);
            holder.radioButton.setText(item.title);
            // Only the row at selectedPosition is checked, which gives the radio-group behaviour.
            holder.radioButton.setChecked(selectedPosition == position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public final void setItems(List<RingtoneItem> items, boolean reset) {
            // Any preview is stopped before the items it belonged to are replaced.
            stopPlayback();
            if (reset) {
                selectedPosition = -1;
            }
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        public final void destroy() {
            items.clear();
            stopPlayback();
        }

        public final void stopPlayback() {
            try {
                // Any exception from querying or stopping the preview is ignored.
                if (this.ringtone != null && this.ringtone.isPlaying()) {
                    this.ringtone.stop();
                }
            } catch (Throwable e) {
                // ignore
            }
        }

        public class RingtoneHolder extends RecyclerView.ViewHolder {
            public RadioButton radioButton;

            public RingtoneHolder(View itemView) {
                super(itemView);

                radioButton = (RadioButton) itemView.findViewById(R.id.selection);
                itemView.setOnClickListener(view -> {
                    // Stops the previous preview before a new one starts, so two never overlap.
                    stopPlayback();
                    int position = getAdapterPosition();
                    // The position is NO_POSITION while a layout is pending; such taps are dropped
                    // and leave the selection unchanged.
                    if (position == RecyclerView.NO_POSITION) return;
                    selectedPosition = position;

                    RingtoneItem ri = items.get(selectedPosition);
                    // Rows with an empty URI (Silent) are selected without a preview.
                    if (!TextUtils.isEmpty(ri.uri)) {
                        try {
                            ringtone = RingtoneManager.getRingtone(view.getContext(), Uri.parse(ri.uri));
                            if (ringtone != null) {
                                ringtone.play();
                            }
                        } catch (Throwable ignored) {
                            // ignore
                        }
                    }

                    // A full refresh is used so the previously checked row is unchecked as well as
                    // the new one checked.
                    RingtoneAdapter.this.notifyDataSetChanged();
                });
            }
        }
    }
}
