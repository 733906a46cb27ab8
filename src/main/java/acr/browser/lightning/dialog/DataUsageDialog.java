/*
 * Edits and saves usage limits for three kinds of traffic (mobile, Wi-Fi, and the two combined) in
 * a MaterialDialog, and exchanges the results with the rest of the app through ordered broadcasts.
 * show() loads the three stored limits, builds the form and wires switch, spinner, reset, delete
 * and plugin listeners, which reveal or hide fields through enableEditMode and hideViews.
 * onSaveClicked forwards to saveLimits, which validates the fields, builds one DeviceConfig per
 * limit that needs sending and broadcasts either a change or a toggle. Limit settings are saved in
 * the broadcast's final receiver, and a CountDownLatch holds the background task until that
 * receiver has run. The dialog reference, edit-mode flag, subscriber id buffer and interval
 * indexes are mutable holders shared by these callbacks.
 */
package acr.browser.lightning.dialog;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.DismissListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.rengwuxian.materialedittext.ESwitch;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.SpinnerArrayAdapter;
import app.download.SnackbarUtils;
import app.download.JsonHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.MobileDataToggleListener;
import app.download.DataToggleListener;
import download.DeviceConfig;
import app.download.SaveClickListener;
import app.download.DialogTask;
import com.afollestad.materialdialogs.DialogAction;

import idm.internet.download.manager.adm.lite.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds only the hosting activity. Every other piece of state lives in locals captured by the
 * lambdas and anonymous classes created in show(), so each call to show() works on its own set of
 * holders.
 */
public class DataUsageDialog {
    /**
     * Used for strings, settings, layout inflation and broadcasts. show() registers the
     * activity-result listener on it, and the dismiss listener clears that listener again.
     */
    private final MyAppCompatActivity activity;

    /**
     * Extra keys read from the plugin activity's result intent: the error text, a numeric error
     * code and the subscriber id it returns.
     */
    private final static String EXTRA_ERROR = "ext_error";
    private final static String EXTRA_ERROR_CODE = "ext_error_code";
    private final static String EXTRA_DATA = "ext_data";
    /**
     * Extra keys sent to the plugin activity with the localized title, permission message and
     * yes/no labels taken from this app's resources.
     */
    private final static String EXTRA_PERMISSION_TITLE = "ext_title";
    private final static String EXTRA_PERMISSION_MESSAGE = "ext_msg";
    private final static String EXTRA_PERMISSION_POSITIVE = "ext_pos";
    private final static String EXTRA_PERMISSION_NEGATIVE = "ext_neg";

    /**
     * Value of EXTRA_ERROR_CODE meaning the permission was refused. A missing code reads as 0, so
     * the result handler goes on to check the error text and then the returned id.
     */
    private final static int PERMISSION_DENIED = 1;

