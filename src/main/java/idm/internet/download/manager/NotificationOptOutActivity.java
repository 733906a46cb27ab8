/*
 * Asks the user to confirm opting out of one notification, named by the notification_code and
 * notification_name extras, and records the choice as a boolean under "noo_" plus the code in the
 * default shared preferences. When no other counted activity exists, onCreate also does the main
 * app's start-up work: it registers a receiver that answers running-state and foreground queries
 * and handles storage changes. onDestroy then sends the matching stopped action to
 * DownloadService. Each path through handleIntent ends with the activity finishing, directly or
 * when the dialog is dismissed.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.BackPressControl;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import app.download.JsonHelper;

import idm.internet.download.manager.adm.lite.R;

public class NotificationOptOutActivity extends AppCompatActivity implements BackPressControl {

    /**
     * Set false on create and true at the start of onDestroy; the receiver reads it to answer the
     * running-state query.
     */
    public volatile boolean destroyed = false;
    /**
     * Null until isDarkTheme first reads the setting, then reused for the life of this instance.
     */
    public Boolean darkThemeCache;
    /**
     * Starts with only the running-state action; onCreate adds the others only when it registers
     * the receiver.
     */
    public final IntentFilter filter = new IntentFilter("idm.internet.download.manager.adm.lite:action_check_app_running_state");
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (DownloadUtils.isNullOrEmpty(action)) {
                    return;
                }

                // Answers an ordered broadcast: result code -1 while this activity is alive, 0
                // once onDestroy has begun.
                if (action.compareTo("idm.internet.download.manager.adm.lite:action_check_app_running_state") == 0) {
                    if (!NotificationOptOutActivity.this.destroyed) {
                        this.setResultCode(-1);
                    }
                    else {
                        this.setResultCode(0);
                    }
                }
                else if (DownloadUtils.isStorageAction(action)) {
                    // The storage change is handled off the receiver callback instead of
                    // running inline.
                    JsonHelper.getInstance().execute(() -> {
                        DownloadUtils.handleStorageChange(context);
                    });
                }
                else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_APP_IN_FOREGROUND") == 0) {
                    // -1 when the foreground flag is set, otherwise 0.
                    this.setResultCode(!AppUtils.foregroundActivityCount.get() ? 0 : -1);
                }
            }
            catch (Throwable e) {
                ;
            }

        }
    };

    @Override
    public boolean isDarkTheme() {
        if (this.darkThemeCache == null) {
            this.darkThemeCache = DownloadUtils.getSettings(this).isDarkTheme();
        }

        return this.darkThemeCache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.initialize();
        BrowserApp.initApp(this.getApplication(), this.getApplicationContext());
        if (this.isDarkTheme()) {
            // Set before super.onCreate so the dark dialog style is in place before any window
            // content is built.
            this.setTheme(R.style.DialogDark);
        }

        super.onCreate(savedInstanceState);
        this.destroyed = false;
        // Only when no other activity is counted does this screen take on the main app's job: the
        // receiver, the service start and the settings initialisation.
        if (AppUtils.activityCount.get() <= 0) {
            this.filter.addAction("idm.internet.download.manager.adm.lite:ACTION_APP_IN_FOREGROUND");
            this.filter.addAction("android.intent.action.MEDIA_MOUNTED");
            this.filter.addAction("android.intent.action.MEDIA_REMOVED");
            this.filter.addAction("android.intent.action.MEDIA_EJECT");
            this.filter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
            this.filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
            this.filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            this.registerReceiver(this.receiver, this.filter);
            if (AppUtils.shouldStartService(this.getApplicationContext())) {
                AppUtils.startServiceSafely(this.getApplicationContext(), (new Intent(this.getApplicationContext(), DownloadService.class)).setAction("idm.internet.download.manager.adm.lite:action_main_app_started"));
            }

            DownloadUtils.initSettings(this.getApplicationContext());
        }

        // The launch time is recorded before the intent is handled, even for requests that end in
        // an error toast.
        this.setTitle("");
        DownloadUtils.setLastLaunchTime(System.currentTimeMillis());
        this.handleIntent(this.getIntent());
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();

        try {
            // The receiver is registered only when no other activity was counted at creation, so
            // unregistering can throw IllegalArgumentException; that is ignored.
            this.unregisterReceiver(this.receiver);
        }
        catch (Throwable e) {
            ;
        }

        // Tells the service the main app stopped only when no counted activity remains and the app
        // is not already closing.
        if (AppUtils.activityCount.get() <= 0 && !AppUtils.isMainAppClosing) {
            try {
                if (AppUtils.shouldStartService(this.getApplicationContext())) {
                    AppUtils.startServiceSafely(this.getApplicationContext(), (new Intent(this.getApplicationContext(), DownloadService.class)).setAction("idm.internet.download.manager.adm.lite:action_main_app_stopped"));
                }
            }
            catch (Exception e) {
                ;
            }
        }

    }

    private void onOptOutCancelled(DialogInterface dialog) {
        this.finish();
    }

    /**
     * Both extras must be non-empty. An already opted-out code gets a success toast and closes at
     * once; otherwise a non-cancelable dialog waits for the user. Any exception shows its message
     * as an error toast and closes.
     */
    public final void handleIntent(Intent intent) {
        try {
            if (intent != null) {
                String notificationCode = intent.getStringExtra("notification_code");
                String notificationName = intent.getStringExtra("notification_name");
                if (!TextUtils.isEmpty(notificationCode) && !TextUtils.isEmpty(notificationName)) {
                    // The key is "noo_" followed by the code, the same key optOut writes.
                    boolean wasOptedOut = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("noo_" + notificationCode, false);
                    if (wasOptedOut) {
                        DownloadUtils.showToast(this, this.getString(R.string.success_action));
                        this.finish();
                    }
                    else {
                        (new MaterialDialog.Builder(this)).title(R.string.confirm).cancelable(false).content(DownloadUtils.getFormattedString(this, R.string.q_opt_out_x_notification, new Object[]{notificationName, notificationName})).positiveText(AppUtils.getText(this, R.string.opt_out)).negativeText(R.string.action_cancel).onPositive((dialog, which) -> {
                            this.optOut(notificationCode, dialog, which);
                        }).dismissListener(dialog -> {
                            // The dismiss listener closes the activity whenever the dialog goes
                            // away; cancelable(false) stops back presses and outside touches from
                            // dismissing it.
                            this.onOptOutCancelled(dialog);
                        }).show();
                    }
                }
                else {
                    DownloadUtils.showErrorToast(this, this.getString(R.string.invalid_request));
                    this.finish();
                }
            }
            else {
                this.finish();
            }
        }
        catch (Throwable e) {
            DownloadUtils.showErrorToast(this, e.getMessage());
            this.finish();
        }

    }

    private void optOut(String notificationCode, MaterialDialog dialog, DialogAction which) {
        // apply() writes the flag asynchronously; optOut itself does not finish the activity.
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putBoolean("noo_" + notificationCode, true).apply();
        DownloadUtils.showToast(this, this.getString(R.string.success_action));
    }
}
