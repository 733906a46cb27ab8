package idm.internet.download.manager;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.app.IDMContextWrapper;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.aspsine.multithreaddownload.DownloadInfo;
import app.download.AppUtils;
import app.download.BroadcastHelper;
import app.download.DownloadNotifier;
import app.download.DownloadUtils;
import app.download.OverlayNotifier;
import app.download.TorrentEventListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {

  public static void startAll(Context context, int sort) {
    AppUtils.buildContextMenu(context, new Intent(context, DownloadService.class)
        .setAction("idm.internet.download.manager.adm.lite:action_start_all").putExtra("sort", sort));
  }

  public static void pauseAll(Context context) {
    AppUtils.buildContextMenu(context, new Intent(context, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_pause_all"));
  }

  public static void removeQueue(Context context, ArrayList<String> ids) {
    try {
      // Nothing is sent when the service is not running, so the removal request is dropped rather
      // than starting the service.
      if(!AppUtils.isServiceRunning(context)) return;
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_remove_queue");
      // A null ids list sends the action with no id extra.
      if(ids != null) {
        intent.putExtra("extra_download_info_ids", ids);
      }
      AppUtils.buildContextMenu(context, intent);
    } catch(Throwable ignore) {}
  }

  public static void setSmartDownload(Context context, boolean s) {
    AppUtils.buildContextMenu(context, new Intent(context, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_toggle_smart_download").putExtra("extra_data", s));
  }

  public static void toggleAll(Context context) {
    AppUtils.buildContextMenu(context, new Intent(context, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_toggle_all"));
  }

  public static void pauseDownload(Context context, DownloadInfo info) {
    try {
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_pause");
      intent.putExtra("extra_download_info_uuid", info.ۦۛۦ());
      AppUtils.buildContextMenu(context, intent);
    } catch(Throwable ignore) {}
  }

  public static void removeNonRunningTorrents(Context context, HashMap<String, String> map) {
    try {
      // Like removeQueue, this is skipped when the service is not running; failures are printed,
      // not thrown.
      if(!AppUtils.isServiceRunning(context)) return;
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:ACTION_REMOVE_NON_RUNNING_TORRENTS");
      intent.putExtra("extra_uuid_hash_pairs", map);
      AppUtils.buildContextMenu(context, intent);
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }

  public static void putUuidHashPair(Map m, DownloadInfo info) {
    // The key comes from one accessor and the value pairs the fixed 116 with another; both must
    // match how the map is read later.
    m.put(info.ۦۘ۬(), new IntegerPair(116, info.ۦۙۖ()));
  }

  public static void refreshDomainPartLimit(Context context) {
    if(AppUtils.isServiceRunning(context)) {
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_refresh_domain_part_limit");
      AppUtils.buildContextMenu(context, intent);
    }
  }

  public static void refreshWebsiteLimit(Context context) {
    if(AppUtils.isServiceRunning(context)) {
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_refresh_website_limit");
      AppUtils.buildContextMenu(context, intent);
    }
  }

  public static void refreshCredentials(Context context) {
    if(AppUtils.isServiceRunning(context)) {
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_refresh_credentials");
      AppUtils.buildContextMenu(context, intent);
    }
  }

  private void handleError(boolean wasMain, Throwable throwable) {
    // Vibration and toast are decided independently, so one error can trigger either, both or
    // neither.
    if(DownloadUtils.getSettings(getApplicationContext()).isVibrateOnErrorEnabled(true)) {
      DownloadUtils.vibrate(getApplicationContext(), 200L);
    }
    // A toast is always shown for errors off the main path; main-path errors are toasted only when
    // suppression is off.
    if(!wasMain || !DownloadUtils.getSettings(getApplicationContext()).isErrorToastSuppressed()) {
      DownloadUtils.showToast(getApplicationContext(), throwable.getMessage());
    }
  }

  private void attachBroadcastHelper() {
    try {
      // Attach failures are ignored, so the service keeps running without the helper.
      broadcastHelper.attach(this, null);
    } catch(Throwable ignore) {}
  }

  private void stopDownloadNotifier() {
    try {
      // A local copy is taken so the null check and stop() use the same reference even if the
      // field changes meanwhile.
      DownloadNotifier notifier = downloadNotifier;
      if(notifier != null) {
        notifier.stop();
        downloadNotifier = null;
      }
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }

  private void refreshStatus() {
    AppUtils.refreshState(getApplicationContext());
  }

  private void refreshStatusTask() {
    AppUtils.refreshState(getApplicationContext());
  }

  private void refreshStatusCallback() {
    AppUtils.refreshState(getApplicationContext());
  }

  private void refreshStatusRunnable() {
    AppUtils.refreshState(getApplicationContext());
  }

  private void refreshStatusOnMain() {
    AppUtils.refreshState(getApplicationContext());
  }

  public Float batteryLevel;

  public Integer batteryStatus;

  public final AtomicBoolean wifiDisableOnExit = new AtomicBoolean(false);

  public final AtomicBoolean closeAppRequested = new AtomicBoolean(false);

  public final AtomicBoolean stopRequested = new AtomicBoolean(false);

  public final AtomicBoolean destroyed = new AtomicBoolean(false);

  public final AtomicLong lastEventTime = new AtomicLong(0L);

  public volatile int killDelayMillis = -1;

  public final AtomicBoolean active = new AtomicBoolean(false);

  public final ExecutorService executor = Executors.newCachedThreadPool();

  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public volatile DownloadBinder downloadBinder;
  public final ClipboardManager.OnPrimaryClipChangedListener clipboardListener = this::onClipboardChanged;
  public DownloadNotifier downloadNotifier;
  public OverlayNotifier overlayNotifier;
  public Timer timer;
  public final BroadcastHelper broadcastHelper = new BroadcastHelper();

  @Override
  public boolean isDataUsageExceededLimitInCurrentSession() {
    return isOverDataLimit(getDataUsageSession());
  }

  @Override
  public boolean isLowBattery(Context context) {
    // Low battery needs known level and status, a threshold above zero and a status other than 2;
    // a threshold of 0 disables the check.
    return (batteryStatus != null && batteryLevel != null && DownloadUtils.getSettings(context).getLowBatteryThreshold() > 0 && batteryStatus != 2 && batteryLevel < DownloadUtils.getSettings(context).getLowBatteryThreshold());
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null if bound before onCreate has assigned the binder.
    return downloadBinder;
  }

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(IDMContextWrapper.wrap(base, DownloadUtils.getSettings(base).getLanguage()));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Flags are reset before any receiver or listener is registered, so callbacks never see state
    // left over from an earlier instance.
    DownloadUtils.serviceCreated = true;
    BrowserApp.initApp(getApplication(), getApplicationContext());
    closeAppRequested.set(false);
    active.set(false);
    destroyed.set(false);
    // Foreground mode is entered before the receiver and notifications are set up.
    setForegroundMode(true);
    downloadBinder = new DownloadBinder();
    overlayNotifier = new OverlayNotifier(this);
    IntentFilter f = new IntentFilter();
    f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_APP_RESUMED_OVERLAY_UPDATE");
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_APP_STOPPED_OVERLAY_UPDATE");
    f.addAction(Intent.ACTION_BATTERY_CHANGED);
    f.addAction(Intent.ACTION_MEDIA_MOUNTED);
    f.addAction(Intent.ACTION_MEDIA_REMOVED);
    f.addAction(Intent.ACTION_MEDIA_EJECT);
    f.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
    f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_CHANGE");
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_TOGGLE");
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_RESET");
    f.addAction("idm.internet.download.manager.adm.lite:action_exit_service_tile");
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_SET_MEGA_SID");
    // The receiver registered here must be unregistered in onDestroy; it covers connectivity,
    // battery, storage media and app-specific actions.
    registerReceiver(receiver, f);
    try {
      // Clipboard monitoring is optional, and failing to attach the listener does not stop the
      // service from starting.
      if(DownloadUtils.getSettings(getApplicationContext()).isClipboardMonitoringEnabled()) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(clipboardListener);
      }
    } catch(Throwable ignore) {}
    startServiceNotifications();
    sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_service_started"));
    // The tile update broadcast is sent only on Android N and later.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_tile_update"));
    }
  }

  @Override
  public void onDestroy() {
    // Clearing battery state makes isLowBattery return false until new ACTION_BATTERY_CHANGED data
    // arrives.
    batteryLevel = null;
    batteryStatus = null;
    destroyed.set(true);
    active.set(false);
    lastEventTime.set(0L);
    super.onDestroy();
    // A stop request without a close-app request hands off to shutdownWhenIdle, and no
    // service-stopped broadcast is sent on that path.
    if(stopRequested.get() && !closeAppRequested.get()) {
      shutdownWhenIdle();
    } else {
      // close_app is true only when closing the app was requested and the close-on-exit preference
      // is on; that preference defaults to false.
      sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_service_stopped").putExtra("close_app", closeAppRequested.get() && DownloadUtils.getPreferences(getApplicationContext()).getBoolean("idm_pref_close_app_on_exit_click", false)));
    }
    // Wi-Fi is switched off only when both this flag and the network setting ask for it; any
    // failure here is swallowed so teardown continues.
    if(wifiDisableOnExit.get()) {
      try {
        if(DownloadUtils.getNetworkSettings(getApplicationContext(), false).isWifiOff()) {
          ((WifiManager) getSystemService(WIFI_SERVICE)).setWifiEnabled(false);
        }
      } catch(Throwable ignore) {}
    }
    try {
      if(timer != null) {
        timer.cancel();
        timer = null;
      }
    } catch(Exception ignore) {}
    if(downloadNotifier != null) {
      downloadNotifier.release();
      downloadNotifier = null;
    }
    // overlayNotifier is created unconditionally in onCreate, so it is not null-checked here,
    // unlike downloadNotifier and timer.
    overlayNotifier.dismiss();
    releaseWakeLock(false);
    releaseWifiLock(false);
    try {
      // Unregistering can throw if the receiver was never registered; that is ignored so the
      // remaining teardown still runs.
      unregisterReceiver(receiver);
    } catch(Throwable ignore) {}
    try {
      // shutdownNow interrupts running tasks and drops queued ones; the executor cannot be reused
      // after this.
      executor.shutdownNow();
    } catch(Throwable ignore) {}
    stopForeground(true);
    // Kill the process after the requested delay, or once 3 s have passed since the recorded exit time
    int delay = killDelayMillis;
    // A positive killDelayMillis takes precedence over the exit-time rule; the process is killed
    // that many milliseconds after teardown, from the main looper.
    if(delay > 0) {
      mainHandler.postDelayed(() -> Process.killProcess(Process.myPid()), delay);
    } else if(DownloadUtils.exitTime.get() > 0L) {
      // Example: exit recorded 1200 ms ago gives elapsed 1200, so the kill is posted 1800 ms
      // later, keeping the 3000 ms total.
      long elapsed = System.currentTimeMillis() - DownloadUtils.exitTime.get();
      if(elapsed >= 3000L) {
        Process.killProcess(Process.myPid());
      } else {
        mainHandler.postDelayed(() -> Process.killProcess(Process.myPid()), 3000L - elapsed);
      }
    } else {
      // With no delay and no recorded exit time the process dies at once, so any work still posted
      // to mainHandler or the executor never runs.
      Process.killProcess(Process.myPid());
    }
  }

}
