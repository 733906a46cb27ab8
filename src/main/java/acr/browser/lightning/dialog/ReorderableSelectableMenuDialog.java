/*
 * Shows a dialog for reordering and selecting menu items, and stores the result as JSON in the app
 * preferences under a key given by the caller. The caller's defValues list is both the adapter's
 * source and the list rewritten in place on save or reset, so the caller reads the new order from
 * its own list after onSave. Save requires at least one selected item. Reset deletes the stored
 * preference and restores every item's default index and selection without using the adapter.
 */
package acr.browser.lightning.dialog;

import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.IDMMenuItem;
import acr.browser.lightning.view.ReorderableSelectableMenuAdapter;
import acr.browser.lightning.view.SimpleItemTouchHelperCallback;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import androidx.recyclerview.widget.ItemTouchHelper;
import app.download.JsonHelper;
import app.download.SnackbarUtils;

import idm.internet.download.manager.adm.lite.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class ReorderableSelectableMenuDialog {

    private final WeakReference<Activity> activityWeakReference;
    /**
     * Key under which the saved item list is written as JSON and which reset removes.
     */
    private String preferenceKey;
    /**
     * Shared with the caller and changed in place by both save and reset.
     */
    private List<IDMMenuItem> defValues;
    private boolean darkTheme;
    private Callback callback;

    public ReorderableSelectableMenuDialog(Activity activity, boolean darkTheme, String preferenceKey, List<IDMMenuItem> defValues, Callback callback) {
        activityWeakReference = new WeakReference<>(activity);
        this.preferenceKey = preferenceKey;
        this.darkTheme = darkTheme;
        this.callback = callback;
        this.defValues = defValues;
    }

    public Activity getActivity() {
        return activityWeakReference.get();
    }

    public void show() {
        // The adapter works on the caller's defValues directly.
        ReorderableSelectableMenuAdapter adapter = new ReorderableSelectableMenuAdapter(defValues, darkTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_menu_selection, null);
        final RecyclerView recyclerView = customView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .title(R.string.select_reorder_menu_items)
                .customView(customView, false)
                .positiveText(R.string.action_save)
                .negativeText(R.string.action_cancel)
                .neutralText(R.string.reset)
                .onNegative((dialog, which) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dialog.dismiss();
                })
                .onNeutral((dialog1, which) -> {
                    try {
                        // Removes the saved order so later reads fall back to defaults; the
                        // default list is then restored in memory as well.
                        DownloadUtils.getPreferences(getActivity()).remove(preferenceKey);
                        for (IDMMenuItem item : defValues) {
                            item.setIndex(item.getDefIndex());
                            // Reset also marks every item selected again, not only its position.
                            item.setSelected(true);
                        }
                        // Sorts ascending by index, so items whose default indexes are 2, 0, 1 end
                        // up in the order of indexes 0, 1, 2.
                        Collections.sort(defValues, (lhs, rhs) -> Double.compare(lhs.getIndex(), rhs.getIndex()));
                        if (callback != null) {
                            // onSave takes no arguments; the caller reads the updated defValues.
                            callback.onSave();
                        }
                        dialog1.dismiss();
                    } catch (Throwable e) {
                        SnackbarUtils.make(dialog1.getView(), e.getMessage(), -1).show();
                    }
                })
                .onPositive((dialog2, which) -> {
                    try {
                        // An empty selection is rejected with a snackbar and the dialog stays
                        // open.
                        if (!adapter.hasSelection()) {
                            SnackbarUtils.make(dialog2.getView(), getActivity().getString(R.string.select_an_option), -1).show();
                            return;
                        }
                        adapter.setOrder();
                        // The adapter's items, in the order setOrder applied, are serialized with
                        // Gson and stored under preferenceKey.
                        DownloadUtils.getPreferences(getActivity()).putString(preferenceKey, JsonHelper.getInstance().getGson().toJson(adapter.getItems()));
                        defValues.clear();
                        // Copies the saved items back into the caller's list so it matches what
                        // was stored.
                        defValues.addAll(adapter.getItems());
                        if (callback != null) {
                            callback.onSave();
                        }
                        dialog2.dismiss();
                    } catch (Throwable e) {
                        // Errors are shown with the raw exception message and the dialog stays
                        // open.
                        SnackbarUtils.make(dialog2.getView(), e.getMessage(), -1).show();
                    }
                })
                .cancelListener(dialog -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                })
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        // After this clear, getActivity returns null.
                        activityWeakReference.clear();
                    }
                })
                .showListener(dialog -> {
                    // Drag-to-reorder is attached only after the dialog is showing.
                    SimpleItemTouchHelperCallback bCallback = new SimpleItemTouchHelperCallback(adapter);
                    ItemTouchHelper touchHelperAttacher = new ItemTouchHelper(bCallback);
                    touchHelperAttacher.attachToRecyclerView(recyclerView);
                })
                .show();
    }

    public interface Callback {
        void onSave();

        void onCancel();
    }
}