    public DataUsageDialog(final MyAppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Makes the note and each non-null extra view visible, touching only views not already
     * visible. Passing null for editMode only reveals views. Passing the shared flag also switches
     * the dialog into edit mode, which stops the switch handlers from hiding fields again on
     * uncheck and makes saveLimits store the subscriber id.
     */
    private void enableEditMode(View noteTextView, AtomicBoolean editMode, View... lastView) {
        if (noteTextView.getVisibility() != View.VISIBLE)
            noteTextView.setVisibility(View.VISIBLE);
        if (editMode != null)
            editMode.set(true);
        for (View v : lastView) {
            if (v != null && v.getVisibility() != View.VISIBLE)
                v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets each non-null view to GONE, so callers may pass views that were not found without a
     * null check.
     */
    private void hideViews(View... views) {
        for (View v : views) {
            if (v != null && v.getVisibility() != View.GONE)
                v.setVisibility(View.GONE);
        }
    }

    /**
     * Switch handler for a limit that has no stored config. Checking reveals its interval and
     * limit fields without entering edit mode. Unchecking hides them again only while edit mode is
     * off, because once edit mode is on every field must stay visible. buttonView is not used.
     */
    public void onToggleChanged(TextView noteTextView, TextView intervalView, View intervalLayout, TextView limitView,
                                final EditText limitMb, final AtomicBoolean editMode, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            enableEditMode(noteTextView, null, intervalView, intervalLayout, limitView, limitMb);
        } else if (!editMode.get()) {
            hideViews(intervalView, intervalLayout, limitView, limitMb);
        }
    }

    /**
     * Ignores which switch fired and its new state: any call shows the note, reveals all twelve
     * interval and limit views of the three limits and sets edit mode.
     */
    public void onEditToggleChanged(TextView noteTextView, AtomicBoolean editMode, TextView mobileDataIntervalLabel, View mobileDataIntervalLayout, TextView mobileDataLimitLabel, EditText mobileDataLimit, TextView wifiIntervalLabel, View wifiIntervalLayout, TextView wifiLimitLabel, EditText wifiLimit, TextView wifiMobileDataIntervalLabel, View wifiMobileDataIntervalLayout, TextView wifiMobileDataLimitLabel, EditText wifiMobileDataLimit, CompoundButton buttonView, boolean isChecked) {
        enableEditMode(noteTextView, editMode, mobileDataIntervalLabel, mobileDataIntervalLayout, mobileDataLimitLabel, mobileDataLimit, wifiIntervalLabel, wifiIntervalLayout, wifiLimitLabel, wifiLimit, wifiMobileDataIntervalLabel, wifiMobileDataIntervalLayout, wifiMobileDataLimitLabel, wifiMobileDataLimit);
    }

    /**
     * Fills the three session labels of one limit. A start or end of 0 or less prints "-" instead
     * of a date, so a limit whose period has not begun still shows something readable.
     */
    @SuppressLint("NewApi")
    private void setCurrentSessionDetails(DeviceConfig usage, TextView sessionStart, TextView sessionEnd, TextView sessionUsage) {
        if (usage.getPeriodStart() > 0)
            sessionStart.setText(DownloadUtils.getDateFormat(activity).format(DownloadUtils.toCalendar(usage.getPeriodStart()).getTime()));
        else
            sessionStart.setText("-");

        if (usage.getPeriodEnd() > 0)
            sessionEnd.setText(DownloadUtils.getDateFormat(activity).format(DownloadUtils.toCalendar(usage.getPeriodEnd()).getTime()));
        else
            sessionEnd.setText("-");

        // The limit is stored in megabytes and converted to bytes before comparing. Example:
        // limitMb 500 gives 500 * 1024 * 1024 = 524,288,000 bytes; a usage of 262,144,000 bytes
        // gives 262,144,000 * 100 / 524,288,000 = 50, shown as "250 MB / 500 MB (50%)" in whatever
        // format formatDataSize produces.
        if (usage.getLimitMb() > 0) {
            long limit = usage.getLimitMb() * 1024 * 1024;
            sessionUsage.setText(DownloadUtils.formatDataSize(false, usage.getUsage())
                    + " / " + DownloadUtils.formatDataSize(false, limit)
                    + " (" + (usage.getUsage() * 100 / limit) + "%)");
        } else {
            // Without a positive limit only the raw usage is shown, which also keeps the
            // percentage from dividing by zero.
            sessionUsage.setText(DownloadUtils.formatDataSize(false, usage.getUsage()));
        }
    }

    /**
     * Validates the three limit forms and sends what needs sending as an ordered broadcast. Each
     * limit is judged on its own: it is invalid when its interval or limit parses to 0 or less,
     * changed when it is new or its interval, interval type or size differ from the stored config,
     * and toggled when only the enabled or include-upload switch differs. The dialog closes only
     * after the final receiver has run, or at once when there is nothing to send; a validation
     * error keeps it open.
     */
    private void saveLimits(final AtomicBoolean subscriberIdChanged, final boolean runMode, final ESwitch mobileData, final ESwitch wifiMobileData, final StringBuilder subscriberId, final AtomicReference<MaterialDialog> dialogRef, final EditText subscriberIdEditText, final EditText mobileDataIntervalEditText,
                            final EditText mobileDataLimitMb, final AtomicInteger mobileDataIntervalIndex, final DeviceConfig mobileLimit, ESwitch mobileIncludeUpload, final ESwitch wifiData, final EditText wifiDataIntervalEditText, final EditText wifiDataLimitMb, final AtomicInteger wifiDataIntervalIndex, final DeviceConfig wifiLimit, ESwitch wifiIncludeUpload, final EditText wifiMobileDataIntervalEditText, final EditText wifiMobileDataLimitMb, final AtomicInteger wifiMobileDataIntervalIndex, final DeviceConfig wifiMobileLimit, ESwitch wifiMobileIncludeUpload, final AtomicBoolean editMode, final boolean btnCountAllApps, final ESwitch countAllApps, final MaterialDialog dialog, DialogAction which) {
        // subscriberIdChanged and runMode are the only gates. With neither set, the else branch
        // dismisses without reading any field or saving anything.
        if (subscriberIdChanged.get() || runMode) {
            try {
                // below Android 10 the subscriber id is required when any limit on mobile data is enabled,
                // therefore ask user to enter it manually or via plugin
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        (mobileData.isChecked() || wifiMobileData.isChecked()) && subscriberId.length() == 0) {
                    // The message appears on the dialog as a snackbar when the dialog reference is
                    // set, and the dialog stays open so the id can be entered or fetched.
                    showMessage(dialogRef.get(), activity.getString(R.string.subscriber_id_required));
                    DownloadUtils.focusField(subscriberIdEditText);
                    return;
                }

                // Empty or non-numeric text parses to 0, which the checks below treat as an
                // invalid interval or limit.
                boolean mobileEnabled = mobileData.isChecked();
                int mobileInterval = DownloadUtils.parseIntOrDefault(mobileDataIntervalEditText.getText(), 0);
                long mobileLimitMb = DownloadUtils.parseLongOrDefault(mobileDataLimitMb.getText(), 0);
                // Spinner index to stored interval code: 0 gives "H", 2 gives "W", and 1 or any
                // other value gives "D". This matches the hour, day, week order of the labels
                // built in show().
                String mobileIntervalType = mobileDataIntervalIndex.get() == 2 ? "W" : mobileDataIntervalIndex.get() == 0 ? "H" : "D";
                // first invalid field, it receives the focus
                EditText fv = mobileDataIntervalEditText;

                boolean mobileInvalid;
                boolean mobileChanged;
                boolean mobileToggled;
                // Stored mobile limit: both fields must be positive whether the switch is on or
                // off, so a bad field here always shows an error and blocks the save. fv is
                // cleared once the interval is valid so that the limit field, or a later limit's
                // field, can become the focus target.
                if (mobileLimit != null) {
                    if (mobileInterval <= 0) {
                        mobileDataIntervalEditText.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        mobileInvalid = true;
                    } else {
                        fv = null;
                        mobileInvalid = false;
                    }
                    if (mobileLimitMb <= 0) {
                        if (fv == null) {
                            fv = mobileDataLimitMb;
                        }
                        mobileDataLimitMb.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        mobileInvalid = true;
                    }
                    // changed compares the parsed numbers and code with the stored config. toggled
                    // is true only when those match but the enabled or include-upload switch
                    // differs, so the two flags are never both true here.
                    mobileChanged = mobileInterval != mobileLimit.getInterval() || !mobileIntervalType.equals(mobileLimit.getIntervalType()) || mobileLimitMb != mobileLimit.getLimitMb();
                    mobileToggled = !mobileChanged && (mobileLimit.isEnabled() != mobileEnabled || mobileLimit.isIncUpload() != mobileIncludeUpload.isChecked());
                } else {
                    // New mobile limit: bad fields are flagged on screen only when its switch is
                    // on. With the switch off, fv is cleared and no error is set, so the limit is
                    // just marked invalid and left out of what is sent. Example: switch off and
                    // both fields empty gives interval 0, fv null, limit 0, invalid true, and the
                    // save goes on for the other limits.
                    if (mobileInterval <= 0) {
                        if (mobileEnabled) {
                            mobileDataIntervalEditText.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        } else {
                            fv = null;
                        }
                        mobileInvalid = true;
                    } else {
                        fv = null;
                        mobileInvalid = false;
                    }
                    if (mobileLimitMb <= 0) {
                        if (mobileEnabled) {
                            if (fv == null) {
                                fv = mobileDataLimitMb;
                            }
                            mobileDataLimitMb.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        }
                        mobileInvalid = true;
                    }
                    // A limit without a stored config always counts as changed, so if valid it
                    // goes into the change broadcast and is saved with scope BOTH.
                    mobileChanged = true;
                    mobileToggled = false;
                }

                boolean wifiEnabled = wifiData.isChecked();
                int wifiInterval = DownloadUtils.parseIntOrDefault(wifiDataIntervalEditText.getText(), 0);
                long wifiLimitMb = DownloadUtils.parseLongOrDefault(wifiDataLimitMb.getText(), 0);
                String wifiIntervalType = wifiDataIntervalIndex.get() == 2 ? "W" : wifiDataIntervalIndex.get() == 0 ? "H" : "D";

                // Unlike the mobile block, fv is not preset here; each Wi-Fi error takes the focus
                // only when no earlier field has claimed it, keeping mobile fields ahead in the
                // focus order.
                boolean wifiInvalid = false;
                boolean wifiChanged;
                boolean wifiToggled;
                // Stored Wi-Fi limit: validated like the stored mobile limit, with errors shown
                // regardless of the switch.
                if (wifiLimit != null) {
                    if (wifiInterval <= 0) {
                        if (fv == null) {
                            fv = wifiDataIntervalEditText;
                        }
                        wifiDataIntervalEditText.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        wifiInvalid = true;
                    }
                    if (wifiLimitMb <= 0) {
                        if (fv == null) {
                            fv = wifiDataLimitMb;
                        }
                        wifiDataLimitMb.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        wifiInvalid = true;
                    }
                    wifiChanged = wifiInterval != wifiLimit.getInterval() || !wifiIntervalType.equals(wifiLimit.getIntervalType()) || wifiLimitMb != wifiLimit.getLimitMb();
                    wifiToggled = !wifiChanged && (wifiLimit.isEnabled() != wifiEnabled || wifiLimit.isIncUpload() != wifiIncludeUpload.isChecked());
                } else {
                    // New Wi-Fi limit: errors and focus only when its switch is on; a disabled
                    // form with empty fields just marks it invalid so it is skipped.
                    if (wifiInterval <= 0) {
                        if (wifiEnabled) {
                            if (fv == null) {
                                fv = wifiDataIntervalEditText;
                            }
                            wifiDataIntervalEditText.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        }
                        wifiInvalid = true;
                    }
                    if (wifiLimitMb <= 0) {
                        if (wifiEnabled) {
                            if (fv == null) {
                                fv = wifiDataLimitMb;
                            }
                            wifiDataLimitMb.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        }
                        wifiInvalid = true;
                    }
                    wifiChanged = true;
                    wifiToggled = false;
                }

                // The combined limit repeats the same parse, validate and compare steps, and its
                // fields come last in the focus order.
                boolean wifiMobileEnabled = wifiMobileData.isChecked();
                int wifiMobileInterval = DownloadUtils.parseIntOrDefault(wifiMobileDataIntervalEditText.getText(), 0);
                long wifiMobileLimitMb = DownloadUtils.parseLongOrDefault(wifiMobileDataLimitMb.getText(), 0);
                String wifiMobileIntervalType = wifiMobileDataIntervalIndex.get() == 2 ? "W" : wifiMobileDataIntervalIndex.get() == 0 ? "H" : "D";

                boolean wifiMobileInvalid = false;
                boolean wifiMobileChanged;
                boolean wifiMobileToggled;
                // Stored combined limit: errors shown whether or not its switch is on.
                if (wifiMobileLimit != null) {
                    if (wifiMobileInterval <= 0) {
                        if (fv == null) {
                            fv = wifiMobileDataIntervalEditText;
                        }
                        wifiMobileDataIntervalEditText.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        wifiMobileInvalid = true;
                    }
                    if (wifiMobileLimitMb <= 0) {
                        if (fv == null) {
                            fv = wifiMobileDataLimitMb;
                        }
                        wifiMobileDataLimitMb.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        wifiMobileInvalid = true;
                    }
                    wifiMobileChanged = wifiMobileInterval != wifiMobileLimit.getInterval() || !wifiMobileIntervalType.equals(wifiMobileLimit.getIntervalType()) || wifiMobileLimitMb != wifiMobileLimit.getLimitMb();
                    wifiMobileToggled = !wifiMobileChanged && (wifiMobileLimit.isEnabled() != wifiMobileEnabled || wifiMobileLimit.isIncUpload() != wifiMobileIncludeUpload.isChecked());
                } else {
                    // New combined limit: errors only with the switch on; otherwise it is silently
                    // skipped when invalid.
                    if (wifiMobileInterval <= 0) {
                        if (wifiMobileEnabled) {
                            if (fv == null) {
                                fv = wifiMobileDataIntervalEditText;
                            }
                            wifiMobileDataIntervalEditText.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        }
                        wifiMobileInvalid = true;
                    }
                    if (wifiMobileLimitMb <= 0) {
                        if (wifiMobileEnabled) {
                            if (fv == null) {
                                fv = wifiMobileDataLimitMb;
                            }
                            wifiMobileDataLimitMb.setError(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.number).toLowerCase()));
                        }
                        wifiMobileInvalid = true;
                    }
                    wifiMobileChanged = true;
                    wifiMobileToggled = false;
                }

                // fv still null means no stored limit and no enabled new limit has a bad field.
                // Otherwise the else branch focuses the first bad field and nothing is saved or
                // sent.
                if (fv == null) {
                    // In edit mode the id in the shared buffer is saved, and a count-all-apps
                    // switch that differs from the loaded value is saved, before any broadcast, so
                    // these two settings are written whatever result the broadcast later gets.
                    if (editMode.get() || btnCountAllApps != countAllApps.isChecked()) {
                        if (editMode.get())
                            DownloadUtils.getSettings(activity).setSubscriberId(subscriberId.toString(), true);

                        if (btnCountAllApps != countAllApps.isChecked())
                            DownloadUtils.getSettings(activity).setCountAllApps(countAllApps.isChecked(), true);

                        // the mobile based limits are always sent again, the wifi limit only when the counting mode changed
                        mobileChanged = true;
                        if (btnCountAllApps != countAllApps.isChecked())
                            wifiChanged = true;
                        wifiMobileChanged = true;
                    }

                    // A config is built only for a valid limit that changed or toggled. Its type
                    // code is "M" for mobile, "W" for Wi-Fi and "B" for the combined limit, and it
                    // copies the switch states and the parsed interval, code and size.
                    DeviceConfig mobileLimitLocal = null;
                    if (!mobileInvalid && (mobileChanged || mobileToggled)) {
                        mobileLimitLocal = new DeviceConfig();
                        mobileLimitLocal.setType("M");
                        mobileLimitLocal.setEnabled(mobileEnabled);
                        mobileLimitLocal.setIncUpload(mobileIncludeUpload.isChecked());
                        mobileLimitLocal.setInterval(mobileInterval);
                        mobileLimitLocal.setIntervalType(mobileIntervalType);
                        mobileLimitLocal.setLimitMb(mobileLimitMb);
                    }

                    DeviceConfig wifiLimitLocal = null;
                    if (!wifiInvalid && (wifiChanged || wifiToggled)) {
                        wifiLimitLocal = new DeviceConfig();
                        wifiLimitLocal.setType("W");
                        wifiLimitLocal.setEnabled(wifiEnabled);
                        wifiLimitLocal.setIncUpload(wifiIncludeUpload.isChecked());
                        wifiLimitLocal.setInterval(wifiInterval);
                        wifiLimitLocal.setIntervalType(wifiIntervalType);
                        wifiLimitLocal.setLimitMb(wifiLimitMb);
                    }

                    DeviceConfig wifiMobileLimitLocal = null;
                    if (!wifiMobileInvalid && (wifiMobileChanged || wifiMobileToggled)) {
                        wifiMobileLimitLocal = new DeviceConfig();
                        wifiMobileLimitLocal.setType("B");
                        wifiMobileLimitLocal.setEnabled(wifiMobileEnabled);
                        wifiMobileLimitLocal.setIncUpload(wifiMobileIncludeUpload.isChecked());
                        wifiMobileLimitLocal.setInterval(wifiMobileInterval);
                        wifiMobileLimitLocal.setIntervalType(wifiMobileIntervalType);
                        wifiMobileLimitLocal.setLimitMb(wifiMobileLimitMb);
                    }

                    // Changed limits are saved with scope BOTH and toggled-only limits with
                    // SESSION_SETTING. The scope is chosen here and used by the final receiver
                    // when it saves the matching config.
                    DeviceConfig.SessionScope mobileDataScope = mobileChanged ? DeviceConfig.SessionScope.BOTH : DeviceConfig.SessionScope.SESSION_SETTING;
                    DeviceConfig.SessionScope wifiDataScope = wifiChanged ? DeviceConfig.SessionScope.BOTH : DeviceConfig.SessionScope.SESSION_SETTING;
                    DeviceConfig.SessionScope wifiMobileDataScope = wifiMobileChanged ? DeviceConfig.SessionScope.BOTH : DeviceConfig.SessionScope.SESSION_SETTING;

                    // A change broadcast goes out when at least one valid limit changed; toggled
                    // limits with a built config are added to it as JSON too. setPackage keeps the
                    // intent inside this app's package. "sid" carries the edited id in edit mode
                    // and the stored id otherwise, and "ediv" the count-all-apps switch.
                    if ((mobileChanged && !mobileInvalid) || (wifiChanged && !wifiInvalid) || (wifiMobileChanged && !wifiMobileInvalid)) {
                        Intent intent = new Intent("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_CHANGE").putExtra("sid", editMode.get() ? subscriberId.toString() : DownloadUtils.getSettings(activity).getSubscriberId()).putExtra("ediv", countAllApps.isChecked()).setPackage(activity.getPackageName());
                        if (mobileLimitLocal != null)
                            intent.putExtra("ext_mobile", JsonHelper.getInstance().toJson(mobileLimitLocal));
                        if (wifiLimitLocal != null)
                            intent.putExtra("ext_wifi", JsonHelper.getInstance().toJson(wifiLimitLocal));
                        if (wifiMobileLimitLocal != null)
                            intent.putExtra("ext_wifi_mobile", JsonHelper.getInstance().toJson(wifiMobileLimitLocal));

                        // Copies that are effectively final, so the anonymous receiver can capture
                        // the configs built above.
                        DeviceConfig finalMobileLimitLocal = mobileLimitLocal;
                        DeviceConfig finalWifiLimitLocal = wifiLimitLocal;
                        DeviceConfig finalWifiMobileLimitLocal = wifiMobileLimitLocal;
                        // The task blocks in doInBackground until the final receiver counts the
                        // latch down, so onPostExecute dismisses only after the saves have been
                        // attempted.
                        new DialogTask(activity, true) {
                            @Override
                            public Void doInBackground() throws Throwable {
                                final CountDownLatch countDownLatch = new CountDownLatch(1);
                                // The initial result is Activity.RESULT_CANCELED, which is 0, so
                                // the configs are saved unless a receiver in the chain sets a
                                // different result code. The handler argument is null, so this
                                // final receiver runs on the activity's main thread.
                                activity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        try {
                                            if (getResultCode() == 0) {
                                                if (finalMobileLimitLocal != null)
                                                    DownloadUtils.getSettings(activity).saveMobileLimit(finalMobileLimitLocal, mobileDataScope);
                                                if (finalWifiLimitLocal != null)
                                                    DownloadUtils.getSettings(activity).saveWifiLimit(finalWifiLimitLocal, wifiDataScope);
                                                if (finalWifiMobileLimitLocal != null)
                                                    DownloadUtils.getSettings(activity).saveWifiMobileLimit(finalWifiMobileLimitLocal, wifiMobileDataScope);
                                            }
                                        } catch (Exception ignored) {
                                        } finally {
                                            // Counting down in finally releases the waiting task
                                            // even when a save throws; the exception itself is
                                            // swallowed.
                                            countDownLatch.countDown();
                                        }
                                    }
                                }, null, Activity.RESULT_CANCELED, null, null);
                                // await has no timeout, so the task finishes only once the final
                                // receiver has run.
                                countDownLatch.await();
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // autoDismiss is off for this dialog, so it closes only through
                                // explicit dismiss calls such as this one.
                                dialog.dismiss();
                            }
                        }.execute();
                    } else if ((mobileToggled && !mobileInvalid) || (wifiToggled && !wifiInvalid) || (wifiMobileToggled && !wifiMobileInvalid)) {
                        // Reached when no valid limit changed but at least one toggled. The intent
                        // carries, per toggled limit, the enabled flag under its key and the
                        // include-upload flag under the same key with a "2" suffix, instead of
                        // full JSON configs.
                        Intent intent = new Intent("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_TOGGLE").setPackage(activity.getPackageName());
                        if (mobileToggled && !mobileInvalid)
                            intent.putExtra("ext_mobile", mobileEnabled).putExtra("ext_mobile2", mobileIncludeUpload.isChecked());
                        if (wifiToggled && !wifiInvalid)
                            intent.putExtra("ext_wifi", wifiEnabled).putExtra("ext_wifi2", wifiIncludeUpload.isChecked());
                        if (wifiMobileToggled && !wifiMobileInvalid)
                            intent.putExtra("ext_wifi_mobile", wifiMobileEnabled).putExtra("ext_wifi_mobile2", wifiMobileIncludeUpload.isChecked());

                        // Only toggled limits can have configs at this point, and toggled implies
                        // not changed, so each save in this receiver uses SESSION_SETTING.
                        DeviceConfig finalMobileLimitLocal1 = mobileLimitLocal;
                        DeviceConfig finalWifiLimitLocal1 = wifiLimitLocal;
                        DeviceConfig finalWifiMobileLimitLocal1 = wifiMobileLimitLocal;
                        new DialogTask(activity, true) {
                            @Override
                            public Void doInBackground() throws Throwable {
                                final CountDownLatch countDownLatch = new CountDownLatch(1);
                                // Same handshake as the change broadcast: the configs are saved
                                // only while the result stays 0, and the latch is released in
                                // finally.
                                activity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        try {
                                            if (getResultCode() == 0) {
                                                if (finalMobileLimitLocal1 != null)
                                                    DownloadUtils.getSettings(activity).saveMobileLimit(finalMobileLimitLocal1, mobileDataScope);
                                                if (finalWifiLimitLocal1 != null)
                                                    DownloadUtils.getSettings(activity).saveWifiLimit(finalWifiLimitLocal1, wifiDataScope);
                                                if (finalWifiMobileLimitLocal1 != null)
                                                    DownloadUtils.getSettings(activity).saveWifiMobileLimit(finalWifiMobileLimitLocal1, wifiMobileDataScope);
                                            }
                                        } catch (Exception ignored) {
                                        } finally {
                                            countDownLatch.countDown();
                                        }
                                    }
                                }, null, Activity.RESULT_CANCELED, null, null);
                                countDownLatch.await();
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                dialog.dismiss();
                            }
                        }.execute();
                    } else {
                        // No valid limit changed or toggled, so the dialog closes without a
                        // broadcast; settings saved by the edit-mode step above remain.
                        dialog.dismiss();
                    }
                } else {
                    // Keeps the dialog open and puts the cursor in the first field that showed an
                    // error.
                    DownloadUtils.focusField(fv);
                }
            } catch (Throwable e) {
                // Any failure while reading fields or starting a task is shown as a toast with the
                // exception message, and the dialog stays open.
                DownloadUtils.showToast(activity, e.getMessage());
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Public entry point that forwards every argument unchanged to saveLimits; which is not used
     * there either.
     */
    public void onSaveClicked(final AtomicBoolean subscriberIdChanged, final boolean runMode, final ESwitch mobileData, final ESwitch wifiMobileData, final StringBuilder subscriberId, final AtomicReference<MaterialDialog> dialogRef, final EditText subscriberIdEditText, final EditText mobileDataIntervalEditText, final EditText mobileDataLimitMb, final AtomicInteger mobileDataIntervalIndex, final DeviceConfig mobileLimit, ESwitch mobileIncludeUpload, final ESwitch wifiData, final EditText wifiDataIntervalEditText, final EditText wifiDataLimitMb, final AtomicInteger wifiDataIntervalIndex, final DeviceConfig wifiLimit, ESwitch wifiIncludeUpload, final EditText wifiMobileDataIntervalEditText, final EditText wifiMobileDataLimitMb, final AtomicInteger wifiMobileDataIntervalIndex, final DeviceConfig wifiMobileLimit, ESwitch wifiMobileIncludeUpload, final AtomicBoolean editMode, final boolean btnCountAllApps, final ESwitch countAllApps, final MaterialDialog dialog, DialogAction which) {
        saveLimits(subscriberIdChanged, runMode, mobileData, wifiMobileData, subscriberId, dialogRef, subscriberIdEditText, mobileDataIntervalEditText, mobileDataLimitMb, mobileDataIntervalIndex, mobileLimit, mobileIncludeUpload, wifiData, wifiDataIntervalEditText, wifiDataLimitMb, wifiDataIntervalIndex, wifiLimit, wifiIncludeUpload, wifiMobileDataIntervalEditText, wifiMobileDataLimitMb, wifiMobileDataIntervalIndex, wifiMobileLimit, wifiMobileIncludeUpload, editMode, btnCountAllApps, countAllApps, dialog, which);
    }

    /**
     * Shows the message as a snackbar on the dialog's view. A null dialog, or a failure while
     * building the snackbar, falls back to a toast.
     */
    private void showMessage(MaterialDialog dialog, CharSequence message) {
        if (dialog != null) {
            try {
                SnackbarUtils.make(dialog.getView(), message).show();
            } catch (Throwable e) {
                DownloadUtils.showToast(activity, message);
            }
        } else {
            DownloadUtils.showToast(activity, message);
        }
    }

    /**
     * Builds and shows the limit dialog. Before Android M it only toasts and returns. When no
     * limit is stored the dialog opens in edit mode with every field shown; when at least one
     * exists it opens in view mode with the fields hidden behind an edit icon, session details for
     * enabled limits and a delete action. Any failure during setup ends in a toast.
     */
    public void show() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            DownloadUtils.showToast(activity, "Not supported");
            return;
        }

        try {
            // Set only after builder.show() returns and cleared on dismiss, so callbacks read it
            // through get() and fall back to toasts while it is null.
            final AtomicReference<MaterialDialog> dialogRef = new AtomicReference<>();
            // These stored configs fill the form, are handed to the SaveClickListener as the
            // baseline, and are restarted and reloaded in place by the reset handlers.
            DeviceConfig mobileLimitClone = DownloadUtils.getSettings(activity).getMobileUsageLimit();
            DeviceConfig wifiLimitClone = DownloadUtils.getSettings(activity).getWifiUsageLimit();
            DeviceConfig wifiMobileLimitClone = DownloadUtils.getSettings(activity).getWifiMobileUsageLimit();
            boolean keepDialog = true;
            // keepDialog is false only when all three limits are missing; that is the case in
            // which editMode starts true.
            if (mobileLimitClone == null && wifiLimitClone == null && wifiMobileLimitClone == null) {
                keepDialog = false;
            }
            final boolean finalKeepDialog = keepDialog;
            // when no limit is set the dialog starts in edit mode
            final AtomicBoolean editMode = new AtomicBoolean(!keepDialog);
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_data_usage_limit, null);
            final TextView noteTextView = view.findViewById(R.id.note_data_usage_limit);
            // Becomes true when the plugin returns an id different from the stored one.
            final AtomicBoolean subscriberIdChanged = new AtomicBoolean(false);
            // Count-all-apps setting as loaded; it is passed to the SaveClickListener as the
            // baseline for the switch.
            final boolean btnCountAllApps = DownloadUtils.getSettings(activity).isCountAllApps();
            // Mutable buffer shared by the plugin result handler, which replaces its content, and
            // the save path, which reads it.
            final StringBuilder subscriberId = new StringBuilder(DownloadUtils.formatSubscriberId(DownloadUtils.getSettings(activity).getSubscriberId()));

            final ESwitch checkBox = view.findViewById(R.id.use_data_entire_device);
            checkBox.setText(activity.getString(R.string.count_data_all_apps, activity.getString(R.string.my_app_name)));
            checkBox.setChecked(btnCountAllApps);
            final EditText subscriberIdEditText = view.findViewById(R.id.subscriber_id);

            // Below Android Q the form shows the subscriber id and a button that asks a separate
            // plugin app for it, and the note adds the plugin text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                noteTextView.setText(TextUtils.concat(activity.getString(R.string.note_data_usage_limit), "\n\n", DownloadUtils.formatHtml(activity.getString(R.string.note_subscriber_id_plugin_required))));
                subscriberIdEditText.setText(DownloadUtils.formatSubscriberIdOrDefault(DownloadUtils.getSettings(activity).getSubscriberId(), "-"));
                // Request code 146 matches the startActivityForResult call below. Returning true
                // marks that result as handled here, while other request codes are left to other
                // handlers. The dismiss listener unregisters this listener.
                activity.setActivityResultListener((requestCode, resultCode, intent) -> {
                    // read data usage plugin response
                    if (requestCode == 146) {
                        if (intent != null) {
                            // Checked in order: permission denied, then a non-empty error text,
                            // then the returned id. A missing intent or an empty id gives the
                            // generic retry message.
                            if (intent.getIntExtra(EXTRA_ERROR_CODE, 0) == PERMISSION_DENIED) {
                                showMessage(dialogRef.get(), activity.getString(R.string.permission_denied));
                            } else {
                                String error = intent.getStringExtra(EXTRA_ERROR);
                                if (!TextUtils.isEmpty(error)) {
                                    showMessage(dialogRef.get(), error);
                                } else {
                                    String sid = intent.getStringExtra(EXTRA_DATA);
                                    if (!TextUtils.isEmpty(sid)) {
                                        subscriberIdEditText.setText(sid);
                                        // Marks the id as changed only when it differs from the
                                        // stored one, so returning the same id does not by itself
                                        // make saveLimits send anything.
                                        subscriberIdChanged.set(!DownloadUtils.isSameSubscriberId(DownloadUtils.getSettings(activity).getSubscriberId(), sid));
                                        // The buffer is cleared and refilled instead of replaced,
                                        // because the save listener holds this same StringBuilder.
                                        subscriberId.setLength(0);
                                        subscriberId.append(sid);
                                        showMessage(dialogRef.get(), activity.getString(R.string.success_action));
                                    } else
                                        showMessage(dialogRef.get(), activity.getString(R.string.some_error_occurred_try_again));
                                }
                            }
                        } else
                            showMessage(dialogRef.get(), activity.getString(R.string.some_error_occurred_try_again));
                        return true;
                    }
                    return false;
                });
                view.findViewById(R.id.subscriber_id_icon).setOnClickListener(v -> {
                    // start read data usage plugin
                    try {
                        // With the plugin installed, its main activity is started for result with
                        // code 146 and the localized permission texts. Without it, a confirm
                        // dialog offers to open its store page. Failures appear as a message on
                        // the dialog.
                        if (DownloadUtils.isPackageInstalled(activity, "idm.app.mobiledatausageplugin")) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("idm.app.mobiledatausageplugin", ("idm.app.mobiledatausageplugin" + ".MainActivity")));
                            intent.putExtra(EXTRA_PERMISSION_TITLE, activity.getString(R.string.information));
                            intent.putExtra(EXTRA_PERMISSION_MESSAGE, activity.getString(R.string.read_phone_state_permission_required));
                            intent.putExtra(EXTRA_PERMISSION_POSITIVE, activity.getString(R.string.action_yes));
                            intent.putExtra(EXTRA_PERMISSION_NEGATIVE, activity.getString(R.string.action_no));
                            activity.startActivityForResult(intent, 146);
                        } else {
                            new MaterialDialog.Builder(activity).cancelable(false).title(R.string.information).content(activity.getBoldString(R.string.x_app_not_installed_install_from_play_store, activity.getString(R.string.mobile_data_usage_plugin))).negativeText(R.string.action_no).positiveText(R.string.action_yes).onPositive((dialog, which) -> {
                                DownloadUtils.openStoreLink(activity, "idm.app.mobiledatausageplugin", "referrer=utm_source%3D1DM%26utm_medium%3DApp%26utm_campaign%3D1DMMenu");
                            }).show();
                        }
                    } catch (Throwable e) {
                        showMessage(dialogRef.get(), e.getMessage());
                    }
                });
            } else {
                // From Android Q on saveLimits does not require a subscriber id, so the field and
                // its button are hidden and the note omits the plugin text.
                view.findViewById(R.id.subscriber_id_layout).setVisibility(View.GONE);
                noteTextView.setText(R.string.note_data_usage_limit);
            }

            final ESwitch mobileDataCb = view.findViewById(R.id.mobile_data);
            final ESwitch mobileDataUploadCb = view.findViewById(R.id.mobile_data_include_upload);

            final TextView mobileDataIntervalLabel = view.findViewById(R.id.mobile_data_interval_label);
            final View mobileDataIntervalLayout = view.findViewById(R.id.mobile_data_interval_layout);
            final EditText mobileDataIntervalEditText = view.findViewById(R.id.mobile_data_interval);
            final MaterialBetterSpinner mobileDataIntervalSpinner = view.findViewById(R.id.mobile_data_interval_type);

            final TextView mobileDataLimitLabel = view.findViewById(R.id.mobile_data_limit_label);
            final EditText mobileDataLimitInput = view.findViewById(R.id.mobile_data_limit);

            final View mobileDataCurrentSession = view.findViewById(R.id.mobile_data_current_session);
            final Button mobileDataCurrentSessionReset = view.findViewById(R.id.mobile_data_current_session_reset);
            final TextView mobileDataCurrentSessionStart = view.findViewById(R.id.mobile_data_current_session_start_time);
            final TextView mobileDataCurrentSessionEnd = view.findViewById(R.id.mobile_data_current_session_end_time);
            final TextView mobileDataCurrentSessionUsageTextView = view.findViewById(R.id.mobile_data_current_session_data_usage);

            final ESwitch wifiDataCb = view.findViewById(R.id.wifi_data);
            final ESwitch wifiDataUploadCb = view.findViewById(R.id.wifi_data_include_upload);

            final TextView wifiDataIntervalLabel = view.findViewById(R.id.wifi_data_interval_label);
            final View wifiDataIntervalLayout = view.findViewById(R.id.wifi_data_interval_layout);
            final EditText wifiDataIntervalEditText = view.findViewById(R.id.wifi_data_interval);
            final MaterialBetterSpinner wifiDataIntervalSpinner = view.findViewById(R.id.wifi_data_interval_type);

            final TextView wifiDataLimitLabel = view.findViewById(R.id.wifi_data_limit_label);
            final EditText wifiDataLimitInput = view.findViewById(R.id.wifi_data_limit);

            final View wifiDataCurrentSession = view.findViewById(R.id.wifi_data_current_session);
            final Button wifiDataCurrentSessionReset = view.findViewById(R.id.wifi_data_current_session_reset);
            final TextView wifiDataCurrentSessionStart = view.findViewById(R.id.wifi_data_current_session_start_time);
            final TextView wifiDataCurrentSessionEnd = view.findViewById(R.id.wifi_data_current_session_end_time);
            final TextView wifiDataCurrentSessionUsageTextView = view.findViewById(R.id.wifi_data_current_session_data_usage);

            final ESwitch wifiMobileDataCb = view.findViewById(R.id.wifi_mobile_data);
            final ESwitch wifiMobileDataUploadCb = view.findViewById(R.id.wifi_mobile_data_include_upload);

            final TextView wifiMobileDataIntervalLabel = view.findViewById(R.id.wifi_mobile_data_interval_label);
            final View wifiMobileDataIntervalLayout = view.findViewById(R.id.wifi_mobile_data_interval_layout);
            final EditText wifiMobileDataIntervalEditText = view.findViewById(R.id.wifi_mobile_data_interval);
            final MaterialBetterSpinner wifiMobileDataIntervalSpinner = view.findViewById(R.id.wifi_mobile_data_interval_type);

            final TextView wifiMobileDataLimitLabel = view.findViewById(R.id.wifi_mobile_data_limit_label);
            final EditText wifiMobileDataLimitInput = view.findViewById(R.id.wifi_mobile_data_limit);

            final View wifiMobileDataCurrentSession = view.findViewById(R.id.wifi_mobile_data_current_session);
            final Button wifiMobileDataCurrentSessionReset = view.findViewById(R.id.wifi_mobile_data_current_session_reset);
            final TextView wifiMobileDataCurrentSessionStart = view.findViewById(R.id.wifi_mobile_data_current_session_start_time);
            final TextView wifiMobileDataCurrentSessionEnd = view.findViewById(R.id.wifi_mobile_data_current_session_end_time);
            final TextView wifiMobileDataCurrentSessionUsageTextView = view.findViewById(R.id.wifi_mobile_data_current_session_data_usage);

            // One label array in hour, day, week order, so spinner positions 0, 1 and 2 match the
            // "H", "D" and "W" codes; each spinner gets its own adapter over it.
            String[] intervalTypes = new String[]{activity.getString(R.string.hour), activity.getString(R.string.day), activity.getString(R.string.week)};
            ArrayAdapter<String> intervalAdapter = new SpinnerArrayAdapter(activity, DownloadUtils.getSettings(activity.getApplicationContext()).getThemeColor(), intervalTypes);
            ArrayAdapter<String> intervalAdapter2 = new SpinnerArrayAdapter(activity, DownloadUtils.getSettings(activity.getApplicationContext()).getThemeColor(), intervalTypes);
            ArrayAdapter<String> intervalAdapter3 = new SpinnerArrayAdapter(activity, DownloadUtils.getSettings(activity.getApplicationContext()).getThemeColor(), intervalTypes);

            mobileDataIntervalSpinner.setAdapter(intervalAdapter);
            wifiDataIntervalSpinner.setAdapter(intervalAdapter2);
            wifiMobileDataIntervalSpinner.setAdapter(intervalAdapter3);

            // View mode, entered only when at least one limit is stored: the note is hidden, and
            // the switch of each limit without a stored config gets a listener that reveals its
            // fields when checked. Switches of stored limits get no listener here.
            if (!editMode.get()) {
                noteTextView.setVisibility(View.GONE);
                if (finalKeepDialog) {
                    if (mobileLimitClone == null)
                        mobileDataCb.setOnCheckedChangeListener(new MobileDataToggleListener(DataUsageDialog.this, noteTextView, mobileDataIntervalLabel, mobileDataIntervalLayout, mobileDataLimitLabel, mobileDataLimitInput, editMode));
                    if (wifiLimitClone == null) {
                        // Same logic as onToggleChanged, written inline for the Wi-Fi fields.
                        wifiDataCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            if (isChecked) {
                                enableEditMode(noteTextView, null, wifiDataIntervalLabel, wifiDataIntervalLayout, wifiDataLimitLabel, wifiDataLimitInput);
                            } else if (!editMode.get()) {
                                hideViews(wifiDataIntervalLabel, wifiDataIntervalLayout, wifiDataLimitLabel, wifiDataLimitInput);
                            }
                        });
                    }
                    if (wifiMobileLimitClone == null) {
                        // Same logic for the combined limit's fields.
                        wifiMobileDataCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            if (isChecked) {
                                enableEditMode(noteTextView, null, wifiMobileDataIntervalLabel, wifiMobileDataIntervalLayout, wifiMobileDataLimitLabel, wifiMobileDataLimitInput);
                            } else if (!editMode.get()) {
                                hideViews(wifiMobileDataIntervalLabel, wifiMobileDataIntervalLayout, wifiMobileDataLimitLabel, wifiMobileDataLimitInput);
                            }
                        });
                    }
                } else {
                    DataToggleListener dataToggleListener = new DataToggleListener(DataUsageDialog.this, noteTextView, editMode, mobileDataIntervalLabel, mobileDataIntervalLayout, mobileDataLimitLabel, mobileDataLimitInput, wifiDataIntervalLabel, wifiDataIntervalLayout, wifiDataLimitLabel, wifiDataLimitInput, wifiMobileDataIntervalLabel, wifiMobileDataIntervalLayout, wifiMobileDataLimitLabel, wifiMobileDataLimitInput);
                    mobileDataCb.setOnCheckedChangeListener(dataToggleListener);
                    wifiDataCb.setOnCheckedChangeListener(dataToggleListener);
                    wifiMobileDataCb.setOnCheckedChangeListener(dataToggleListener);
                }
            }

            final AtomicInteger mobileDataIntervalIndex;
            // Without a stored mobile limit the session panel is hidden and the spinner index
            // starts at 1, the day entry.
            if (mobileLimitClone == null) {
                mobileDataCurrentSession.setVisibility(View.GONE);
                mobileDataIntervalIndex = new AtomicInteger(1);
            } else {
                // Setting the switch here fires no reveal listener, since those are attached only
                // to limits without a stored config.
                mobileDataCb.setChecked(mobileLimitClone.isEnabled());
                mobileDataUploadCb.setChecked(mobileLimitClone.isIncUpload());
                mobileDataIntervalEditText.setText(String.valueOf(mobileLimitClone.getInterval()));
                // interval type (H=hour, D=day, W=week)
                mobileDataIntervalIndex = "W".equals(mobileLimitClone.getIntervalType()) ? new AtomicInteger(2) : "H".equals(mobileLimitClone.getIntervalType()) ? new AtomicInteger(0) : new AtomicInteger(1);
                mobileDataLimitInput.setText(String.valueOf(mobileLimitClone.getLimitMb()));
                // Session details and the reset button are wired only for an enabled stored limit;
                // a disabled one hides the session panel.
                if (mobileLimitClone.isEnabled()) {
                    TextView mobileDataCurrentSessionStartRef = mobileDataCurrentSessionStart;
                    TextView mobileDataCurrentSessionEndRef = mobileDataCurrentSessionEnd;
                    TextView mobileDataCurrentSessionUsageTextViewRef = mobileDataCurrentSessionUsageTextView;
                    setCurrentSessionDetails(mobileLimitClone, mobileDataCurrentSessionStartRef, mobileDataCurrentSessionEndRef, mobileDataCurrentSessionUsageTextViewRef);
                    // Reset asks for confirmation, then broadcasts the reset flag for this limit
                    // and waits on a latch for the final receiver, in the same pattern as saving.
                    mobileDataCurrentSessionReset.setOnClickListener(v -> {
                        new MaterialDialog.Builder(activity).title(R.string.confirm)
                                .content(DownloadUtils.formatQuestion(activity, R.string.q_reset_data_usage, activity.getString(R.string.mobile_data)))
                                .positiveText(R.string.action_yes)
                                .negativeText(R.string.action_no).onPositive((dialog, which) -> {
                            new DialogTask(activity, true) {
                                @SuppressLint("NewApi")
                                @Override
                                public Void doInBackground() throws Throwable {
                                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                                    activity.sendOrderedBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_RESET").putExtra("ext_mobile", true), null, new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            try {
                                                // With result 0 the period is restarted and only the
                                                // session data is saved; any other result restarts
                                                // it in memory only.
                                                if (getResultCode() == 0) {
                                                    mobileLimitClone.restartPeriod();
                                                    DownloadUtils.getSettings(activity).saveMobileLimit(mobileLimitClone, DeviceConfig.SessionScope.SESSION_DATA);
                                                } else {
                                                    // the session is reset locally even without a successful result
                                                    mobileLimitClone.restartPeriod();
                                                }
                                            } catch (Exception ignored) {
                                            } finally {
                                                countDownLatch.countDown();
                                            }
                                        }
                                    }, null, Activity.RESULT_CANCELED, null, null);
                                    countDownLatch.await();
                                    // short pause before reloading the stored usage
                                    SystemClock.sleep(500);
                                    // The clone is overwritten in place from the stored limit, so
                                    // the labels show what the settings now hold; this is the same
                                    // object given to the SaveClickListener as the mobile
                                    // baseline.
                                    mobileLimitClone.copyFrom(DownloadUtils.getSettings(activity).getMobileUsageLimit());
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    // Refills the labels from the reloaded clone through the
                                    // captured label references.
                                    setCurrentSessionDetails(mobileLimitClone, mobileDataCurrentSessionStartRef, mobileDataCurrentSessionEndRef, mobileDataCurrentSessionUsageTextViewRef);
                                }
                            }.execute();
                        }).show();
                    });
                } else {
                    mobileDataCurrentSession.setVisibility(View.GONE);
                }
            }
            // The spinner shows the label for the current index, and picking an item stores its
            // position, which saveLimits later maps to an interval code.
            mobileDataIntervalSpinner.setText(intervalAdapter.getItem(mobileDataIntervalIndex.get()));
            mobileDataIntervalSpinner.setOnItemClickListener((parent, view1, position, id) -> mobileDataIntervalIndex.set(position));

            final AtomicInteger wifiDataIntervalIndex;
            // The Wi-Fi section repeats the mobile setup with its own views, index, clone and
            // reset flag.
            if (wifiLimitClone == null) {
                wifiDataCurrentSession.setVisibility(View.GONE);
                wifiDataIntervalIndex = new AtomicInteger(1);
            } else {
                wifiDataCb.setChecked(wifiLimitClone.isEnabled());
                wifiDataUploadCb.setChecked(wifiLimitClone.isIncUpload());
                wifiDataIntervalEditText.setText(String.valueOf(wifiLimitClone.getInterval()));
                // interval type (H=hour, D=day, W=week)
                wifiDataIntervalIndex = "W".equals(wifiLimitClone.getIntervalType()) ? new AtomicInteger(2) : "H".equals(wifiLimitClone.getIntervalType()) ? new AtomicInteger(0) : new AtomicInteger(1);
                wifiDataLimitInput.setText(String.valueOf(wifiLimitClone.getLimitMb()));
                if (wifiLimitClone.isEnabled()) {
                    TextView wifiDataCurrentSessionStartt = wifiDataCurrentSessionStart;
                    TextView wifiDataCurrentSessionEnddd = wifiDataCurrentSessionEnd;
                    TextView wifiDataCurrentSessionUsageTextViewRef = wifiDataCurrentSessionUsageTextView;
                    setCurrentSessionDetails(wifiLimitClone, wifiDataCurrentSessionStartt, wifiDataCurrentSessionEnddd, wifiDataCurrentSessionUsageTextViewRef);
                    wifiDataCurrentSessionReset.setOnClickListener(v -> {
                        new MaterialDialog.Builder(activity).title(R.string.confirm)
                                .content(DownloadUtils.formatQuestion(activity, R.string.q_reset_data_usage, activity.getString(R.string.wifi_data)))
                                .positiveText(R.string.action_yes)
                                .negativeText(R.string.action_no).onPositive((dialog, which) -> {
                            new DialogTask(activity, true) {
                                @SuppressLint("NewApi")
                                @Override
                                public Void doInBackground() throws Throwable {
                                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                                    // Same reset handshake as the mobile section, flagged with the
                                    // Wi-Fi key and saved through saveWifiLimit.
                                    activity.sendOrderedBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_RESET").putExtra("ext_wifi", true), null, new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            try {
                                                if (getResultCode() == 0) {
                                                    wifiLimitClone.restartPeriod();
                                                    DownloadUtils.getSettings(activity).saveWifiLimit(wifiLimitClone, DeviceConfig.SessionScope.SESSION_DATA);
                                                } else {
                                                    // the session is reset locally even without a successful result
                                                    wifiLimitClone.restartPeriod();
                                                }
                                            } catch (Exception ignored) {
                                            } finally {
                                                countDownLatch.countDown();
                                            }
                                        }
                                    }, null, Activity.RESULT_CANCELED, null, null);
                                    countDownLatch.await();
                                    // short pause before reloading the stored usage
                                    SystemClock.sleep(500);
                                    wifiLimitClone.copyFrom(DownloadUtils.getSettings(activity).getWifiUsageLimit());
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    setCurrentSessionDetails(wifiLimitClone, wifiDataCurrentSessionStartt, wifiDataCurrentSessionEnddd, wifiDataCurrentSessionUsageTextViewRef);
                                }
                            }.execute();
                        }).show();
                    });
                } else {
                    wifiDataCurrentSession.setVisibility(View.GONE);
                }
            }
            wifiDataIntervalSpinner.setText(intervalAdapter2.getItem(wifiDataIntervalIndex.get()));
            wifiDataIntervalSpinner.setOnItemClickListener((parent, view1, position, id) -> wifiDataIntervalIndex.set(position));

            final AtomicInteger wifiMobileDataIntervalIndex;
            // The combined section repeats the same setup with its own views, index, clone and
            // reset flag.
            if (wifiMobileLimitClone == null) {
                wifiMobileDataCurrentSession.setVisibility(View.GONE);
                wifiMobileDataIntervalIndex = new AtomicInteger(1);
            } else {
                wifiMobileDataCb.setChecked(wifiMobileLimitClone.isEnabled());
                wifiMobileDataUploadCb.setChecked(wifiMobileLimitClone.isIncUpload());
                wifiMobileDataIntervalEditText.setText(String.valueOf(wifiMobileLimitClone.getInterval()));
                // interval type (H=hour, D=day, W=week)
                wifiMobileDataIntervalIndex = "W".equals(wifiMobileLimitClone.getIntervalType()) ? new AtomicInteger(2) : "H".equals(wifiMobileLimitClone.getIntervalType()) ? new AtomicInteger(0) : new AtomicInteger(1);
                wifiMobileDataLimitInput.setText(String.valueOf(wifiMobileLimitClone.getLimitMb()));
                if (wifiMobileLimitClone.isEnabled()) {
                    TextView wifiMobileDataCurrentSessionStartt = wifiMobileDataCurrentSessionStart;
                    TextView wifiMobileDataCurrentSessionEnddd = wifiMobileDataCurrentSessionEnd;
                    TextView wifiMobileDataCurrentSessionUsageTextViewRef = wifiMobileDataCurrentSessionUsageTextView;
                    setCurrentSessionDetails(wifiMobileLimitClone, wifiMobileDataCurrentSessionStartt, wifiMobileDataCurrentSessionEnddd, wifiMobileDataCurrentSessionUsageTextViewRef);
                    wifiMobileDataCurrentSessionReset.setOnClickListener(v -> {
                        new MaterialDialog.Builder(activity).title(R.string.confirm)
                                .content(DownloadUtils.formatQuestion(activity, R.string.q_reset_data_usage, activity.getString(R.string.wifi_and_mobile_data)))
                                .positiveText(R.string.action_yes)
                                .negativeText(R.string.action_no).onPositive((dialog, which) -> {
                            new DialogTask(activity, true) {
                                @SuppressLint("NewApi")
                                @Override
                                public Void doInBackground() throws Throwable {
                                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                                    // Same reset handshake, flagged with the combined key and
                                    // saved through saveWifiMobileLimit.
                                    activity.sendOrderedBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_RESET").putExtra("ext_wifi_mobile", true), null, new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            try {
                                                if (getResultCode() == 0) {
                                                    wifiMobileLimitClone.restartPeriod();
                                                    DownloadUtils.getSettings(activity).saveWifiMobileLimit(wifiMobileLimitClone, DeviceConfig.SessionScope.SESSION_DATA);
                                                } else {
                                                    // the session is reset locally even without a successful result
                                                    wifiMobileLimitClone.restartPeriod();
                                                }
                                            } catch (Exception ignored) {
                                            } finally {
                                                countDownLatch.countDown();
                                            }
                                        }
                                    }, null, Activity.RESULT_CANCELED, null, null);
                                    countDownLatch.await();
                                    // short pause before reloading the stored usage
                                    SystemClock.sleep(500);
                                    wifiMobileLimitClone.copyFrom(DownloadUtils.getSettings(activity).getWifiMobileUsageLimit());
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    setCurrentSessionDetails(wifiMobileLimitClone, wifiMobileDataCurrentSessionStartt, wifiMobileDataCurrentSessionEnddd, wifiMobileDataCurrentSessionUsageTextViewRef);
                                }
                            }.execute();
                        }).show();
                    });
                } else {
                    wifiMobileDataCurrentSession.setVisibility(View.GONE);
                }
            }
            wifiMobileDataIntervalSpinner.setText(intervalAdapter3.getItem(wifiMobileDataIntervalIndex.get()));
            wifiMobileDataIntervalSpinner.setOnItemClickListener((parent, view1, position, id) -> wifiMobileDataIntervalIndex.set(position));

            // autoDismiss(false) keeps the dialog open after any button press, so each handler
            // decides when to dismiss; cancelable and canceledOnTouchOutside false stop the back
            // key and outside taps from closing it. The neutral delete label is given only when a
            // stored limit was loaded.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity).cancelable(false).canceledOnTouchOutside(false).autoDismiss(false).title(R.string.data_usage_limit).customView(view, false).positiveText((!finalKeepDialog && !editMode.get()) ? R.string.close : R.string.action_save).negativeText(R.string.action_cancel).neutralText(finalKeepDialog ? R.string.action_delete : 0).onNeutral((dialog, which) -> {
                // Delete asks for confirmation, then broadcasts the change action with the delete
                // flag, an empty "sid" and "ediv" false; the stored limits are cleared only when
                // the result stays 0.
                new MaterialDialog.Builder(activity).title(R.string.confirm)
                        .content(R.string.delete_all_limits)
                        .positiveText(R.string.action_yes)
                        .negativeText(R.string.action_no).onPositive((dialog1, which1) -> {
                    new DialogTask(activity, true) {
                        @SuppressLint("NewApi")
                        @Override
                        public Void doInBackground() throws Throwable {
                            final CountDownLatch countDownLatch = new CountDownLatch(1);
                            activity.sendOrderedBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_CHANGE").putExtra("extra_delete_file", true).putExtra("sid", "").putExtra("ediv", false), null, new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    try {
                                        if (getResultCode() == 0) {
                                            DownloadUtils.getSettings(activity).clearLimits();
                                        }
                                    } catch (Exception ignored) {
                                    } finally {
                                        countDownLatch.countDown();
                                    }
                                }
                            }, null, Activity.RESULT_CANCELED, null, null);
                            // Once the receiver has run, the subscriber id and count-all-apps
                            // setting are reset whatever the result was, and onPostExecute then
                            // closes the main dialog.
                            countDownLatch.await();
                            DownloadUtils.getSettings(activity).setSubscriberId(null, true);
                            DownloadUtils.getSettings(activity).setCountAllApps(false, true);
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                        }
                    }.execute();
                }).show();
            }).onNegative((dialog, which) -> dialog.dismiss()).onPositive(new SaveClickListener(DataUsageDialog.this, editMode, finalKeepDialog, mobileDataCb, wifiMobileDataCb, subscriberId, dialogRef, subscriberIdEditText, mobileDataIntervalEditText, mobileDataLimitInput, mobileDataIntervalIndex, mobileLimitClone, mobileDataUploadCb, wifiDataCb, wifiDataIntervalEditText, wifiDataLimitInput, wifiDataIntervalIndex, wifiLimitClone, wifiDataUploadCb, wifiMobileDataIntervalEditText, wifiMobileDataLimitInput, wifiMobileDataIntervalIndex, wifiMobileLimitClone, wifiMobileDataUploadCb, subscriberIdChanged, btnCountAllApps, checkBox));
            // In view mode the interval and limit views of all three limits start hidden; the
            // local copies below are what the edit icon handler captures.
            if (!editMode.get()) {
                if (!finalKeepDialog)
                    builder.showListener(dialog -> {
                        ((MaterialDialog) dialog).getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);
                    });
                TextView mobileDataIntervalLabel1 = mobileDataIntervalLabel;
                mobileDataIntervalLabel1.setVisibility(View.GONE);
                View mobileDataIntervalLayout1 = mobileDataIntervalLayout;
                mobileDataIntervalLayout1.setVisibility(View.GONE);
                TextView mobileDataLimitLabel1 = mobileDataLimitLabel;
                mobileDataLimitLabel1.setVisibility(View.GONE);
                EditText mobileDataLimitInput1 = mobileDataLimitInput;
                mobileDataLimitInput1.setVisibility(View.GONE);
                TextView wifiDataIntervalLabel1 = wifiDataIntervalLabel;
                wifiDataIntervalLabel1.setVisibility(View.GONE);
                View wifiDataIntervalLayout1 = wifiDataIntervalLayout;
                wifiDataIntervalLayout1.setVisibility(View.GONE);
                TextView wifiDataLimitLabel1 = wifiDataLimitLabel;
                wifiDataLimitLabel1.setVisibility(View.GONE);
                EditText wifiDataLimitInput1 = wifiDataLimitInput;
                wifiDataLimitInput1.setVisibility(View.GONE);
                TextView wifiMobileDataIntervalLabel1 = wifiMobileDataIntervalLabel;
                wifiMobileDataIntervalLabel1.setVisibility(View.GONE);
                View wifiMobileDataIntervalLayout1 = wifiMobileDataIntervalLayout;
                wifiMobileDataIntervalLayout1.setVisibility(View.GONE);
                TextView wifiMobileDataLimitLabel1 = wifiMobileDataLimitLabel;
                wifiMobileDataLimitLabel1.setVisibility(View.GONE);
                EditText wifiMobileDataLimitInput1 = wifiMobileDataLimitInput;
                wifiMobileDataLimitInput1.setVisibility(View.GONE);
                // Edit icon drawable chosen to match the dark or light theme.
                int res = DownloadUtils.isDarkTheme(activity) ? R.drawable.ic_action_edit_dark : R.drawable.ic_action_edit_light;
                TextView noteTextViewRef = noteTextView;
                AtomicBoolean editModeRef = editMode;
                AtomicReference<MaterialDialog> dialogRefRef = dialogRef;
                boolean finalKeepDialogRef = finalKeepDialog;
                // The edit icon reveals every field and sets edit mode. The dialog is laid out
                // again so button changes take effect.
                builder.iconRes(res).showListener(shown -> {
                    if (!finalKeepDialogRef) {
                        ((MaterialDialog) shown).getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);
                    }
                    ((MaterialDialog) shown).getIconView().setOnClickListener(iconView -> {
                    enableEditMode(noteTextViewRef, editModeRef, mobileDataIntervalLabel1, mobileDataIntervalLayout1, mobileDataLimitLabel1, mobileDataLimitInput1, wifiDataIntervalLabel1, wifiDataIntervalLayout1, wifiDataLimitLabel1, wifiDataLimitInput1, wifiMobileDataIntervalLabel1, wifiMobileDataIntervalLayout1, wifiMobileDataLimitLabel1, wifiMobileDataLimitInput1);
                    if (dialogRefRef.get() != null) {
                        if (!finalKeepDialogRef) {
                            dialogRefRef.get().getActionButton(DialogAction.POSITIVE).setText(R.string.action_save);
                            dialogRefRef.get().getActionButton(DialogAction.NEGATIVE).setVisibility(View.VISIBLE);
                        }
                        dialogRefRef.get().getView().requestLayout();
                    }
                    });
                });
            }
            // On dismiss the dialog reference is cleared and the activity-result listener removed,
            // so a late plugin result no longer reaches this dialog and messages fall back to
            // toasts.
            builder.dismissListener(new DismissListener() {
                @Override
                public void onDialogDismiss(DialogInterface dialog) {
                    dialogRef.set(null);
                    activity.setActivityResultListener(null);
                }
            });
            // The reference is stored only after show() returns, which is why the callbacks above
            // check it for null.
            dialogRef.set(builder.show());

        } catch (Throwable e) {
            // Any failure while building the dialog is shown as a toast with the exception
            // message, and no dialog appears.
            DownloadUtils.showToast(activity, e.getMessage());
        }
    }
}
