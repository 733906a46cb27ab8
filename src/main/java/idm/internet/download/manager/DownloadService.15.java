package idm.internet.download.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import app.download.AppUtils;
import app.download.BackgroundTask;
import app.download.BroadcastHelper;
import common.DownloadError;
import app.download.DownloadInfoCache;
import app.download.DownloadListener3;
import app.download.DownloadManager;
import app.download.DownloadNotifier;
import app.download.DownloadUtils;
import app.download.Logger;
import app.download.OverlayNotifier;
import app.download.StorageFile;
import app.download.TorrentEventListener;
import app.download.TorrentTask;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.adm.lite.R;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {
	public volatile DownloadBinder binder;
	public Timer timer, notifyTimer;
	public final ConcurrentHashMap<String, DownloadListener3> listeners = new ConcurrentHashMap<>();
	public final ConcurrentHashMap<String, Object> pendingMap = new ConcurrentHashMap<>();
	public OverlayNotifier overlayNotifier;
	public final DownloadInfoCache<String, DownloadInfo> downloadInfoCache = new DownloadInfoCache<>();
	public DownloadNotifier downloadNotifier;
	public WifiManager.WifiLock wifiLock;
	public PowerManager.WakeLock wakeLock;
	public final AtomicBoolean isRunning = new AtomicBoolean(false);
	public final AtomicBoolean isStopping = new AtomicBoolean(false);
	public final AtomicBoolean isStarted = new AtomicBoolean(false);
	public final AtomicBoolean isForeground = new AtomicBoolean(false);
	public final AtomicLong lastCheckTime = new AtomicLong(0L);
	public final AtomicLong sessionBytes = new AtomicLong(0L);
	public final AtomicInteger activeCount = new AtomicInteger(0);
	public final AtomicInteger queuedCount = new AtomicInteger(0);
	public final AtomicLong lastNotifyTime = new AtomicLong(0L);
	public final Executor executor = Executors.newCachedThreadPool();
	public final AtomicBoolean isTimerStarted = new AtomicBoolean(false);
	public final AtomicBoolean isNotifyTimerStarted = new AtomicBoolean(false);
	public final AtomicBoolean isLockHeld = new AtomicBoolean(false);
	public volatile int lastBatteryLevel = -1;

	// Listener that only reports the task's info and settings; all other events are ignored.
	public class ServiceListenerAdapter implements DownloadListener3 {
		public final TorrentTask task;

		public ServiceListenerAdapter(TorrentTask task) {
			this.task = task;
		}

		@Override
		public void onInfoReady(String hash, String name, long size, boolean overwrite, String savePath, String location, int noOfFiles,
				String magnet, String comment, int pieces, int pieceLength, String creator, String createdBy, DownloadInfo downloadInfo) {

		}

		@Override
		public void onFileList(ArrayList<String> fileList, boolean overwrite) throws Exception {

		}

		@Override
		public void onTorrentFile(String torrentFile, String saveDir, int destination) {

		}

		@Override
		public void onTorrentError(DownloadError error) {
		}

		@Override
		public void onDownloadSpeed(float speed) {

		}

		@Override
		public void onUploadSpeed(float speed) {

		}

		@Override
		public void onTorrentFinished() {
		}

		@Override
		public boolean isTorrentPaused() {
			// Always reports not paused; this adapter holds no pause state of its own.
			return false;
		}

		@Override
		public void onDownloadCanceled() {
		}

		@Override
		public void onDownloadInfoFieldsChange(boolean wifiOnly,
				boolean mobileAllowed, boolean notifyComplete) {
		}

		@Override
		public boolean isDataUsageExceededLimitInCurrentSession() {
			// Delegates to the enclosing service so every task shares one session data-usage
			// decision.
			return DownloadService.this.isDataUsageExceededLimitInCurrentSession();
		}

		@Override
		public boolean isLowBattery(Context context) {
			// Battery state is judged by the enclosing service, not per task.
			return DownloadService.this.isLowBattery(context);
		}

		@Override
		public void onStarted() {
		}

		@Override
		public void onCompleted(long currentBytes, long fullSize, long redirectLength) {

		}

		@Override
		public DownloadInfo getDownloadInfo() {
			// A null task yields null rather than throwing, so callers must handle a missing info.
			return task == null ? null : task.getInfo();
		}

		@Override
		public void updateDefaultThreads(int defaultThreads, boolean resumable) {
			try {
				if (task == null || task.getInfo() == null)
					return;
				// Settings are applied only when both the task and its info exist; any exception
				// while applying them is swallowed, so a failed update leaves the previous thread
				// settings in place.
				task.getInfo().ۦۦۥ(defaultThreads, false).ۦۤ۬ۗ(resumable).ۦۧۜ(resumable).ۦۨۘ(true);
			} catch (Exception e) {
			}
		}

		@Override
		public void onMessage(String caller, String message) {
		}

		@Override
		public void onCreateFile(long fileSize, long savedSize) {
		}

		@Override
		public void clearCallbacks() {
		}

		@Override
		public void onProgress(long currentBytes, long fullSize, TreeMap<Integer, Float> pieceMap, int connections, int seeds, int leechers, long downloadSpeed, long uploadSpeed) {
		}

		@Override
		public void onProgressPercent(float progressPercent) {
		}

		@Override
		public void onUpdate(int peers, long totalSize, long useTotalRead, long useTotalWrote) {
		}

		@Override
		public void onPeerProgress(int peerId, float progressPercent) {
		}

		@Override
		public void onDownloadError(DownloadError error, int requestCount, long elapsed, int taskId) {
		}

		@Override
		public void onConnecting() {
		}

		@Override
		public void onConnectTorrent(String url) {
		}

		@Override
		public void onPrepared() {
		}
	}

	// Relays a download's events to its info, the notifications and the download broadcast.
	public class DownloadListener2 implements DownloadListener3 {

		public final Handler handler;
		public final DownloadInfo info;
		public final Context context;

		public DownloadListener2(DownloadInfo info, Context context, Handler handler) {
			this.info = info;
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void onDownloadCanceled() {
			// Pending handler messages are dropped first so a queued progress update cannot
			// overwrite the cancelled state set below.
			clearCallbacks();
			// Removed from the listener map before the state change so the service no longer
			// counts this download as live when stopIfIdle runs at the end.
			DownloadService.getListeners(DownloadService.this).remove(info.ۦۛۦ());
			Logger.log("DownloadService", "onDownloadCanceled()");
			info.ۦۡۤ();
			info.ۦۦ۬(107);
			try {
				// Removal from the pending map is best effort; an exception here must not stop the
				// notification and broadcast that follow.
				DownloadService.getPendingMap(DownloadService.this).remove(info.ۦۛۦ());
			} catch (Exception e) {
			}
			// Fresh holders that buildMessage fills in; hasError and errorCount are read only
			// after that call, which runs first as an argument.
			AtomicBoolean hasError = new AtomicBoolean(false);
			StringBuilder message = new StringBuilder();
			StringBuilder error = new StringBuilder();
			AtomicInteger errorCount = new AtomicInteger(0);
			// While the active flag is set, one summary notification is shown, and only if
			// notifications are enabled in settings; otherwise the notification style depends on
			// the Wi-Fi-only preference.
			if (DownloadService.getActiveFlag(DownloadService.this).get()) {
				if (!DownloadUtils.getSettings(getApplicationContext(), false).isNotificationDisabled()) {
					AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, hasError, message,
							error, errorCount), message, error, true, hasError.get(), DownloadService.getPendingMap(DownloadService.this), errorCount.get());
				}
			} else {
				if (DownloadUtils.getPreferences(getApplicationContext()).isWifiOnly()) {
					AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, hasError, message,
							error, errorCount), message, error, false, hasError.get(), DownloadService.getPendingMap(DownloadService.this), errorCount.get());
				} else {
					AppUtils.showDownloadNotification(getApplicationContext(), info);
				}
			}
			// Queue removal, broadcast and persistence happen after the state change so observers
			// and storage see the final state.
			DownloadService.getQueue(DownloadService.this).removeDownload(info.ۦۛۦ());
			broadcastInfo(info);
			DownloadService.persistInfo(DownloadService.this, info);
			// Last step, so the idle check sees this download already gone from the listeners and
			// the queue.
			DownloadService.this.stopIfIdle();
		}

		@Override
		public void onProgress(long currentBytes, long fullSize,
				TreeMap<Integer, Float> pieceMap, int connections, int seeds,
				int leechers, long downloadSpeed, long uploadSpeed) {
			// Sets state 104 only when the info does not already report that state, avoiding a
			// rewrite on every progress tick.
			if (!info.ۦ۠۬())
				info.ۦۦ۬(104);
			// The total size is taken from the first positive fullSize and is not overwritten
			// afterwards.
			if (info.ۦۘۧ() <= 0 && fullSize > 0)
				info.ۦۤ۫(fullSize);
			// Remaining bytes, e.g. fullSize 1000 and currentBytes 250 give 750.
			info.ۦۤ۬(fullSize - currentBytes);
			info.ۦۥۢ(pieceMap);
			info.ۦۤۚ(currentBytes);
			info.ۦۨۚ(connections);
			info.ۦۨۛ(seeds);
			info.ۦۤۢ(leechers);
			info.ۦۡۧ(downloadSpeed);
			info.ۦۤۥ(uploadSpeed);
		}

		@Override
		public void onDownloadInfoFieldsChange(boolean wifiOnly, boolean mobileAllowed, boolean notifyComplete) {
			Logger.log("DownloadService", "onDownloadInfoFieldsChange()");
			info.ۦۧۡ(wifiOnly)
					.ۦۧۢ(mobileAllowed)
					.ۦۧۧ(notifyComplete);
			// Broadcast so open screens pick up the changed Wi-Fi, mobile and completion-notify
			// flags.
			broadcastInfo(info);
		}

		@Override
		public void onCompleted(long fileSize, long currentSize, long redirectLength) {
			clearCallbacks();
			DownloadService.getListeners(DownloadService.this).remove(info.ۦۛۦ());
			Logger.log("DownloadService", "onCompleted()");
			// Sizes reported by the completion are used only where the info holds no positive
			// value yet.
			if (info.ۦۖۛ() <= 0)
				info.ۦۡۨ(currentSize);
			// A redirect length is recorded only when positive.
			if (redirectLength > 0)
				info.ۦۡ۠(redirectLength);
			if (info.ۦۘۧ() <= 0) {
				info.ۦۤ۫(fileSize);
			}
			info.ۦۖۦ();
			AtomicBoolean hasError = new AtomicBoolean(false);
			StringBuilder message = new StringBuilder();
			StringBuilder error = new StringBuilder();
			AtomicInteger errorCount = new AtomicInteger(0);
			if (DownloadService.getActiveFlag(DownloadService.this).get()) {
				if (!DownloadUtils.getSettings(getApplicationContext(), false).isNotificationDisabled()) {
					AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, hasError, message,
							error, errorCount), message, error, true, hasError.get(), DownloadService.getPendingMap(DownloadService.this), errorCount.get());
				}
			} else {
				if (DownloadUtils.getPreferences(getApplicationContext()).isWifiOnly()) {
					if (DownloadUtils.getPreferences(getApplicationContext()).isMobileAllowed()) {
						AppUtils.showQuietNotification(getApplicationContext());
					} else {
						AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, hasError, message,
								error, errorCount), message, error, false, hasError.get(), DownloadService.getPendingMap(DownloadService.this), errorCount.get());
					}
				} else {
					if (DownloadUtils.getPreferences(getApplicationContext()).isMobileAllowed()) {
						AppUtils.showDownloadNotification(getApplicationContext(), info);
					} else {
						AppUtils.showFinishedNotification(DownloadService.this, info);
					}
				}
				if (DownloadUtils.getPreferences(getApplicationContext()).isNotifyComplete())
					DownloadUtils.showToast(getApplicationContext(),
							getString(R.string.download_complete, info.ۦۘ۟()));
			}
			// With notify-on-idle set, the download leaves the queue only when the task counter is
			// zero and no listeners remain; otherwise it always leaves.
			boolean notifyIdle = true;
			if (DownloadUtils.getPreferences(getApplicationContext()).isNotifyOnIdle()) {
				notifyIdle = DownloadService.getTaskCounter(DownloadService.this).count() == 0;
				if (notifyIdle) {
					if (DownloadService.getListeners(DownloadService.this).size() != 0) {
						notifyIdle = false;
					}
				}
			}
			if (notifyIdle)
				DownloadService.getQueue(DownloadService.this).removeDownload(info.ۦۛۦ());
			// Stays -1 while the active flag is set; otherwise it holds the priority value passed
			// on to stopIfIdleWithPriority.
			int streamId = -1;
			if (!DownloadService.getActiveFlag(DownloadService.this).get()) {
				streamId = DownloadUtils.getPriorityValue(getApplicationContext(), DownloadUtils.getPreferences(getApplicationContext()).getPriority());
				DownloadUtils.setSpeedLimit(getApplicationContext(), DownloadUtils.getPreferences(getApplicationContext()).getSpeedLimit());
			}
			// The media scan is best effort; any Throwable is ignored so completion handling
			// continues.
			try {
				if (!info.ۦ۟ۖ()) {
					AppUtils.startMediaScan(getApplicationContext(), new Intent(getApplicationContext(), MediaScannerService.class)
							.setAction("idm.internet.download.manager.adm.lite:action_media_scanner").putExtra("path",
									new StorageFile(info.ۦۗۥ(), info.ۦۘ۟()).getPath()));
				}
			} catch (Throwable e) {
			}
			// With this preference the entry is removed from the download manager and the info is
			// switched to state 107 before broadcasting, so receivers see it as removed rather
			// than finished.
			if (DownloadUtils.getPrefsStore(getApplicationContext()).getBoolean("idm_pref_remove_link_download_finish")) {
				DownloadManager.getInstance().remove(info.ۦۛۦ());
				info.ۦۥ۬(info.ۦۚۤ());
				info.ۦۦ۬(107);
				broadcastInfo(info);
			} else {
				broadcastInfo(info);
			}
			// Persisted after the final broadcast so the stored state matches what receivers were
			// sent.
			DownloadService.persistInfo(DownloadService.this, info);
			stopIfIdleWithPriority(streamId);
		}

		/**
		 * Sends the info on the app's broadcast action; any failure is swallowed so an event
		 * handler never throws from here.
		 */
		public final void broadcastInfo(DownloadInfo info) {
			try {
				Intent intent = new Intent();
				intent.setAction("idm.internet.download.manager.adm.lite:action_download_broad_cast");
				intent.putExtra("extra_download_info", info.ۦۖۨ(true));
				context.sendBroadcast(intent);
			} catch (Throwable e) {
			}
		}

		@Override
		public void clearCallbacks() {
			try {
				// A null token removes every pending callback and message on this handler, not
				// only ones this listener posted.
				handler.removeCallbacksAndMessages(null);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Resolves a URI in the background, then either starts a download directly or opens the
	 * Downloader screen, depending on the show-dialog preference.
	 */
	public class UriCopyTask extends BackgroundTask<Void> {
		public final StringBuilder url;
		public final boolean secure;
		public boolean success = false;

		public UriCopyTask(String uri, boolean secure) {
			// A StringBuilder so resolveUrl can rewrite the URL in place; the resolved value is
			// read in onPostExecute.
			this.url = new StringBuilder(uri);
			this.secure = secure;
		}

		@Override
		public Void doInBackground() {
			try {
				success = DownloadUtils.resolveUrl(DownloadService.this.getApplicationContext(), url);
			} catch (Exception e) {
				// Any exception counts as failure, and onPostExecute then does nothing.
				success = false;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void value) {
			if (success) {
				if (DownloadUtils.getPreferences(DownloadService.this.getApplicationContext()).isShowDialog()) {
					DownloadService.this.startDownload(url.toString(), "", false, secure, false);
				} else {
					Uri uri = Uri.parse(url.toString());
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
					// context.
					Intent intent = new Intent(DownloadService.this.getApplicationContext(), Downloader.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.setData(uri)
							.putExtra("secure_uri", secure);
					DownloadService.startDownloader(DownloadService.this, intent);
				}
			}
		}
	}
}
