/*
 * Adapts a dialog button callback to DataUsageDialog.onSaveClicked. The constructor captures the
 * settings widgets, the per-network DeviceConfig limits, and the shared counters and flags.
 * onClick forwards all of them, followed by the clicked dialog and action. Widgets are read only
 * when onSaveClicked runs, while the two plain booleans are fixed when the listener is built.
 */
package app.download;
import download.DeviceConfig;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import acr.browser.lightning.dialog.DataUsageDialog;

import android.widget.EditText;

import com.rengwuxian.materialedittext.ESwitch;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class SaveClickListener implements MaterialDialog.SingleButtonCallback {
    public final DataUsageDialog dataUsageDialog;
    /**
     * enabledFlag is an atomic holder shared with whoever built this listener, so a change made
     * through it is seen on both sides. enabled is a copy fixed at construction; confirmedFlag and
     * confirmed follow the same split.
     */
    public final AtomicBoolean enabledFlag;
    public final boolean enabled;
    public final ESwitch mobileSwitch;
    public final ESwitch wifiSwitch;
    /**
     * errorBuilder and resultReference are shared objects, so whatever onSaveClicked writes into
     * them is visible to the code that created this listener.
     */
    public final StringBuilder errorBuilder;
    public final AtomicReference resultReference;
    public final EditText mobileLimitText;
    public final EditText mobileWarningText;
    public final EditText mobileResetText;
    /**
     * Mobile, wifi and roaming each pass a limit field, a warning field, a counter and a
     * DeviceConfig. The mobile group adds a reset text field and the wifi group a reset switch.
     */
    public final AtomicInteger mobileCounter;
    public final DeviceConfig mobileLimit;
    public final ESwitch mobileAlertSwitch;
    public final ESwitch wifiAlertSwitch;
    public final EditText wifiLimitText;
    public final EditText wifiWarningText;
    public final AtomicInteger wifiCounter;
    public final DeviceConfig wifiLimit;
    public final ESwitch wifiResetSwitch;
    public final EditText roamingLimitText;
    public final EditText roamingWarningText;
    public final AtomicInteger roamingCounter;
    public final DeviceConfig roamingLimit;
    public final ESwitch roamingSwitch;
    public final AtomicBoolean confirmedFlag;
    public final boolean confirmed;
    public final ESwitch roamingAlertSwitch;

    /**
     * Many parameters share a type (ESwitch, EditText, AtomicInteger, DeviceConfig), so swapping
     * two of them still compiles. Keep the order matched to the fields and to onSaveClicked.
     */
    public SaveClickListener(DataUsageDialog dataUsageDialog, AtomicBoolean enabledFlag, boolean enabled,
            ESwitch mobileSwitch, ESwitch wifiSwitch, StringBuilder errorBuilder, AtomicReference resultReference,
            EditText mobileLimitText, EditText mobileWarningText, EditText mobileResetText,
            AtomicInteger mobileCounter, DeviceConfig mobileLimit, ESwitch mobileAlertSwitch, ESwitch wifiAlertSwitch,
            EditText wifiLimitText, EditText wifiWarningText, AtomicInteger wifiCounter, DeviceConfig wifiLimit,
            ESwitch wifiResetSwitch, EditText roamingLimitText, EditText roamingWarningText,
            AtomicInteger roamingCounter, DeviceConfig roamingLimit, ESwitch roamingSwitch, AtomicBoolean confirmedFlag,
            boolean confirmed, ESwitch roamingAlertSwitch) {
        this.dataUsageDialog = dataUsageDialog;
        this.enabledFlag = enabledFlag;
        this.enabled = enabled;
        this.mobileSwitch = mobileSwitch;
        this.wifiSwitch = wifiSwitch;
        this.errorBuilder = errorBuilder;
        this.resultReference = resultReference;
        this.mobileLimitText = mobileLimitText;
        this.mobileWarningText = mobileWarningText;
        this.mobileResetText = mobileResetText;
        this.mobileCounter = mobileCounter;
        this.mobileLimit = mobileLimit;
        this.mobileAlertSwitch = mobileAlertSwitch;
        this.wifiAlertSwitch = wifiAlertSwitch;
        this.wifiLimitText = wifiLimitText;
        this.wifiWarningText = wifiWarningText;
        this.wifiCounter = wifiCounter;
        this.wifiLimit = wifiLimit;
        this.wifiResetSwitch = wifiResetSwitch;
        this.roamingLimitText = roamingLimitText;
        this.roamingWarningText = roamingWarningText;
        this.roamingCounter = roamingCounter;
        this.roamingLimit = roamingLimit;
        this.roamingSwitch = roamingSwitch;
        this.confirmedFlag = confirmedFlag;
        this.confirmed = confirmed;
        this.roamingAlertSwitch = roamingAlertSwitch;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction action) {
        // Arguments follow onSaveClicked's parameter order, with the dialog and action that fired
        // the click appended last.
        dataUsageDialog.onSaveClicked(enabledFlag, enabled, mobileSwitch, wifiSwitch, errorBuilder, resultReference,
                mobileLimitText, mobileWarningText, mobileResetText, mobileCounter, mobileLimit, mobileAlertSwitch,
                wifiAlertSwitch, wifiLimitText, wifiWarningText, wifiCounter, wifiLimit, wifiResetSwitch,
                roamingLimitText, roamingWarningText, roamingCounter, roamingLimit, roamingSwitch, confirmedFlag,
                confirmed, roamingAlertSwitch, dialog, action);
    }
}
