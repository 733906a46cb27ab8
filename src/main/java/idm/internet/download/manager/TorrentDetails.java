/*
 * Shows one torrent download's details in five tabbed pages and keeps a shared DownloadInfo in
 * step with the download service. onCreate reads a UUID from the intent and runs InfoLoadTask,
 * which loads the record from DownloadStore. Its onPostExecute then builds the tabs and menu,
 * registers the broadcast receiver and starts a RefreshTimer whose ticks call refreshDownloadInfo.
 * That method pulls a fresh copy over the bound RemoteDownloadService and merges it into
 * downloadInfo with copyFrom. All fragment and menu updates are posted through viewPager, and only
 * the page currently shown is told of each change; menu actions either send commands to
 * DownloadService or edit the record, save it and then notify the service.
 */
package idm.internet.download.manager;

import app.download.DialogTaskHost;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.Refresh1DMSettingsEvent;
import acr.browser.lightning.view.BannerCallback;
import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.google.android.material.tabs.TabLayout;

import app.download.AppUtils;
import app.download.BackgroundTask;
import app.download.TorrentDetailsFragment;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadDialogs;
import app.download.DownloadFragment;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.PeersFragment;
import app.RefreshTimer;
import app.download.RemoteDownloadService;
import app.StatusFragment;
import app.download.StorageFile;
import com.squareup.otto.Subscribe;
import app.download.TorrentFilesFragment;
import app.download.TitledFragmentAdapter;
import app.download.TorrentTrackersFragment;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class TorrentDetails extends MyAppCompatActivity {

    /**
     * Created lazily by bindDownloadService and set back to null in releaseResources after
     * unbinding, so a later bind always gets a fresh connection.
     */
    public DownloadServiceConnection serviceConnection;
    /**
     * Null until InfoLoadTask finishes. After that it is only changed in place through copyFrom
     * and setters, so getDownloadInfo keeps returning the same object.
     */
    public DownloadInfo downloadInfo;
    public Toolbar toolbar;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public View contentLayout;
    public MaterialProgressBar progressWheel;
    public TitledFragmentAdapter pagerAdapter;
    /**
     * Taken from the launching intent; when it is empty, onCreate shows an error and closes before
     * anything else is set up.
     */
    public String downloadUuid;
    /**
     * Built in onCreate, but registered only in InfoLoadTask.onPostExecute, after downloadInfo has
     * been checked to be non-null.
     */
    public IntentFilter intentFilter;
    public MenuItem resumeItem;
    public MenuItem pauseItem;
    /**
     * Created once by startRefreshTimer; onPause and releaseResources pause it and onResume
     * resumes it, and each of these tolerates null before the record has loaded.
     */
    public RefreshTimer refreshTimer;
    /**
     * Set when the binder connects and cleared on disconnect; refreshDownloadInfo and
     * fetchDownloadInfo branch on whether it is null.
     */
    public RemoteDownloadService remoteService;
    /**
     * Set just before finish() on the removal paths; volatile because the delete task sets it from
     * doInBackground.
     */
    public volatile boolean finishing = false;
    /**
     * Read by the receiver to answer the running-state query with RESULT_OK or RESULT_CANCELED.
     */
    public volatile boolean activityDestroyed = false;
    /**
     * Stays false until setupMenu runs from onPostExecute, so onCreateOptionsMenu inflates nothing
     * before the record exists.
     */
    public boolean menuReady = false;
    /**
     * When true, finish and finishAffinity post a Refresh1DMSettingsEvent before closing.
     */
    public boolean settingsChanged = false;

    /**
     * Dispatches on the intent action. Any exception from a malformed or unexpected broadcast is
     * swallowed by the outer catch, so the screen never crashes from here.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();

                if (DownloadUtils.isEmpty(action))
                    return;

                // Result of a forced announce or recheck. When the sender gives no message, a
                // generic text is chosen from the success flag.
                if (action.compareTo("idm.internet.download.manager.adm.lite:action_torrent_announce_recheck_status") == 0) {

                    String message = intent.getStringExtra("message");
                    boolean success = intent.getBooleanExtra("success", false);

                    if (DownloadUtils.isEmpty(message))
                        message = success ? getString(R.string.success_action) : getString(R.string.torrent_not_running);

                    if (success)
                        DownloadUtils.showSuccess(context, message);
                    else
                        DownloadUtils.showError(context, message);

                } else if (action.compareTo("idm.internet.download.manager.adm.lite:action_download_broad_cast") == 0) {

                    DownloadInfo downloadInfo = intent.getParcelableExtra("extra_download_info");

                    // state 107: the download was removed, so this screen closes
                    if (downloadInfo != null && downloadInfo.getStatus() == 107) {
                        finishing = true;
                        finish();
                    }

                } else if (action.compareTo("idm.internet.download.manager.adm.lite:action_download_broad_cast_multi") == 0) {

                    // Picks the first entry whose key matches this download; only a matching entry
                    // in the removed state closes the screen.
                    ArrayList<DownloadInfo> downloadInfos = intent.getParcelableArrayListExtra("extra_download_info_list");

                    if (downloadInfos == null || downloadInfos.size() == 0)
                        return;

                    DownloadInfo _downloadInfo = null;

                    for (DownloadInfo downloadInfo : downloadInfos) {
                        if (DownloadUtils.uuidMatches(TorrentDetails.this.downloadInfo.getKey(), downloadInfo.getKey())) {
                            _downloadInfo = downloadInfo;
                            break;
                        }
                    }

                    downloadInfos.clear();

                    if (_downloadInfo != null && _downloadInfo.getStatus() == 107) {
                        finishing = true;
                        finish();
                    }

                } else if (action.compareTo("idm.internet.download.manager.adm.lite:action_download_state_broad_cast_minimal") == 0) {

                    // The minimal state broadcast carries only a status per download id. Just the
                    // status is copied into downloadInfo, and the current page is then refreshed.
                    final HashMap<Integer, IntegerPair> statusMap = AppUtils.getDownloadStates(intent);

                    if (statusMap != null) {
                        // downloadInfo is non-null here because the receiver is registered only
                        // after InfoLoadTask has checked it.
                        IntegerPair status = statusMap.get(downloadInfo.getId());

                        if (status != null) {
                            downloadInfo.setStatus(status.getValue());
                            refreshFragmentsAsync();
                        }
                    }

                } else if (action.compareTo("idm.internet.download.manager.adm.lite:action_download_finished_minimal") == 0) {

                    // A fresh copy from the service is preferred. If it is a torrent record it is
                    // merged and the intent's extra is ignored; on any failure the code falls back
                    // to the broadcast's own DownloadInfo below.
                    try {
                        if (remoteService != null) {
                            DownloadInfo _downloadInfo = fetchDownloadInfo();

                            if (_downloadInfo != null && _downloadInfo.isTorrentInfo()) {
                                downloadInfo.copyFrom(_downloadInfo, false);
                                refreshFragmentsAsync();
                                return;
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                    final DownloadInfo _downloadInfo = intent.getParcelableExtra("extra_download_info");

                    if (_downloadInfo == null)
                        return;

                    // Keys are compared case-insensitively. After merging, the info file's
                    // listener is cleared before the page is refreshed.
                    if (_downloadInfo.getKey().equalsIgnoreCase(downloadInfo.getKey())) {
                        downloadInfo.copyFrom(_downloadInfo, true);
                        downloadInfo.getInfoFile().setListener(null);
                        refreshFragmentsAsync();
                    }

                } else if (action.compareTo("idm.internet.download.manager.adm.lite:action_download_finished") == 0) {
                    // Full finished broadcast: when the key matches, the record is merged with the
                    // false flag, as is done for service copies.
                    final DownloadInfo _downloadInfo = intent.getParcelableExtra("extra_download_info");

                    if (_downloadInfo == null)
                        return;

                    if (_downloadInfo.getKey().equalsIgnoreCase(downloadInfo.getKey())) {
                        downloadInfo.copyFrom(_downloadInfo, false);
                        refreshFragmentsAsync();
                    }
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:action_check_app_running_state") == 0) {

                    // These query actions are registered only when AppUtils.activityCount was zero
                    // or less at creation. setResultCode takes effect for ordered broadcasts,
                    // where it answers whether this UI is still alive.
                    if (!activityDestroyed)
                        setResultCode(Activity.RESULT_OK);
                    else
                        setResultCode(Activity.RESULT_CANCELED);

                } else if (DownloadUtils.isStorageAction(action)) {

                    // The storage work is handed to JsonHelper's execute rather than run inside
                    // onReceive.
                    JsonHelper.getInstance().execute(() -> DownloadUtils.handleStorageChange(context));

                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_APP_IN_FOREGROUND") == 0) {

                    setResultCode(AppUtils.appInForeground.get() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);

                } else if (action.compareTo("idm.internet.download.manager.adm.lite:action_service_stopped") == 0) {

                    // A stopped service closes this screen only when the close_app extra is true.
                    if (intent.getBooleanExtra("close_app", false))
                        finish();

                } else if (action.compareTo("idm.internet.download.manager.adm.lite:action_exit_app_ui") == 0) {

                    // Closes either when forced or when the app is not in the foreground; a
                    // non-forced exit while in the foreground is ignored.
                    if (intent.getBooleanExtra("extra_force", false) || !AppUtils.appInForeground.get())
                        finish();

                }
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * Removes the JSON file that fetchDownloadInfo's export fallback writes at the cache path.
     */
    private void clearDownloadCache() {
        if (downloadInfo != null) {
            DownloadUtils.deleteFile(downloadInfo.getCachePath());
        }
    }

    /**
     * Asks the service whether the download is running, and falls back to the local status if it
     * is unbound or the call fails. Only when it is not running is the trackers page (index 3 in
     * setupTabs) given the edited record directly. The record is then saved,
     * DownloadService.updateTorrent is sent, and the current page is refreshed.
     */
    private void onTrackersEdited() {
        boolean isRunning = downloadInfo.isRunningStatus();

        try {
            if (remoteService != null) {
                isRunning = remoteService.checkDownload(downloadInfo.getKey());
            }

        } catch (Throwable ignored) {
        }

        if (!isRunning) {
            try {
                final Fragment fragment = pagerAdapter.getFragment(3);

                if (fragment instanceof DownloadFragment) {
                    ((DownloadFragment) fragment).onDownloadUpdate(downloadInfo);
                }

            } catch (Throwable ignored) {
            }
        }

        DownloadManager.getInstance().getDatabase().saveInfo(downloadInfo);

        DownloadUtils.showSuccess(getApplicationContext(), getString(R.string.success_action));

        // tell download service to refresh
        DownloadService.updateTorrent(getApplicationContext(), downloadInfo, false);

        refreshFragmentsAsync();
    }

    /**
     * Called on each RefreshTimer tick. When bound, a torrent copy from the service is merged in.
     * Any other outcome marks the file missing once and refreshes the pages; while it stays
     * missing, later ticks only re-evaluate the menu. When unbound but the service is running, the
     * same marking is done and a bind is attempted. When unbound and the service is not running,
     * nothing happens.
     */
    private void refreshDownloadInfo() {
        if (remoteService != null) {
            try {

                DownloadInfo _downloadInfo = fetchDownloadInfo();

                if (_downloadInfo != null && _downloadInfo.isTorrentInfo()) {
                    downloadInfo.copyFrom(_downloadInfo, false);
                    refreshFragmentsAsync();
                } else if (!downloadInfo.isMissing()) {
                    downloadInfo.setFileMissing(true);
                    refreshFragmentsAsync();
                } else
                    updateMenuAsync();

            } catch (RemoteException remoteException) {
                if (!downloadInfo.isMissing()) {
                    downloadInfo.setFileMissing(true);

                    refreshFragmentsAsync();
                } else
                    updateMenuAsync();

                // A dead binder is rebound only if AppUtils reports the service still running.
                if (remoteException instanceof android.os.DeadObjectException) {
                    if (AppUtils.isServiceRunning(getApplicationContext()))
                        bindDownloadService();
                }
            } catch (Throwable ignored) {
                if (!downloadInfo.isMissing()) {
                    downloadInfo.setFileMissing(true);

                    refreshFragmentsAsync();
                } else
                    updateMenuAsync();
            }
        } else if (AppUtils.isServiceRunning(getApplicationContext())) {
            if (!downloadInfo.isMissing()) {
                downloadInfo.setFileMissing(true);
                refreshFragmentsAsync();
            } else
                updateMenuAsync();

            bindDownloadService();
        }
    }

    /**
     * Worked cases: hide setting off and download completed hides both items. Not completed and
     * running shows pause and hides resume. Not completed and stopped shows resume and hides
     * pause. With the hide setting on, a completed download is treated like an unfinished one.
     * Items are null until setupMenu runs, hence the null checks.
     */
    private void updateMenuVisibility() {
        try {
            boolean hideMenu = DownloadUtils.getAppSettings(getApplicationContext()).isHideTorrentMenu();

            if (hideMenu || !downloadInfo.isCompleted()) {
                if (downloadInfo.isRunningStatus()) {
                    if (resumeItem != null && resumeItem.isVisible())
                        resumeItem.setVisible(false);

                    if (pauseItem != null && !pauseItem.isVisible())
                        pauseItem.setVisible(true);

                } else {
                    if (resumeItem != null && !resumeItem.isVisible())
                        resumeItem.setVisible(true);

                    if (pauseItem != null && pauseItem.isVisible())
                        pauseItem.setVisible(false);
                }
            } else {

                if (resumeItem != null && resumeItem.isVisible())
                    resumeItem.setVisible(false);

                if (pauseItem != null && pauseItem.isVisible())
                    pauseItem.setVisible(false);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread through the posts in refreshFragmentsAsync. Pages whose fragment is
     * not a DownloadFragment are left untouched, and the menu is refreshed either way.
     */
    private void refreshCurrentFragment() {
        try {
            updateMenuAsync();
            final Fragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment instanceof DownloadFragment)
                ((DownloadFragment) fragment).onDownloadUpdate(downloadInfo);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null until InfoLoadTask has loaded the record.
     */
    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    @Override
    public boolean isShowBanner() {
        return true;
    }

    /**
     * Event bus subscriber; the activity registers on the bus in onCreate and unregisters in
     * onDestroy.
     */
    @Subscribe
    public void bannerCallback(BannerCallback bannerCallback) {
        if (isShowBanner()) {
            if (bannerCallback.isLoaded())
                showBannerAd();
        }
    }

    /**
     * Posting the event before super.finish lets listeners reload settings that were changed from
     * this screen.
     */
    @Override
    public void finish() {
        if (settingsChanged)
            AppUtils.postEvent(this, new Refresh1DMSettingsEvent());
        super.finish();
    }

    @Override
    public void finishAffinity() {
        if (settingsChanged)
            AppUtils.postEvent(this, new Refresh1DMSettingsEvent());
        super.finishAffinity();
    }

    /**
     * Request code that ties the FolderPicker launch in onOptionsItemSelected to the branch in
     * onActivityResult.
     */
    private final static int CODE_SAVE_TORRENT = 123;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker returns the chosen directory in the "result" extra. For example, file name
        // "movie" and directory "/sdcard/Download" give "/sdcard/Download/movie.torrent", which is
        // copied from the info file's path.
        if (requestCode == CODE_SAVE_TORRENT && resultCode == RESULT_OK) {
            final String directoryName = data.getStringExtra("result");

            if (!DownloadUtils.isEmpty(directoryName)) {
                try {
                    File destFile = new File(directoryName, downloadInfo.getFileName() + ".torrent");

                    StorageFile inputFile = new StorageFile(new File(downloadInfo.getInfoFile().getPath()));

                    if (DownloadUtils.copyFile(inputFile.getFile(), destFile))
                        DownloadUtils.showSuccess(getApplicationContext(), getString(R.string.torrent_saved_at_location, "\"" + destFile.getAbsolutePath() + "\""));
                    else
                        DownloadUtils.showError(getApplicationContext(), getString(R.string.err_torrent_not_saved, "\"" + destFile.getAbsolutePath() + "\""));

                } catch (Exception exception) {
                    // Any failure while building or copying the file is shown as the exception's
                    // own message.
                    DownloadUtils.showError(getApplicationContext(), exception.getMessage());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset so that onCreateOptionsMenu inflates nothing until the record has loaded.
        menuReady = false;

        try {
            BrowserApp.getBus(this).register(this);
        } catch (Throwable ignored) {}

        activityDestroyed = false;

        // When AppUtils.activityCount is zero or less, this screen starts DownloadService and
        // initializes the app itself before showing anything.
        if (AppUtils.activityCount.get() <= 0) {
            AppUtils.startServiceSafely(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class));
            DownloadUtils.initializeApp(getApplicationContext());
        }

        setContentView(R.layout.activity_torrent_details);

        progressWheel = (MaterialProgressBar) findViewById(R.id.progressWheel);

        downloadUuid = getIntent() != null ? getIntent().getStringExtra("extra_download_info_uuid") : null;

        contentLayout = findViewById(R.id.content_layout);
        viewPager = (ViewPager) findViewById(R.id.container);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Leaving here means the receiver was never registered, so onDestroy's unregisterReceiver
        // throws and is caught there.
        if (TextUtils.isEmpty(downloadUuid)) {
            DownloadUtils.showError(getApplicationContext(), getString(R.string.some_error_occurred));
            finish();
            return;
        }


        String title = null;

        if (getIntent() != null)
            title = getIntent().getStringExtra("extra_title");

        if (!TextUtils.isEmpty(title))
            toolbar.setTitle(title);


        // Each colour setting is nullable; null keeps the layout's default.
        Integer tabBackgroundColor = DownloadUtils.getAppSettings(getApplicationContext()).getTabBackgroundColor();
        Integer tabIndicatorColor = DownloadUtils.getAppSettings(getApplicationContext()).getTabIndicatorColor();
        Integer tabSelectedTextColor = DownloadUtils.getAppSettings(getApplicationContext()).getTabSelectedTextColor();
        Integer tabTextColor = DownloadUtils.getAppSettings(getApplicationContext()).getTabTextColor();

        if (tabBackgroundColor != null)
            tabLayout.setBackgroundColor(tabBackgroundColor);

        // If only the text colour is set, selected tabs use white. If only the selected colour is
        // set, unselected tabs use the tabNotSelected colour. If neither is set, the tab colours
        // are left alone.
        if (tabSelectedTextColor != null || tabTextColor != null) {
            if (tabSelectedTextColor == null)
                tabLayout.setTabTextColors(tabTextColor.intValue(), getResources().getColor(R.color.white));
            else if (tabTextColor == null)
                tabLayout.setTabTextColors(getResources().getColor(R.color.tabNotSelected), tabSelectedTextColor.intValue());
            else
                tabLayout.setTabTextColors(tabTextColor.intValue(), tabSelectedTextColor.intValue());
        }

        if (tabIndicatorColor != null)
            tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);

        // Download-related actions are always listened for; the receiver ignores any unmatched
        // action.
        intentFilter = new IntentFilter("idm.internet.download.manager.adm.lite:action_torrent_announce_recheck_status");
        intentFilter.addAction("idm.internet.download.manager.adm.lite:action_download_finished");
        intentFilter.addAction("idm.internet.download.manager.adm.lite:action_download_broad_cast");
        intentFilter.addAction("idm.internet.download.manager.adm.lite:action_download_broad_cast_multi");
        intentFilter.addAction("idm.internet.download.manager.adm.lite:action_download_finished_minimal");
        intentFilter.addAction("idm.internet.download.manager.adm.lite:action_download_state_broad_cast_minimal");

        // The app-level query, storage and exit actions are added only in the same zero-activity
        // case in which this screen started the service.
        if (AppUtils.activityCount.get() <= 0) {
            intentFilter.addAction("idm.internet.download.manager.adm.lite:action_check_app_running_state");
            intentFilter.addAction("idm.internet.download.manager.adm.lite:ACTION_APP_IN_FOREGROUND");
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction("idm.internet.download.manager.adm.lite:action_service_stopped");
            intentFilter.addAction("idm.internet.download.manager.adm.lite:action_exit_app_ui");
        }

        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }

        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(view -> {
            try {
                finish();
            } catch (Exception ignored) {
            }
        });

        // Loading runs through BackgroundTask; everything that reads downloadInfo waits for
        // onPostExecute.
        new InfoLoadTask().execute();
    }

    /**
     * Once setupMenu has set menuReady, later menu rebuilds inflate and tint the items again
     * through setupMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuReady)
            setupMenu(menu);

        return true;
    }

    /**
     * Marking destroyed first makes the receiver answer RESULT_CANCELED from now on. Bus, timer,
     * service binding, receiver and the info file are released next, each failure being swallowed.
     */
    @Override
    public void onDestroy() {
        activityDestroyed = true;

        try {
            BrowserApp.getBus(this).unregister(this);
        } catch (Throwable ignored) {}

        super.onDestroy();

        try {
            releaseResources();
            unregisterReceiver(downloadReceiver);

            if (downloadInfo != null)
                downloadInfo.getInfoFile().close();
        } catch (Throwable ignored) {
        }

        // With no other activity counted, the service is told the main app stopped, the cache file
        // is deleted directly and app state is cleared. Otherwise only the cache file is removed,
        // through JsonHelper's execute.
        if (AppUtils.activityCount.get() <= 0) {

            try {
                if (AppUtils.isServiceRunning(getApplicationContext()))
                    AppUtils.startServiceSafely(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_main_app_stopped"));
            } catch (Exception ignored) {
            }

            if (downloadInfo != null)
                DownloadUtils.deleteFile(downloadInfo.getCachePath());

            AppUtils.clearAppState();

        } else {
            JsonHelper.getInstance().execute(() -> clearDownloadCache());
        }
    }

    /**
     * Each torrent action runs only when isCompletedOrError is false; otherwise the status picks
     * which wait message is shown. Every selection returns true, so all items are consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // state 113 means the torrent is being deleted, any other busy state means it is pausing
        if (id == R.id.action_torrent_resume) {

            if (!downloadInfo.isCompletedOrError())
                DownloadService.resumeTorrent(getApplicationContext(), downloadInfo, false);
            else
                DownloadUtils.showError(this, getString(downloadInfo.getStatus() != 113 ? R.string.torrent_is_pausing_please_wait : R.string.torrent_is_deleting_please_wait));

        } else if (id == R.id.action_torrent_pause) {

            if (!downloadInfo.isCompletedOrError())
                DownloadService.pauseTorrent(getApplicationContext(), downloadInfo);
            else
                DownloadUtils.showError(this, getString(downloadInfo.getStatus() != 113 ? R.string.torrent_is_pausing_please_wait : R.string.torrent_is_deleting_please_wait));

        } else if (id == R.id.action_torrent_recheck) {

            if (!downloadInfo.isCompletedOrError())
                DownloadService.sendTorrentAction(getApplicationContext(), downloadInfo, "idm.internet.download.manager.adm.lite:action_torrent_force_recheck");
            else
                DownloadUtils.showError(this, getString(downloadInfo.getStatus() != 113 ? R.string.torrent_is_pausing_please_wait : R.string.torrent_is_deleting_please_wait));

        } else if (id == R.id.action_torrent_reannounce) {

            if (!downloadInfo.isCompletedOrError())
                DownloadService.sendTorrentAction(getApplicationContext(), downloadInfo, "idm.internet.download.manager.adm.lite:action_torrent_force_announce");
            else
                DownloadUtils.showError(this, getString(downloadInfo.getStatus() != 113 ? R.string.torrent_is_pausing_please_wait : R.string.torrent_is_deleting_please_wait));


        } else if (id == R.id.action_torrent_copy_hash) {

            // An empty hash is reported as a failure without touching the clipboard.
            if (DownloadUtils.isEmpty(downloadInfo.getTorrent().getHash())) {
                DownloadUtils.showError(getApplicationContext(), getString(R.string.copy_hash_clipboard_failure));
            } else {
                if (DownloadUtils.copyToClipboard(getApplicationContext(), downloadInfo.getTorrent().getHash()))
                    DownloadUtils.showSuccess(getApplicationContext(), getString(R.string.copy_hash_clipboard_success));
                else
                    DownloadUtils.showError(getApplicationContext(), getString(R.string.copy_hash_clipboard_failure));
            }

        } else if (id == R.id.action_torrent_copy_magnet) {

            // The magnet link is first generated from the stored torrent file. If that is empty or
            // throws, the download URL is used when it starts with "magnet:?" in any letter case;
            // for example, "MAGNET:?xt=..." is copied, while a URL starting with http shows an
            // error.
            try {
                final TorrentInfo torrentInfo = new TorrentInfo(new File(downloadInfo.getInfoFile().getPath()));
                final String magnetUrl = torrentInfo.makeMagnetUri();

                if (!DownloadUtils.isEmpty(magnetUrl)) {
                    copyMagnetLink(magnetUrl);
                } else {
                    if (downloadInfo.getUrl().toLowerCase().startsWith("magnet:?"))
                        copyMagnetLink(downloadInfo.getUrl());
                    else
                        DownloadUtils.showError(getApplicationContext(), getString(R.string.magnet_link_not_copied));
                }

            } catch (Exception ex) {
                if (downloadInfo.getUrl().toLowerCase().startsWith("magnet:?"))
                    copyMagnetLink(downloadInfo.getUrl());
                else
                    DownloadUtils.showError(getApplicationContext(), getString(R.string.magnet_link_not_copied));
            }

        } else if (id == R.id.action_torrent_remove) {

            // The single checkable item chooses whether files are deleted from storage as well;
            // any selected index counts as yes.
            if (!downloadInfo.isCompletedOrError()) {
                new MaterialDialog.Builder(this)
                        .title(getString(R.string.confirm))
                        .items(new String[]{getString(R.string.delete_file_from_storage)})
                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                return false;
                            }
                        })
                        .content(getString(R.string.delete_download, getString(R.string.my_app_name)))
                        .positiveText(getString(R.string.action_delete))
                        .negativeText(getString(R.string.action_no))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                new LoadingTask<Void>(DialogTaskHost.of(dialog)) {
                                    @Override
                                    public Void doInBackground() throws Throwable {

                                        // A running service performs the delete. Otherwise the
                                        // files and the database rows for this key are removed
                                        // directly on the background thread.
                                        if (AppUtils.isServiceRunning(TorrentDetails.this.getApplicationContext())) {
                                            DownloadService.deleteTorrent(TorrentDetails.this.getActivity(), downloadInfo, (dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0));
                                        } else {
                                            DownloadUtils.deleteDownloadFiles(TorrentDetails.this.getActivity(), downloadInfo, (dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0));
                                            DownloadManager.getInstance().getDatabase().deleteThreadsAndDownloads(Arrays.asList(downloadInfo.getKey()));
                                        }

                                        // Marked as finishing before the short sleep, and
                                        // onSuccess2 closes the screen after it.
                                        finishing = true;

                                        SystemClock.sleep(500);

                                        return null;
                                    }

                                    @Override public void onSuccess2(Void value) throws Exception {
                                        TorrentDetails.this.finish();
                                    }

                                }.execute();

                            }
                        })
                        .show();
            } else
                DownloadUtils.showError(this, getString(downloadInfo.getStatus() != 113 ? R.string.torrent_is_pausing_please_wait : R.string.torrent_is_deleting_please_wait));

        } else if (id == R.id.action_torrent_save_torrent) {

            // The torrent file is parsed and validated before the folder picker opens; a parse
            // exception and an invalid file show the same error.
            try {
                final TorrentInfo torrentInfo = new TorrentInfo(new File(downloadInfo.getInfoFile().getPath()));

                if (torrentInfo.isValid()) {

                    Intent intent = new Intent(this, FolderPicker.class);
                    startActivityForResult(intent, CODE_SAVE_TORRENT);

                } else
                    DownloadUtils.showError(getApplicationContext(), getString(R.string.torrent_file_invalid));

            } catch (Exception ex) {
                DownloadUtils.showError(getApplicationContext(), getString(R.string.torrent_file_invalid));
            }

        } else if (id == R.id.action_torrent_edit_trackers) {

            // Saving in the dialog goes through onTrackersEdited; closing the dialog in any way
            // refreshes the current page.
            if (!downloadInfo.isCompletedOrError()) {
                DownloadDialogs.showTrackersDialog(getActivity(), downloadInfo, () -> {
                    onTrackersEdited();
                }, new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialogInterface) {
                        refreshFragmentsAsync();
                    }
                });
            } else
                DownloadUtils.showError(this, getString(downloadInfo.getStatus() != 113 ? R.string.torrent_is_pausing_please_wait : R.string.torrent_is_deleting_please_wait));

        } else if (id == R.id.action_torrent_speed_limit) {

            if (!downloadInfo.isCompletedOrError()) {

                // Reuses the shared settings dialog layout: the upload row is shown, and the
                // checkboxes that do not apply to a torrent limit are hidden.
                final View dialogView = getLayoutInflater().inflate(R.layout.change_settings_dialog, null, false);

                final TextView speedText = (TextView) dialogView.findViewById(R.id.speedText);
                final SeekBar speedSeekBar = (SeekBar) dialogView.findViewById(R.id.sliderSpeed);

                final LinearLayout upLimitLL = (LinearLayout) dialogView.findViewById(R.id.upLimitLL);
                final TextView upSpeedText = (TextView) dialogView.findViewById(R.id.upSpeedText);
                final SeekBar upSpeedSeekBar = (SeekBar) dialogView.findViewById(R.id.sliderUpSpeed);

                upLimitLL.setVisibility(View.VISIBLE);

                dialogView.findViewById(R.id.cbWifi).setVisibility(View.GONE);
                dialogView.findViewById(R.id.cbRetry).setVisibility(View.GONE);
                dialogView.findViewById(R.id.cbProxy).setVisibility(View.GONE);
                dialogView.findViewById(R.id.cbDisableFileMove).setVisibility(View.GONE);

                try {
                    speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            // The slider's top position stands for no limit and is labelled "max";
                            // any other position is formatted as a speed.
                            if (i == seekBar.getMax()) {
                                speedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                            } else {
                                speedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + DownloadUtils.formatSpeed(TorrentDetails.this, i, false) + "</b>")));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                } catch (Throwable ignored) {
                }

                try {
                    upSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            if (i == seekBar.getMax()) {
                                upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                            } else {
                                upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + DownloadUtils.formatSpeed(TorrentDetails.this, i, true) + "</b>")));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                } catch (Throwable ignored) {
                }

                // Set after the listeners are attached so the labels match the stored limits.
                // Android calls onProgressChanged only when the value actually changes, so a limit
                // that maps to the bar's existing progress leaves its label as it was.
                speedSeekBar.setProgress(DownloadUtils.speedToProgress(downloadInfo.getDownloadLimit(), false));
                upSpeedSeekBar.setProgress(DownloadUtils.speedToProgress(downloadInfo.getUploadLimit(), true));

                new MaterialDialog.Builder(this)
                        .title(getString(R.string.speed_limit_torrent) + "!")
                        .negativeText(getString(R.string.action_cancel))
                        .positiveText(getString(R.string.action_ok))
                        .customView(dialogView, true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Positions are converted back through progressToSpeed. The record
                                // is saved and the service updated before the pages refresh.
                                downloadInfo.setDownloadLimit(DownloadUtils.progressToSpeed(speedSeekBar.getProgress(), false));
                                downloadInfo.setUploadLimit(DownloadUtils.progressToSpeed(upSpeedSeekBar.getProgress(), true));

                                DownloadManager.getInstance().getDatabase().saveInfo(downloadInfo);

                                DownloadUtils.showSuccess(getApplicationContext(), getString(R.string.success_action));

                                DownloadService.updateTorrent(getApplicationContext(), downloadInfo, false);

                                refreshFragmentsAsync();
                            }
                        })
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialogInterface) {
                                refreshFragmentsAsync();
                            }
                        })
                        .show();

            } else
                DownloadUtils.showError(this, getString(downloadInfo.getStatus() != 113 ? R.string.torrent_is_pausing_please_wait : R.string.torrent_is_deleting_please_wait));

        }

        return true;
    }

    /**
     * Stops polling while the screen is not visible; the timer is null until the record has
     * loaded.
     */
    @Override
    public void onPause() {
        if (refreshTimer != null)
            refreshTimer.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshTimer != null)
            refreshTimer.resume();
    }

    /**
     * Returns at once if a timer already exists, so repeated calls never create a second one.
     * onPostExecute calls resume right after the first call.
     */
    public final void startRefreshTimer() {
        if (refreshTimer != null)
            return;

        refreshTimer = new RefreshTimer(() -> refreshDownloadInfo(), 0, 1000);
    }

    /**
     * The page indexes 0 to 4 fix tab order; onTrackersEdited relies on the trackers page being
     * index 3.
     */
    public final void setupTabs() {
        pagerAdapter = new TitledFragmentAdapter(getSupportFragmentManager());

        pagerAdapter.addPage(new TorrentDetailsFragment(), 0, getString(R.string.details).toUpperCase());
        pagerAdapter.addPage(new StatusFragment(), 1, getString(R.string.status).toUpperCase());
        pagerAdapter.addPage(new TorrentFilesFragment(), 2, getString(R.string.files).toUpperCase());
        pagerAdapter.addPage(new TorrentTrackersFragment(), 3, getString(R.string.trackers).toUpperCase());
        pagerAdapter.addPage(new PeersFragment(), 4, getString(R.string.peers).toUpperCase());

        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * The explicit component targets DownloadService in this package. Flags 0 omit
     * BIND_AUTO_CREATE, so onServiceConnected arrives only while the service is already running.
     */
    public final void bindDownloadService() {
        try {
            if (serviceConnection == null)
                serviceConnection = new DownloadServiceConnection();

            final Intent intent = new Intent();
            intent.setClassName(getPackageName(), DownloadService.class.getName());

            bindService(intent, serviceConnection, 0);

        } catch (Throwable error) {
            DownloadUtils.showError(getApplicationContext(), error.getMessage());
        }
    }

    /**
     * Sets menuReady so later onCreateOptionsMenu calls rebuild the menu too. Only resume and
     * pause are tinted, and their visibility is then settled on the UI thread.
     */
    public void setupMenu(Menu menu) {
        menuReady = true;

        getMenuInflater().inflate(R.menu.menu_torrent_details, menu);

        resumeItem = menu.findItem(R.id.action_torrent_resume);
        pauseItem = menu.findItem(R.id.action_torrent_pause);

        final Integer menuTintColor = DownloadUtils.getAppSettings(getApplicationContext()).getMenuTintColor();

        if (menuTintColor != null) {
            AppUtils.tintMenuItem(resumeItem, menuTintColor);
            AppUtils.tintMenuItem(pauseItem, menuTintColor);
        }

        updateMenuAsync();
    }

    /**
     * Synchronized because the timer, the receiver and the service connection all call it. It
     * returns null when unbound or when the binder is dead; in the dead case it rebinds if the
     * service is still running.
     */
    public final synchronized DownloadInfo fetchDownloadInfo() throws RemoteException {
        if (remoteService != null) {
            try {
                return remoteService.getDownload(downloadInfo.getKey());
            } catch (android.os.DeadObjectException deadObjectException) {
                if (AppUtils.isServiceRunning(getApplicationContext()))
                    bindDownloadService();

                return null;
            } catch (RemoteException remoteException) {

                // For other remote failures there are two fallbacks. The first is getDownloadCopy,
                // which is tried only when the info file lists file names. The second is an export
                // to the cache path that is read back with Gson. If both fail, the original
                // exception is rethrown so callers mark the file missing.
                if (remoteService != null) {
                    boolean hasFileNames = downloadInfo.getInfoFile().getFileNames() != null && downloadInfo.getInfoFile().getFileNames().length > 0;

                    if (hasFileNames) {
                        try {
                            return remoteService.getDownloadCopy(downloadInfo.getKey());
                        } catch (Throwable error) {
                        }
                    }

                    // hasFileNames is passed to exportDownload as well.
                    if (remoteService != null && remoteService.exportDownload(downloadInfo.getKey(), downloadInfo.getCachePath(), hasFileNames)) {
                        FileReader fileReader = null;

                        try {
                            fileReader = new FileReader(downloadInfo.getCachePath());
                            return DownloadUtils.getGson().fromJson(fileReader, DownloadInfo.class);
                        } catch (Throwable ignored) {
                        } finally {
                            DownloadUtils.closeQuietly(fileReader);
                        }
                    }

                    throw remoteException;

                } else {
                    return null;
                }
            }
        }

        return null;
    }

    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }

    /**
     * Only pauses the timer. The connection is unbound and nulled so that a later
     * bindDownloadService starts over.
     */
    public final void releaseResources() {
        try {
            if (refreshTimer != null)
                refreshTimer.pause();
        } catch (Throwable ignored) {
        }

        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Safe to call from background threads and binder callbacks, because the refresh is posted to
     * the pager and runs on the UI thread. It does nothing before onCreate has found the pager.
     */
    public final void refreshFragmentsAsync() {
        if (viewPager == null)
            return;

        viewPager.post(() -> refreshCurrentFragment());
    }

    public void updateMenuAsync() {
        if (viewPager == null)
            return;

        viewPager.post(() -> updateMenuVisibility());
    }

    /**
     * Shared by both magnet branches so success and failure messages stay the same.
     */
    public final void copyMagnetLink(final String magnetUrl) {
        if (DownloadUtils.copyToClipboard(getApplicationContext(), magnetUrl))
            DownloadUtils.showSuccess(getApplicationContext(), getString(R.string.magnet_link_copied));
        else
            DownloadUtils.showError(getApplicationContext(), getString(R.string.magnet_link_not_copied));
    }

    /**
     * Hides the content behind a progress wheel while the record loads, and then builds the UI
     * once.
     */
    public class InfoLoadTask extends BackgroundTask<Void> {

        @Override
        public void onPreExecute() {
            progressWheel.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground() {
            try {
                // A load failure is only logged; the null record is handled in onPostExecute,
                // which shows an error and closes.
                downloadInfo = DownloadStore.getInstance(getApplicationContext()).loadDownloadInfo(downloadUuid);
            } catch (Throwable error) {
                error.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void ignored) {
            // Skipped if the activity has been destroyed during the load, so no views or receivers
            // are touched afterwards.
            if (TorrentDetails.this.destroyed())
                return;

            progressWheel.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);

            if (downloadInfo == null || !downloadInfo.isTorrentInfo()) {
                DownloadUtils.showError(getApplicationContext(), getString(R.string.some_error_occurred));
                finish();
                return;
            }

            // Full setup runs only while the adapter is missing or empty; on a later run only the
            // current page is refreshed.
            if (pagerAdapter == null || pagerAdapter.getCount() == 0) {

                setupTabs();

                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
                // Keeps all five pages alive, so switching tabs does not recreate fragments.
                viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

                setupMenu(toolbar.getMenu());

                // Registered only now, so every receiver branch can rely on downloadInfo being
                // non-null.
                TorrentDetails.this.registerReceiver(downloadReceiver, intentFilter);

                startRefreshTimer();
                refreshTimer.resume();

                if (!DownloadUtils.isEmpty(downloadInfo.getFileName()))
                    toolbar.setTitle(downloadInfo.getFileName());

                // Selecting a tab refreshes the newly shown page, since only the current page
                // receives updates.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                        refreshFragmentsAsync();
                        showBannerAdIfNecessary();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });

            } else {
                refreshFragmentsAsync();
            }
        }
    }

    /**
     * Bridges the binder into remoteService and pulls a first copy of the record right away,
     * instead of waiting for the next timer tick.
     */
    public class DownloadServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Cleared first so that, if wrapping the binder throws, remoteService stays null
                // rather than pointing at an old binder.
                remoteService = null;
                remoteService = RemoteDownloadService.Stub.asInterface(service);

                try {
                    DownloadInfo _downloadInfo = fetchDownloadInfo();

                    if (_downloadInfo != null && _downloadInfo.isTorrentInfo()) {
                        downloadInfo.copyFrom(_downloadInfo, false);
                        refreshFragmentsAsync();
                    }
                } catch (RemoteException exception) {
                }
            } catch (Throwable error) {
                // A setup failure is logged, and it closes the screen only when the service is
                // still running.
                DownloadUtils.logError(error.getMessage(), error.getClass().getName());

                if (AppUtils.isServiceRunning(getApplicationContext())) {
                    DownloadUtils.showError(getApplicationContext(), getString(R.string.some_error_occurred));
                    finish();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("AddServiceConnection", "onServiceDisconnected");
            // With remoteService null, the next refreshDownloadInfo marks the file missing and
            // rebinds if the service is still running.
            remoteService = null;
        }
    }
}
