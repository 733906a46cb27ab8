/*
 * Receives a download's info and thread list through intent extras and hands them to
 * DownloadDialogs.showDownloadDialog. If the intent or the download info is missing, it shows an
 * error and finishes. onCreate picks the dialog theme before super.onCreate. When
 * AppUtils.runningCount is zero or below, onCreate also registers a receiver for app-state and
 * storage broadcasts and, if the service is enabled, tells DownloadService the app started;
 * onDestroy unregisters and sends the matching stopped action. As a TaskHost the activity exposes
 * itself, its views and its destroyed flag to dialogs and background tasks.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppUtils;
import app.download.BackPressControl;
import app.download.DownloadDialogs;
import app.download.DownloadRequest;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.LoadingTask;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloaderForSkipEditor extends Activity implements TaskHost, BackPressControl {
    /**
     * Set through setDisableBackPress; while true, onBackPressed swallows the back key. Atomic so
     * tasks on other threads can flip it.
     */
    public final AtomicBoolean backPressDisabled = new AtomicBoolean(false);
    // Answers app-state queries and reacts to storage and download-location changes
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Broadcasts without an action are ignored.
                if (DownloadUtils.isEmpty(action)) {
                    return;
                }
                // Result codes only reach the sender for ordered broadcasts; OK means this
                // activity has not yet entered onDestroy.
                if (action.compareTo("idm.internet.download.manager.adm.lite:action_check_app_running_state") == 0) {
                    if (!destroyed) {
                        setResultCode(Activity.RESULT_OK);
                    } else {
                        setResultCode(Activity.RESULT_CANCELED);
                    }
                } else if (DownloadUtils.isStorageAction(action)) {
                    // onReceive runs on the main thread, so the storage change is handled on the
                    // shared executor instead.
                    JsonHelper.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            DownloadUtils.handleStorageChange(context);
                        }
                    });
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_APP_IN_FOREGROUND") == 0) {
                    // Reports the global AppUtils.inForeground flag rather than this activity's
                    // own state.
                    if (!AppUtils.inForeground.get()) {
                        setResultCode(Activity.RESULT_CANCELED);
                    } else {
                        setResultCode(Activity.RESULT_OK);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    };
    /**
     * Cleared in onCreate and set first thing in onDestroy; volatile because the receiver and
     * background tasks read it via isActivityDestroyed.
     */
    public volatile boolean destroyed = false;
    /**
     * Lazily filled by isDarkTheme; null means not yet read.
     */
    public Boolean darkTheme;

    @Override
    public void close() {
        DownloaderForSkipEditor.this.finish();
    }

    @Override
    public Activity getActivity() {
        return DownloaderForSkipEditor.this;
    }

    @Override
    public View getAnchorView() {
        return DownloaderForSkipEditor.this.findViewById(android.R.id.content);
    }

    @Override
    public View getDecorView() {
        return DownloaderForSkipEditor.this.getWindow().getDecorView();
    }

    /**
     * This host has no elevated anchor, so callers get null.
     */
    @Override
    public View getElevatedAnchorView() {
        return null;
    }

    /**
     * The host is an activity, not a fragment, so there is no fragment to return.
     */
    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public boolean isActivityDestroyed() {
        return destroyed;
    }

    @Override
    public boolean isDarkTheme() {
        // Settings are read once per instance and cached, so a later theme change is not seen
        // until the activity is recreated.
        if (darkTheme == null) {
            darkTheme = DownloadUtils.getSettings(DownloaderForSkipEditor.this).isDark();
        }
        return darkTheme;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 122 is handled, and resultCode and data are not read. It builds a
        // fresh request from settings, registers its DownloadInfo and saves the request in a
        // LoadingTask. Any failure is swallowed, and nothing is done on success.
        if (requestCode == 122) {
            new LoadingTask<Void>(DownloaderForSkipEditor.this) {
                @Override
                public Void doInBackground() throws Throwable {
                    try {
                        DownloadRequest request = DownloadUtils.createRequest(
                                DownloaderForSkipEditor.this.getApplicationContext());
                        AppUtils.registerDownload(DownloaderForSkipEditor.this.getApplicationContext(), request.getDownloadInfo());
                        DownloadUtils.getSettings(DownloaderForSkipEditor.this.getApplicationContext())
                                .saveRequest(DownloaderForSkipEditor.this.getApplicationContext(), request);
                    } catch (Throwable ignored) {
                    }
                    return null;
                }

                @Override
                public void onSuccess2(Void result) throws Exception {

                }
            }.execute();
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressDisabled.get()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // App-wide setup runs first because isDarkTheme reads settings just below.
        AppUtils.initialize();
        BrowserApp.initApp(getApplication(), getApplicationContext());
        // setTheme must come before super.onCreate for the window to be created with the dark
        // dialog style.
        if (isDarkTheme()) {
            setTheme(R.style.DialogDark);
        }
        super.onCreate(savedInstanceState);
        destroyed = false;
        // Registration and the service start happen only when AppUtils.runningCount is zero or
        // below; onDestroy mirrors the same check.
        if (AppUtils.runningCount.get() <= 0) {
            IntentFilter intentFilter = new IntentFilter("idm.internet.download.manager.adm.lite:action_check_app_running_state");
            intentFilter.addAction("idm.internet.download.manager.adm.lite:ACTION_APP_IN_FOREGROUND");
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            registerReceiver(receiver, intentFilter);
            if (AppUtils.isServiceEnabled(getApplicationContext())) {
                AppUtils.startService(getApplicationContext(), new Intent(getApplicationContext(),
                        DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_main_app_started"));
            }
            DownloadUtils.initSettings(getApplicationContext());
        }
        setTitle("");
        // Recorded on every creation, including when the receiver block above is skipped.
        DownloadUtils.setLastLaunchTime(System.currentTimeMillis());
        // The launching intent carries everything the dialog needs; nothing else is loaded here.
        processIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        // Set before teardown so a running-state query arriving now is answered with
        // RESULT_CANCELED.
        destroyed = true;
        super.onDestroy();
        // The receiver may never have been registered (runningCount was above zero in onCreate);
        // unregistering it then throws, which is ignored here.
        try {
            DownloaderForSkipEditor.this.unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
        // The stopped notice is skipped while AppUtils.stopping is set.
        if (AppUtils.runningCount.get() <= 0 && !AppUtils.stopping) {
            try {
                if (AppUtils.isServiceEnabled(getApplicationContext())) {
                    AppUtils.startService(getApplicationContext(),
                            new Intent(getApplicationContext(), DownloadService.class)
                                    .setAction("idm.internet.download.manager.adm.lite:action_main_app_stopped"));
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void setDisableBackPress(boolean disable) {
        backPressDisabled.set(disable);
    }

    /**
     * Only extra_download_info is required; the thread-info list may be null, and the three
     * boolean extras default to false. Any Throwable, including one thrown by the dialog code,
     * leads to the error path, which shows the message and finishes the activity.
     */
    public final void processIntent(Intent intent) {
        try {
            if (intent == null) {
                throw new Exception(getString(R.string.some_error_occurred));
            }
            DownloadInfo downloadInfo = intent.getParcelableExtra("extra_download_info");
            ArrayList list = intent.getParcelableArrayListExtra("extra_thread_infos");
            if (downloadInfo == null) {
                throw new Exception(getString(R.string.some_error_occurred));
            }
            DownloadDialogs.showDownloadDialog(this, intent.getBooleanExtra("extra_download_link_exists",
                    false), downloadInfo, list, intent.getBooleanExtra("extra_file_exists", false),
                    intent.getBooleanExtra("extra_download_file", false));
        } catch (Throwable t) {
            // When the setting asks for it, the device vibrates for 200 ms before the error is shown.
            if (DownloadUtils.getSettings(getApplicationContext()).shouldDelay(true)) {
                DownloadUtils.vibrate(getApplicationContext(), 200L);
            }
            DownloadUtils.showError(this, t.getMessage());
            finish();
        }
    }
}
