/*
 * Holds a DataUsageDialog, a fixed set of its text views, plain views and edit fields, and a
 * shared AtomicBoolean. On each checkbox change it passes all of them, followed by the button and
 * its new state, to the dialog's onEditToggleChanged. The listener keeps no state of its own
 * beyond these references and adds no logic.
 */
package app.download;

import acr.browser.lightning.dialog.DataUsageDialog;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards checkbox changes to the DataUsageDialog together with its views.
 */
public final class DataToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DataUsageDialog dialog;
    public final TextView t0;
    /**
     * Shared by reference, so the dialog and any other holder of this AtomicBoolean see the same
     * value.
     */
    public final AtomicBoolean flag;
    public final TextView t1;
    public final View v2;
    public final TextView t2;
    public final EditText e3;
    public final TextView t3;
    public final View v4;
    public final TextView t4;
    public final EditText e5;
    public final TextView t5;
    public final View v6;
    public final TextView t6;
    public final EditText e6;

    /**
     * Constructs a DataToggleListener with the given dialog and views.
     */
    public DataToggleListener(
            DataUsageDialog dialog,
            TextView t0,
            AtomicBoolean flag,
            TextView t1,
            View v2,
            TextView t2,
            EditText e3,
            TextView t3,
            View v4,
            TextView t4,
            EditText e5,
            TextView t5,
            View v6,
            TextView t6,
            EditText e6
    ) {
        this.dialog = dialog;
        this.t0 = t0;
        this.flag = flag;
        this.t1 = t1;
        this.v2 = v2;
        this.t2 = t2;
        this.e3 = e3;
        this.t3 = t3;
        this.v4 = v4;
        this.t4 = t4;
        this.e5 = e5;
        this.t5 = t5;
        this.v6 = v6;
        this.t6 = t6;
        this.e6 = e6;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Arguments go in the constructor's order, with buttonView and isChecked last. Several
        // parameters share a type, so reordering either list would pass the wrong views without a
        // compile error.
        dialog.onEditToggleChanged(
                t0, flag, t1,
                v2, t2, e3,
                t3, v4, t4,
                e5, t5, v6,
                t6, e6, buttonView,
                isChecked);
    }
}
