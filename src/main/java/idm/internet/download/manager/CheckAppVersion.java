/*
 * Does background maintenance, one intent at a time, and ends each run by killing its own process.
 * Each intent may first promote the service to the foreground with a notification and then
 * initialize the download helpers. The "extra_parse_ab_list" extra only rebuilds the filters. The
 * "create_folders" extra handles the source path and then only checks filter updates. Any other
 * intent also fetches remote config and settings, clears leftover update files, caches bookmark
 * thumbnails, checks filter updates and waits for consent info. Filter work goes through
 * downloadSources, which saves records through DownloadStore and rebuilds filters through
 * FilterManager, using the shared tracker that onDestroy cancels.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.view.BannerManager;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import common.ConsentInfoError;
import common.ConsentInfo;
import common.ConsentInfoListener;
import common.ConsentInformation;
import app.download.ActivityHandler;
import app.download.AdConsent;
import app.download.AppUtils;
import app.download.DownloadRecord2;
import app.download.DownloadRequest;
import app.download.DownloadStore;
import app.download.HttpCallTracker;
import app.download.DownloadUtils;
import app.download.FilterManager;
import app.download.FilterSourceType;
import androidx.core.app.NotificationCompat;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CheckAppVersion extends IntentService {
    /**
     * This one tracker is shared by all downloads and filter parsing in this service, so a single
     * cancel reaches every piece of work in progress.
     */
    public final HttpCallTracker task = new HttpCallTracker();

    public CheckAppVersion() {
        super("CheckAppVersion");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled, so the helpers used in
        // onHandleIntent find the app set up.
        BrowserApp.initApp(getApplication(), getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Cancelled before super so that downloadSources stops saving records once the service is
        // being destroyed.
        task.cancel();
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Records whether startForeground actually ran, so the finally block only stops a
        // foreground state that this run started.
        boolean needForeground = false;
        try {
            needForeground = startForegroundNotification(getString(R.string.syncing_settings));
            DownloadUtils.initialize(getApplicationContext(), true);
            DownloadUtils.prepareEnvironment();
            // The parse-only branch returns early, but the finally block still runs, stopping the
            // foreground state and killing the process.
            if (intent != null && intent.getBooleanExtra("extra_parse_ab_list", false)) {
                parseSourceFiles();
                return;
            }

            // If an existing source path is set, it is moved to the configured destination, unless
            // moving is disabled, in which case the directory is only ensured.
            String sourcePath = DownloadUtils.getPreferences(getApplicationContext()).getSourcePath();
            if (!DownloadUtils.isEmptyPath(sourcePath)) {
                StorageFile r = new StorageFile(sourcePath);
                if (r.exists()) {
                    if (!DownloadUtils.getPreferences(getApplicationContext()).isMoveDisabled()) {
                        DownloadUtils.moveFile(r.getFile(), DownloadUtils.getPreferences(getApplicationContext()).getDestination());
                    } else {
                        r.ensureDirectory();
                    }
                }
            }

            // This branch skips the network config, the cleanup and the consent lookup, and only
            // runs the filter update check.
            if (intent != null && intent.getBooleanExtra("create_folders", false)) {
                checkAdblockUpdates();
                return;
            }

            try {
                // The whole block is skipped when there is no network; errors are printed and the
                // cleanup steps below still run.
                if (DownloadUtils.hasNetwork(this)) {
                    Map<String, String> config = DownloadUtils.fetchBannerConfig(getApplicationContext(), 206);
                    // An empty map leaves the saved banner lists untouched.
                    if (config.size() > 0) {
                        BannerManager.getInstance().save(config.get("b_i_list"), config.get("b_e_list"), config.get("b_d_list"), config.get("b_r_list"));
                    }

                    DownloadRequest downloadRequest = DownloadUtils.getDownloadRequest(getApplicationContext());
                    // The settings are applied before the broadcast, so receivers are notified
                    // after the new values are already in place.
                    AppUtils.applySettings(getApplicationContext(), downloadRequest.getItems());

                    try {
                        sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_refresh_settings")
                                .putExtra("items", downloadRequest.getItems()));
                    } catch (Throwable th) {
                        //ignore
                    }

                    // When isAlreadyFetched reports false, the leftover update APK is deleted from
                    // the internal and external app files folders, each only if its storage path
                    // is known, and from the cache folder.
                    if (DownloadUtils.isAlreadyFetched(this, 206, new AtomicInteger(0)) == false) {
                        final String int_dir = DownloadUtils.getStoragePath(getApplicationContext(), false);
                        if (!DownloadUtils.isEmptyPath(int_dir)) {
                            StorageFile dest = new StorageFile(int_dir + "/Android/data/" + getPackageName() + "/files", "idm_lite_update.apk");
                            dest.delete();
                        }

                        final String ext_dir = DownloadUtils.getStoragePath(getApplicationContext(), true);
                        if (!DownloadUtils.isEmptyPath(ext_dir)) {
                            StorageFile dest = new StorageFile(ext_dir + "/Android/data/" + getPackageName() + "/files", "idm_lite_update.apk");
                            dest.delete();
                        }

                        final StorageFile dest = new StorageFile(getCacheDir(), "idm_lite_update.apk");
                        dest.delete();
                    }

                    try {
                        File cacheDir = getCacheDir();
                        List<BookMarkItem> list = AppUtils.getBookmarks(getApplicationContext());
                        // JavaScript and folder bookmarks are skipped, and a thumbnail is only
                        // saved when its cache file, named from the URL hash such as b_12345.png,
                        // is missing. Each item has its own catch, so one bad bookmark does not
                        // stop the rest.
                        for (BookMarkItem item : list) {
                            try {
                                if (!item.isJavaScript() && !item.isFolder()) {
                                    File file = new File(cacheDir, "b_" + item.getUrl().hashCode() + ".png");
                                    if (!file.exists()) {
                                        AppUtils.saveBookmarkThumbnail(this, item.getUrl(), DownloadUtils.getPreferences(this).getThumbnailDir(), null);
                                    }
                                }
                            } catch (Throwable th) {

                            }
                        }
                        list.clear();
                    } catch (Throwable th2) {

                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            try {
                // The hosts.txt file in the files folder is removed on every normal run.
                StorageFile updateFile = new StorageFile(getFilesDir(), "hosts.txt");
                updateFile.delete();
            } catch (Throwable th) {
                //ignore
            }

            try {
                // Recursively removes the temporary pages folder under the configured pages path.
                StorageFile pagesFolder = new StorageFile(DownloadUtils.getPreferences(getApplicationContext()).getPages(), ".tmppages");
                pagesFolder.deleteAll();
            } catch (Throwable th) {
                //ignore
            }

            checkAdblockUpdates();

            try {
                //fetch consent info when the region or the personalization status is unknown
                boolean showAdConsent = AppUtils.getRegion(this) == AdConsent.UNKNOWN;
                boolean showPersonalizationDialog = AppUtils.getPersonalization(this) == ActivityHandler.UNKNOWN;
                if (showPersonalizationDialog || showAdConsent) {
                    // Both listener callbacks count down exactly once, so await returns after
                    // either a successful update or a failure.
                    final CountDownLatch latch = new CountDownLatch(1);

                    // The flags are copied into finals so the anonymous listener can capture them.
                    final boolean checkRegion = showAdConsent;
                    final boolean checkPersonalization = showPersonalizationDialog;

                    ConsentInformation consentManager = ConsentInformation.getInstance(this);
                    consentManager.requestInfoUpdate("cd9d90651e16cad3934d29a9eb2a1ff1df0aa593c06b2097", new ConsentInfoListener() {
                        @Override
                        public void onConsentInfoUpdated(ConsentInfo consentInfo) {
                            if (checkRegion) {
                                // GDPR and CCPA are stored as such; any other region is stored as
                                // UNKNOWN, so the lookup runs again on a later intent.
                                if (consentInfo.getRegion() == ConsentInfo.Region.GDPR) {
                                    AppUtils.setRegion(getApplicationContext(), AdConsent.GDPR);
                                } else if (consentInfo.getRegion() == ConsentInfo.Region.CCPA) {
                                    AppUtils.setRegion(getApplicationContext(), AdConsent.CCPA);
                                } else {
                                    AppUtils.setRegion(getApplicationContext(), AdConsent.UNKNOWN);
                                }
                            }

                            if (checkPersonalization) {
                                if (consentInfo.getPersonalization() == ConsentInfo.Personalization.PERSONALIZED) {
                                    AppUtils.setPersonalization(CheckAppVersion.this, ActivityHandler.GRANTED, false);
                                } else if (consentInfo.getPersonalization() == ConsentInfo.Personalization.NON_PERSONALIZED) {
                                    AppUtils.setPersonalization(CheckAppVersion.this, ActivityHandler.DENIED, false);
                                } else {
                                    // When the personalization is unknown, it is stored as
                                    // NOT_REQUIRED only outside GDPR and CCPA regions; inside them
                                    // it stays unknown and is asked again next run.
                                    ConsentInfo.Region region = consentInfo.getRegion();
                                    if (region != ConsentInfo.Region.GDPR && region != ConsentInfo.Region.CCPA) {
                                        AppUtils.setPersonalization(CheckAppVersion.this, ActivityHandler.NOT_REQUIRED, false);
                                    }
                                }
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(ConsentInfoError errorDescription) {
                            latch.countDown();
                        }
                    });

                    //wait for listener
                    try {
                        latch.await();
                    } catch (Throwable th) {
                        //ignore
                    }
                }
            } catch (Throwable th) {

            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (needForeground) {
                stopForeground(true);
            }
            // Runs after every intent, including early returns and errors, so nothing kept in
            // memory outlives one run.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Rebuilds the filters from the stored records. Errors are rethrown to onHandleIntent, and the
     * refresh broadcast is only sent after a successful rebuild.
     */
    public final void parseSourceFiles() throws Exception {
        try {
            startForegroundNotification(getString(R.string.parsing_source_files));

            List<DownloadRecord2> allList = DownloadStore.getInstance(getApplicationContext()).getRecords(new AtomicInteger(0));
            List<DownloadRecord2> enabledFiles = new ArrayList<>(allList.size());
            for (DownloadRecord2 record : allList) {
                // Only records that are enabled, are not of the MANUAL type and have an existing
                // file on disk feed the rebuild.
                if (record.isEnabled() == false
                        || record.getSourceType() == FilterSourceType.MANUAL.getValue()
                        || DownloadUtils.pathExists(record.getFilePath(true)) == false) continue;
                enabledFiles.add(record);
            }

            new FilterManager(null).update(getApplicationContext(), enabledFiles, task);
        } catch (Throwable th) {
            throw th;
        }

        try {
            sendBroadcast(new Intent("intent.action.ACTION_REFRESH_ADBLOCK"));
        } catch (Throwable th) {

        }
    }

    /**
     * Returns true only on Android O or later with notifications enabled. Because the id stays 2,
     * later calls, such as one per download, replace the text of the same foreground notification.
     */
    public final boolean startForegroundNotification(CharSequence msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DownloadUtils.isNotificationEnabled(getApplicationContext())) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), AppUtils.getChannelId(this));
            builder.setContentText(msg)
                    .setSmallIcon(R.drawable.idm_notification_white);
            builder.setPriority(Notification.PRIORITY_LOW);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(getString(R.string.my_app_name));
            // Ongoing, so the user cannot swipe the notification away while work runs.
            builder.setOngoing(true);
            Notification notification = builder.build();
            startForeground(2, notification);
            return true;
        }
        return false;
    }

    /**
     * Opens the file as a zip and reads a version number from the comment of its first entry. A
     * negative parse result is clamped to 0, and an unreadable file, a non-zip file or an archive
     * with no entries also gives 0.
     */
    public final long readArchiveVersion(StorageFile file) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file.getFile());
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                String comment = entry.getComment();
                //only the comment of the first entry is read
                return Math.max(0L, DownloadUtils.parseVersion(comment, -1L));
            }
        } catch (Throwable th) {

        } finally {
            // The close runs in finally, so the zip is closed even when the loop returns early.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Throwable th) {
                }
            }
        }
        return 0L;
    }

    /**
     * Returns true for a null or empty list. Otherwise it refreshes the WEB and LOCAL records that
     * have a source URL, rebuilds the filters when anything changed and reports success. With
     * onlyHasUpdates it returns the updated flag; without it, it always returns true unless it
     * throws.
     */
    public final boolean downloadSources(List<DownloadRecord2> list, boolean onlyHasUpdates) throws Exception {
        if (list == null || list.size() == 0) return true;

        boolean hasUpdates = false;
        boolean updated = false;
        try {
            List<DownloadRecord2> downloadFiles = new ArrayList<>(list.size());
            for (DownloadRecord2 record : list) {
                final String path = record.getFilePath(true);
                if (TextUtils.isEmpty(path) || record.isEnabled() == false) continue;
                if ((record.getSourceType() == FilterSourceType.WEB.getValue() || record.getSourceType() == FilterSourceType.LOCAL.getValue())
                        && TextUtils.isEmpty(record.getSourceUrl()) == false) {
                    boolean exists = DownloadUtils.pathExists(path);
                    // With onlyHasUpdates, an existing file is not downloaded again; the record is
                    // marked completed and not changed, with the file's name, its modification
                    // time and the archive version, and is saved.
                    if (onlyHasUpdates && exists) {
                        final StorageFile r = new StorageFile(path);
                        record.setName(r.getName())
                                .setLastStatusText(getString(R.string.file_not_changed))
                                .setFileSize(readArchiveVersion(r))
                                .setLocalLastUpdated(r.getLastModified(false))
                                .setCompleted(true);
                        hasUpdates = true;
                        updated = true;
                        DownloadStore.getInstance(getApplicationContext()).saveRecord(record);
                    } else {
                        downloadFiles.add(record);
                    }
                }
            }

            if (downloadFiles.size() > 0) {
                //reparse the sources when any of these filter files is missing
                final File filesDir = getFilesDir();
                File ab1 = new File(filesDir, "abnfp.bin");
                File ab2 = new File(filesDir, "abnhp.bin");
                File ab3 = new File(filesDir, "abcfp.bin");
                // If any of the three filter files is missing, the filters are rebuilt even when
                // no download succeeds.
                if (ab1.exists() == false || ab2.exists() == false || ab3.exists() == false) {
                    hasUpdates = true;
                }

                // The flag is reset here, so records kept from disk no longer count once any
                // download is queued. For example, one existing file and one missing file whose
                // download fails gives false, and the caller does not record a finished run.
                updated = false;
                for (DownloadRecord2 record : downloadFiles) {
                    String message = "Downloading " + record.getName();
                    startForegroundNotification(TextUtils.concat(getString(R.string.downloading), " ", record.getName()));
                    if (AppUtils.downloadSource(this, record, false, DownloadUtils.getAdblockConfig(getApplicationContext()).getUserAgent(), task)) {
                        hasUpdates = true;
                        updated = true;
                    }
                    // The save is skipped once the tracker is cancelled, so a partly updated
                    // record is not stored.
                    if (task.isCancelled() == false) {
                        DownloadStore.getInstance(getApplicationContext()).saveRecord(record);
                    }
                }
            }

            if (hasUpdates) {
                // The rebuild reads every record in the store again, not only the list passed in,
                // and keeps those that are enabled, not MANUAL and present on disk.
                List<DownloadRecord2> allList = DownloadStore.getInstance(getApplicationContext()).getRecords(new AtomicInteger(0));
                List<DownloadRecord2> enabledFiles = new ArrayList<>(allList.size());
                for (DownloadRecord2 record : allList) {
                    if (record.isEnabled() == false
                            || record.getSourceType() == FilterSourceType.MANUAL.getValue()
                            || DownloadUtils.pathExists(record.getFilePath(true)) == false) continue;
                    enabledFiles.add(record);
                }

                startForegroundNotification(getString(R.string.parsing_source_files));

                new FilterManager(null).update(getApplicationContext(), enabledFiles, task);
            }
        } catch (Throwable th) {
            // Rethrown so the caller sees the failure; the refresh broadcast below is then
            // skipped.
            throw th;
        }

        if (hasUpdates) {
            try {
                sendBroadcast(new Intent("intent.action.ACTION_REFRESH_ADBLOCK"));
            } catch (Throwable th) {

            }
        }

        return onlyHasUpdates ? updated : true;
    }

    /**
     * Runs three steps in order: folder preparation, the built-in source version check and the
     * periodic source download. The later two each catch their own errors.
     */
    public final void checkAdblockUpdates() {
        try {
            // Placeholders for the internal and external storage roots are filled in, and the
            // parent folder of the resulting path must exist or be created. If the path is empty
            // or the folder cannot be made, the whole method returns and the later steps are
            // skipped.
            String subDir = DownloadUtils.getPreferences(this).getValue("dummy");
            subDir = subDir.replace("{{internal}}", DownloadUtils.getStoragePath(DownloadUtils.getStorageRoot(), false));
            subDir = subDir.replace("{{external}}", DownloadUtils.getStoragePath(DownloadUtils.getStorageRoot(), true));
            if (TextUtils.isEmpty(subDir)) {
                Log.e("AdblockerListSource", "Unable to create folder to save filters");
                return;
            }
            StorageFile storageFile = new StorageFile(subDir);
            StorageFile folder = new StorageFile(storageFile.getParent());
            if (folder.ensureDirectory() == false) {
                Log.e("AdblockerListSource", "Unable to create folder to save filters");
                return;
            }
        } catch (Throwable th) {

        }

        try {
            //download the built-in filter source again when the server version is newer
            int major = DownloadUtils.getVersionPrefs(this).getInt("srv_1dmfv");
            int local_version = DownloadUtils.getVersionPrefs(this).getInt("local_1dmfv");
            // For example, a server version of 5 and a local version of 3 triggers a download, and
            // the local version becomes 5 only on success, so a failed download is retried next
            // run. A missing record still advances the local version.
            if (major > local_version) {
                DownloadRecord2 record = DownloadStore.getInstance(getApplicationContext()).findRecord(DownloadUtils.SOURCE_1DMFV);
                if (record != null) {
                    boolean success = AppUtils.downloadSource(this, record, false, DownloadUtils.getAdblockConfig(getApplicationContext()).getUserAgent(), task);
                    if (success) {
                        DownloadUtils.getVersionPrefs(this).putInt("local_1dmfv", major);
                        DownloadStore.getInstance(getApplicationContext()).saveRecord(record);
                    }
                } else {
                    DownloadUtils.getVersionPrefs(this).putInt("local_1dmfv", major);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        try {
            long last_run = DownloadUtils.getVersionPrefs(this).getLong("abf_auto_download_last_run");
            // A value of zero or less means no run has been recorded. Old hosts files are deleted,
            // and the sources are downloaded only where the files are missing. The time is stored
            // only when downloadSources returns true.
            if (last_run <= 0) {
                try {
                    DownloadUtils.deleteFile(new File(getFilesDir(), "hosts.txt"));
                } catch (Throwable th) {

                }

                try {
                    DownloadUtils.deleteFile(new File(getFilesDir(), "hosts-online.txt"));
                } catch (Throwable th) {

                }

                try {
                    // The anchors make hosts-12.txt match, while hosts-a.txt and hosts-12.txt.bak
                    // do not.
                    final Pattern pattern = Pattern.compile("^hosts-[\\d]+\\.txt$");
                    File[] files = getFilesDir().listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return pattern.matcher(name).find();
                        }
                    });
                    if (files != null) {
                        for (File f : files) {
                            DownloadUtils.deleteFile(f);
                        }
                    }
                } catch (Throwable th) {

                }

                List<DownloadRecord2> allList = DownloadStore.getInstance(getApplicationContext()).getRecords(new AtomicInteger(0));
                boolean success = downloadSources(allList, true);
                if (success) {
                    DownloadUtils.getVersionPrefs(this).putLong("abf_auto_download_last_run", System.currentTimeMillis());
                }
            } else if (DownloadUtils.getAdblockConfig(this).isAutoDownload()) {
                int intervalDays = DownloadUtils.getAdblockConfig(this).getIntervalDays();
                // Compares day-start times. For example, with an interval of 3 days, a last run on
                // day D and today being D+3, the gap is 3 days, which is at least 3, so the
                // download runs. An interval of zero or less never triggers it.
                if (intervalDays > 0 && DownloadUtils.currentDayMillis() - DownloadUtils.dayMillis(last_run) >= TimeUnit.DAYS.toMillis(intervalDays)) {
                    // The time is stored before downloading, so a failed download waits for the
                    // next interval instead of retrying on every run.
                    DownloadUtils.getVersionPrefs(this).putLong("abf_auto_download_last_run", System.currentTimeMillis());
                    List<DownloadRecord2> allList = DownloadStore.getInstance(getApplicationContext()).getRecords(new AtomicInteger(0));
                    downloadSources(allList, false);
                }
            } else {
                AtomicBoolean downloadPending = new AtomicBoolean(false);
                List<DownloadRecord2> downloadPendingList = DownloadStore.getInstance(getApplicationContext()).getPendingRecords(downloadPending);
                // With auto download off, pending records are only downloaded when the store's
                // pending flag stays false and there are at least 4 of them.
                if (downloadPending.get() == false) {
                    if (downloadPendingList.size() >= 4)
                        downloadSources(downloadPendingList, false);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
