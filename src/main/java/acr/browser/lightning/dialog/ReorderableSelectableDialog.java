/*
 * Shows a modal dialog in which the caller's list of selectable items can be reordered by drag,
 * optionally filtered by a search box, optionally reset, and then saved or cancelled. The
 * constructors only store settings. Each show call inflates the view, builds a
 * ReorderableSelectableAdapter over the stored list and wires the dialog's buttons to the adapter
 * and to the Callback. Drag support and the icon picker are attached only once the dialog is
 * showing. Dismissal destroys the adapter and clears the activity reference, so one instance is
 * meant for a single display.
 */
package acr.browser.lightning.dialog;

import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.ReorderableSelectableAdapter;
import acr.browser.lightning.view.SimpleItemTouchHelperCallback;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import androidx.recyclerview.widget.ItemTouchHelper;
import core.SelectableItem;
import app.download.SnackbarUtils;

import idm.internet.download.manager.adm.lite.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ReorderableSelectableDialog<T extends SelectableItem> {

    /**
     * Holds the activity weakly so a dialog left open does not keep it alive; the dismiss listener
     * clears it, after which getActivity returns null.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final boolean darkTheme, enableSelection, enableSearch, enableReset;
    private final IconType iconType;
    private final String iconFolderName;
    private final Drawable icon;
    private final CharSequence title;
    private final Callback<T> callback;
    /**
     * The caller's list as passed in, handed to the adapter on each show; it is not duplicated
     * here.
     */
    private final List<T> valuesCopy;

    /**
     * Uses no icon type, no icon folder and no title icon.
     */
    public ReorderableSelectableDialog(Activity activity, List<T> values, boolean darkTheme, boolean enableSelection, boolean enableSearch, boolean enableReset, CharSequence title, Callback<T> callback) {
        this(activity, values, darkTheme, enableSelection, enableSearch, enableReset, IconType.NONE, null, null, title, callback);
    }

    public ReorderableSelectableDialog(Activity activity, List<T> values, boolean darkTheme, boolean enableSelection, boolean enableSearch, boolean enableReset, IconType iconType, String iconFolderName, CharSequence title, Callback<T> callback) {
        this(activity, values, darkTheme, enableSelection, enableSearch, enableReset, iconType, iconFolderName, null, title, callback);
    }

    public ReorderableSelectableDialog(Activity activity, List<T> values, boolean darkTheme, boolean enableSelection, boolean enableSearch, boolean enableReset, IconType iconType, String iconFolderName, Drawable icon, CharSequence title, Callback<T> callback) {
        activityWeakReference = new WeakReference<>(activity);
        this.darkTheme = darkTheme;
        this.icon = icon;
        this.title = title;
        this.callback = callback;
        this.valuesCopy = values;
        this.enableSelection = enableSelection;
        this.enableSearch = enableSearch;
        this.enableReset = enableReset;
        this.iconType = iconType;
        this.iconFolderName = iconFolderName;
    }

    /**
     * Returns null once the dialog has been dismissed; every show overload dereferences this
     * result, so show must run while the activity is still reachable.
     */
    public Activity getActivity() {
        return activityWeakReference != null ? activityWeakReference.get() : null;
    }

    public void show() {
        // The -1 default position is what all overloads pass when the caller gives none.
        show(getActivity().getString(R.string.action_save), -1);
    }

    public void show(int defPosition) {
        show(getActivity().getString(R.string.action_save), defPosition);
    }

    public void show(CharSequence positiveText) {
        show(positiveText, -1);
    }

    public void show(CharSequence positiveText, int defPosition) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The search layout is used only when search is enabled; otherwise search stays null and
        // the adapter gets no empty-result view.
        View customView = inflater.inflate(enableSearch ? R.layout.dialog_item_selection : R.layout.dialog_menu_selection, null);
        MaterialEditText search = enableSearch ? customView.findViewById(R.id.search) : null;
        ReorderableSelectableAdapter<T> adapter = new ReorderableSelectableAdapter<>(getActivity(), valuesCopy, darkTheme, enableSelection, enableSearch, iconType, enableSearch ? (TextView) customView.findViewById(R.id.noRecord) : null, defPosition);
        if (enableSearch) {
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Returns early while the field reports it is updating, so that state does not
                    // trigger a new search.
                    if (search.isUpdating()) {
                        return;
                    }
                    // The query is trimmed and lowercased before the adapter sees it, so "  Foo "
                    // is searched as "foo".
                    adapter.search(search.getContext(), s.toString().trim().toLowerCase());
                }
            });
        }

        final RecyclerView recyclerView = customView.findViewById(R.id.list);
        // Item animations are turned off for this list.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Because autoDismiss is false, no button closes the dialog by itself; each handler that
        // should close it calls dismiss explicitly.
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .autoDismiss(false)
                .title(title)
                .icon(icon)
                .customView(customView, false)
                .neutralText(enableReset ? getActivity().getString(R.string.reset) : null)
                .positiveText(positiveText)
                .negativeText(R.string.action_cancel)
                .onNeutral((dialog, which) -> {
                    // Clears the query first so the reset starts from an unfiltered view; the
                    // dialog stays open afterwards.
                    if (search != null) {
                        search.setTextProgrammatically(null);
                    }
                    adapter.reset(getActivity());
                })
                .onNegative((dialog, which) -> {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dialog.dismiss();
                })
                .onPositive((dialog, which) -> {
                    try {
                        // Without a reset option at least one item must be selected; otherwise a
                        // snackbar asks for a choice and the dialog stays open.
                        if (!enableReset && !adapter.hasSelection()) {
                            SnackbarUtils.make(dialog.getView(), getActivity().getString(R.string.select_an_option), -1).show();
                            return;
                        }
                        // The order is applied before the items are read for saving, so onSave
                        // gets them in their new order.
                        adapter.setOrder();
                        if (callback != null) {
                            callback.onSave(adapter.getItemsForSave());
                        }
                        dialog.dismiss();
                    } catch (Throwable e) {
                        // Any failure while saving keeps the dialog open and shows the exception
                        // message, or a generic message when the exception has none.
                        SnackbarUtils.make(dialog.getView(), DownloadUtils.orDefault(e.getMessage(), getActivity().getString(R.string.some_error_occurred)), -1).show();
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
                        // Releases the adapter and drops the activity reference; after this, show
                        // on the same instance would find no activity.
                        adapter.destroy();
                        if (activityWeakReference != null) {
                            activityWeakReference.clear();
                        }
                    }
                })
                .showListener(dialog -> {
                    SimpleItemTouchHelperCallback itemCallback = new SimpleItemTouchHelperCallback(adapter);
                    ItemTouchHelper touchHelperAttacher = new ItemTouchHelper(itemCallback);
                    touchHelperAttacher.attachToRecyclerView(recyclerView);
                    // Runs only after the dialog is shown, when the dialog object exists for the
                    // icon picker and the list is attached for dragging.
                    adapter.initIconPicker(dialog, iconFolderName);
                })
                .show();
    }

    /**
     * NONE is the value the shortest constructor uses.
     */
    public enum IconType {
        NONE, VIEWABLE, EDITABLE
    }

    /**
     * onSave gets the adapter's items when the positive button succeeds, and onCancel runs on the
     * negative button or on cancellation.
     */
    public interface Callback<T extends SelectableItem> {
        void onSave(List<T> values);

        void onCancel();
    }
}
