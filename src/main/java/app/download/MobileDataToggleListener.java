package app.download;

import acr.browser.lightning.dialog.DataUsageDialog;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards changes of the mobile-data limit switch to the DataUsageDialog together with the views
 * of that limit, so they are shown or hidden as the switch changes.
 */
public final class MobileDataToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DataUsageDialog dialog;
    public final TextView noteTextView;
    public final TextView intervalLabel;
    public final View intervalLayout;
    public final TextView limitLabel;
    public final EditText limitInput;
    /**
     * The views and the flag are held as given, so each change reaches the dialog with the same
     * views it was set up with.
     */
    public final AtomicBoolean editMode;

    public MobileDataToggleListener(DataUsageDialog dialog, TextView noteTextView, TextView intervalLabel, View intervalLayout, TextView limitLabel, EditText limitInput, AtomicBoolean editMode) {
        this.dialog = dialog;
        this.noteTextView = noteTextView;
        this.intervalLabel = intervalLabel;
        this.intervalLayout = intervalLayout;
        this.limitLabel = limitLabel;
        this.limitInput = limitInput;
        this.editMode = editMode;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only passes on the switch and its new state. All showing and hiding is done in
        // DataUsageDialog.onToggleChanged.
        dialog.onToggleChanged(noteTextView, intervalLabel, intervalLayout, limitLabel, limitInput, editMode, buttonView, isChecked);
    }
}
