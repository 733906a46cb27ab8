package idm.internet.download.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import app.download.AppUtils;
import app.download.BroadcastHelper;
import app.download.DownloadNotifier;
import app.download.TorrentEventListener;
import app.download.DownloadInfoCache;
import app.download.DownloadUtils;
import app.download.OverlayNotifier;
import app.download.DownloadListener3;
import core.DownloadError;
import app.download.DownloadManager;
import app.download.Logger;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Listener {

	public final ConcurrentHashMap<String, DownloadListener3> downloadListeners = new ConcurrentHashMap<>();
	public final DownloadInfoCache<String, DownloadInfo> downloadInfoCache = new DownloadInfoCache<>();

	public final AtomicBoolean running = new AtomicBoolean(false);
	public final AtomicBoolean paused = new AtomicBoolean(false);
	public final AtomicBoolean stopping = new AtomicBoolean(false);
	public final AtomicBoolean initialized = new AtomicBoolean(false);
	public final AtomicLong startTime = new AtomicLong(0);
	public final AtomicLong lastUpdateTime = new AtomicLong(0);
	public final AtomicInteger activeCount = new AtomicInteger(0);
	public final AtomicInteger completedCount = new AtomicInteger(0);

	public final AtomicLong lastNotifyTime = new AtomicLong(0);
	public final Executor executor = Executors.newCachedThreadPool();

	public final AtomicBoolean notificationShown = new AtomicBoolean(false);
	public final AtomicBoolean serviceStarted = new AtomicBoolean(false);


	public final Object lock = new Object();

	public Timer retryTimer;

	public Timer pollTimer;

	public WifiManager.WifiLock wifiLock;


	public PowerManager.WakeLock wakeLock;

	public DownloadNotifier notifier;

	public OverlayNotifier overlayNotifier;

	public final BroadcastHelper broadcastHelper = new BroadcastHelper();


	/**
	 * Listener bound to one DownloadInfo; each callback copies the event's values into that object
	 * and then refreshes notifications and the download UI. The guarded callbacks act only while
	 * the download's key is still in the service's listener map.
	 */
	public class DownloadListener2 implements DownloadListener3 {
		public final Context context;

		public final DownloadInfo downloadInfo;
		public Runnable runnable;

		/**
		 * Copies the connection results into the tracked DownloadInfo, sets status 103 and posts
		 * notifications. The per-download fields below are taken from downloadInfo2, the object
		 * passed in by the caller, not from the tracked one.
		 */
		@Override
		public void onConnected(final String url, String path, final long totalLength, final boolean isSupportRanges, String etag, final String contentDisposition, final int defaultPieces, String lastModified, String userAgent, int minBufferSize, int bufferSize, String alternateLink, String statusText, final DownloadInfo downloadInfo2) {

			try {
				// Every guarded callback returns early once its download's key has been removed
				// from the listener map (onDownloadPaused removes it), so late events from a
				// paused download do not overwrite its state or notifications. Exceptions thrown
				// by the guard are swallowed and the callback goes on as if the guard had passed.
				if (!getDownloadListeners(DownloadService.this).containsKey(downloadInfo.ۦۛۦ()) || downloadInfo.ۦ۠۬()) {
					return;
				}
			} catch (Throwable ignore) {
			}
			// This counter is reset to 0 on connect and again on pause.
			downloadInfo.ۦۤۖ(0);
			Logger.debug("DownloadService", "onConnected()");


			downloadInfo.ۦۦ۬(103);
			downloadInfo.ۦۡۤ();


			downloadInfo.ۦۨ۟(url).ۦۢۨ(alternateLink);
			downloadInfo.ۦۡ۟(path);

			downloadInfo.ۦۧۜ(isSupportRanges);
			downloadInfo.ۦۤ۫(totalLength);

			downloadInfo.ۦۦۧ(bufferSize);
			downloadInfo.ۦۢۥ(lastModified);
			downloadInfo.ۦۨ۠(defaultPieces);
			downloadInfo.ۦۦۜ(contentDisposition);
			downloadInfo.ۦۢۡ(etag);
			downloadInfo.ۦۨۗ(downloadInfo2.ۦۛۡ());
			downloadInfo.ۦۢۤ(userAgent);
			downloadInfo.ۦۦۥ(minBufferSize, false);

			downloadInfo.ۦۤۤ(downloadInfo2.ۦ۟۫())
					.ۦۤۡ(downloadInfo2.ۦ۠ۖ())
					.ۦۦۨ(downloadInfo2.ۦ۠۠())
					.ۦۤ۠(downloadInfo2.ۦۘۜ())
					.ۦۧۖ(downloadInfo2.ۦۙۘ());
			downloadInfo.ۦۨۚ(downloadInfo2.ۦۚۘ())
					.ۦۨۛ(downloadInfo2.ۦۛۧ())
					.ۦۤۢ(downloadInfo2.ۦۘۛ())
					.ۦۨۙ(downloadInfo2.ۦۛ۠());
			downloadInfo.ۦۢ۫(downloadInfo2.ۦۜ۬())
					.ۦۧ۠(downloadInfo2.ۦۙۚ())
					.ۦۥۜ(downloadInfo2.ۦۘ۫())
					.ۦۡۡ(downloadInfo2.ۦۖۜ())
					.ۦۤ۟(downloadInfo2.ۦ۠ۗ())
					.ۦۥۖ(downloadInfo2.ۦۘۤ())
					.ۦۡۜ(downloadInfo2.ۦۖۘ());


			// An empty or null status text leaves the previous status text in place.
			if (!TextUtils.isEmpty(statusText)) {
				downloadInfo.ۦۥۥ(statusText);
			}

			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			// When the flag is set, the notification is shown unless the notification settings
			// disable it. Otherwise it depends on the app-level setting, and a plain notification
			// is the fallback. The same branch is repeated in the other status callbacks.
			if (getNotificationFlag(DownloadService.this).get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					// createNotificationView fills isError, both builders and count, so it is
					// evaluated before isError.get() and count.get() are read. Java evaluates
					// arguments left to right, so this order must be kept.
					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, downloadInfo);
				}
			}


			// Without a network, or with progress display turned off, the notifier gets the plain
			// per-download progress. Otherwise it gets an HTML summary, and buildHtmlSummary
			// returns the overall progress it shows.
			if (!DownloadUtils.getAppSettings(getApplicationContext()).isNetworkAvailable(getApplicationContext()) || !DownloadUtils.getAppSettings(getApplicationContext()).shouldShowProgress()) {
				getNotifier(DownloadService.this).updateProgress(downloadInfo);
			} else {

				StringBuilder result = new StringBuilder();
				final float progress = buildHtmlSummary(DownloadService.this, result);
				getNotifier(DownloadService.this).updateHtmlProgress(Html.fromHtml(result.toString()), progress);

			}


			updateDownloadUi(downloadInfo);
		}

		@Override
		public DownloadInfo getDownloadInfo() {
			return downloadInfo;
		}

		public DownloadListener2(Context context, DownloadInfo downloadInfo) {
			this.context = context;
			this.downloadInfo = downloadInfo;
		}

		@Override
		public void onM3u8ProcessingStarted() {
			Logger.debug("DownloadService", "onM3u8ProcessingStarted()");

			refreshNotifications();
		}

		@Override
		public void onError(DownloadError error) {
			handleDownloadError(DownloadService.this, downloadInfo, error);
		}

		@Override
		public void onDeleteTempFiles(final ArrayList<String> filePaths, final boolean isFastTempDeletion) throws Exception {

			Intent intent = new Intent(getApplicationContext(), TempFilesDeletionService.class);
			intent.setAction("idm.internet.download.manager.adm.lite:ACTION_DELETE_TEMP_FILES");
			intent.putExtra("extra_file_paths", filePaths);
			intent.putExtra("extra_fast_file_delete", isFastTempDeletion);
			AppUtils.startTempFileService(getApplicationContext(), intent);
		}

		/**
		 * Decrypt progress sets status 170 and only logs; it does not rebuild the notification.
		 */
		@Override
		public void onDecryptFile(final float percent) {

			try {
				if (!getDownloadListeners(DownloadService.this).containsKey(downloadInfo.ۦۛۦ()) || downloadInfo.ۦۡۘ()) {
					return;
				}
			} catch (Throwable ignore) {
			}
			downloadInfo.ۦۦ۬(170);
			downloadInfo.ۦۥۡ(percent);
			logDownloadEvent(DownloadService.this, downloadInfo, "onDecryptFile()");
		}

		/**
		 * Status comes from the caller rather than being fixed. A fileSize of 0 or less keeps the
		 * stored size, while the estimated size and segment count are always overwritten.
		 */
		@Override
		public void onM3u8MergeStart(final int status, final long totalSegments, final long estimatedFileSize, final long fileSize) {

			try {
				if (!getDownloadListeners(DownloadService.this).containsKey(downloadInfo.ۦۛۦ()) || downloadInfo.ۦ۠ۤ()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			Logger.debug("DownloadService", "onM3U8MergeAndConversionStart()");
			downloadInfo.ۦۥ۬(0);
			// Only a positive size is stored, so an unknown size, reported as 0 or as a negative
			// value, does not erase a known one.
			if (fileSize > 0) {
				downloadInfo.ۦۡ۠(fileSize);
			}

			downloadInfo.ۦۦ۬(status);
			downloadInfo.ۦۤۚ(estimatedFileSize);
			downloadInfo.ۦۤ۫(totalSegments);


			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			if (getNotificationFlag(DownloadService.this).get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, downloadInfo);
				}
			}


			if (!DownloadUtils.getAppSettings(getApplicationContext()).isNetworkAvailable(getApplicationContext()) || !DownloadUtils.getAppSettings(getApplicationContext()).shouldShowProgress()) {
				getNotifier(DownloadService.this).updateProgress(downloadInfo);
			} else {

				StringBuilder result = new StringBuilder();
				final float progress = buildHtmlSummary(DownloadService.this, result);
				getNotifier(DownloadService.this).updateHtmlProgress(Html.fromHtml(result.toString()), progress);

			}

			updateDownloadUi(downloadInfo);
		}

		@Override
		public boolean isMergeNotificationEnabled() {
			return DownloadUtils.getAppSettings(getApplicationContext()).isMergeNotificationAllowed();
		}

		@Override
		public void onStart() {


			try {
				if (!getDownloadListeners(DownloadService.this).containsKey(downloadInfo.ۦۛۦ()) || downloadInfo.ۦۡۗ()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			// Status 111 makes onStart a no-op, so a download already carrying that status keeps
			// it and no start notification is posted for it.
			if (downloadInfo.ۦۚۤ() == 111) {
				return;
			}

			Logger.debug("DownloadService", "onStart()");
			downloadInfo.ۦۦ۬(101);

			// The last URL and path are saved only when the flag is clear and this value is 0 or
			// less.
			if (!getNotificationFlag(DownloadService.this).get() && downloadInfo.ۦۗۘ() <= 0) {
				DownloadUtils.saveLastUrl(getApplicationContext(), DownloadUtils.getAppSettings(getApplicationContext()).getLastUrl());
				DownloadUtils.saveLastPath(getApplicationContext(), DownloadUtils.getAppSettings(getApplicationContext()).getLastPath());
			}


			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			if (getNotificationFlag(DownloadService.this).get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, downloadInfo);
				}
			}


			if (!DownloadUtils.getAppSettings(getApplicationContext()).isNetworkAvailable(getApplicationContext()) || !DownloadUtils.getAppSettings(getApplicationContext()).shouldShowProgress()) {
				getNotifier(DownloadService.this).updateProgress(downloadInfo);
			} else {

				StringBuilder result = new StringBuilder();
				final float progress = buildHtmlSummary(DownloadService.this, result);
				getNotifier(DownloadService.this).updateHtmlProgress(Html.fromHtml(result.toString()), progress);

			}
		}


		/**
		 * Same flow as merge start, but only the status and percentage change, and the stored
		 * sizes stay as they are.
		 */
		@Override
		public void onM3u8MergeProgress(final int status, float percent) {


			try {
				if (!getDownloadListeners(DownloadService.this).containsKey(downloadInfo.ۦۛۦ()) || downloadInfo.ۦ۠ۤ()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			Logger.debug("DownloadService", "onM3U8MergeAndConversionProgress()");
			downloadInfo.ۦۥ۬(0);

			downloadInfo.ۦۦ۬(status);
			downloadInfo.ۦۥۡ(percent);


			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			if (getNotificationFlag(DownloadService.this).get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, downloadInfo);
				}
			}


			if (!DownloadUtils.getAppSettings(getApplicationContext()).isNetworkAvailable(getApplicationContext()) || !DownloadUtils.getAppSettings(getApplicationContext()).shouldShowProgress()) {
				getNotifier(DownloadService.this).updateProgress(downloadInfo);
			} else {

				StringBuilder result = new StringBuilder();
				final float progress = buildHtmlSummary(DownloadService.this, result);
				getNotifier(DownloadService.this).updateHtmlProgress(Html.fromHtml(result.toString()), progress);

			}

			updateDownloadUi(downloadInfo);
		}

		/**
		 * Move progress and the move finish both use status 158; the finish also pins the
		 * percentage at 100 and records the final name and hash.
		 */
		@Override
		public void onMoveFile(float percentage) {


			try {
				if (!getDownloadListeners(DownloadService.this).containsKey(downloadInfo.ۦۛۦ()) || downloadInfo.ۦۡۘ()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			downloadInfo.ۦۦ۬(158);
			downloadInfo.ۦۥۡ(percentage);
			logDownloadEvent(DownloadService.this, downloadInfo, "onMoveFile()");
		}

		/**
		 * No listener-map guard here, so a file update is applied even after the download has been
		 * paused and removed.
		 */
		@Override
		public void onFileUpdated(String responseFileName, String responseFilePath, int responseStatus) {


			downloadInfo.ۦۢۡ(responseFileName);
			downloadInfo.ۦۦۜ(responseFilePath);
			downloadInfo.ۦۨ۠(responseStatus);

			updateDownloadUi(downloadInfo);
		}


		@Override
		public void onDecompressFile(final float percent) {


			try {
				if (!getDownloadListeners(DownloadService.this).containsKey(downloadInfo.ۦۛۦ()) || downloadInfo.ۦ۠۬()) {
					return;
				}
			} catch (Throwable ignore) {
			}
			downloadInfo.ۦۦ۬(160);
			downloadInfo.ۦۥۡ(percent);
			logDownloadEvent(DownloadService.this, downloadInfo, "onDecompressFile()");
		}

		/**
		 * This runs without the listener-map guard. Any exception is ignored, so a failure part
		 * way through the chain can leave only some of these fields set.
		 */
		@Override
		public void onDownloadParams(final int default_piece_count, boolean supportRanges) {

			try {
				if (downloadInfo != null) {
					downloadInfo.ۦۦۥ(default_piece_count, false).ۦۤ۬ۗ(supportRanges).ۦۧۜ(supportRanges).ۦۨۘ(true);
				}
			} catch (Exception ignore) {

			}

		}

		@Override
		public void onMoveFileFinish(String fileName, String fileHash) {


			try {
				if (!getDownloadListeners(DownloadService.this).containsKey(downloadInfo.ۦۛۦ()) || downloadInfo.ۦۡۘ()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			downloadInfo.ۦۦ۬(158);
			downloadInfo.ۦۥۡ(100.0F);
			downloadInfo.ۦۢۡ(fileName);
			downloadInfo.ۦۦۜ(fileHash);
			logDownloadEvent(DownloadService.this, downloadInfo, "onMoveFileFinish()");
		}

		/**
		 * Pause handler. It is unguarded, so it always runs, and it removes the listener itself.
		 */
		@Override
		public void onDownloadPaused() {

			this.downloadInfo.ۦۤۖ(0);

			clearPendingState();


			try {
				// The downloader is told about the pause before the listener is removed and before
				// status 106 is set locally; a failure there is ignored so that the local cleanup
				// and notification refresh still run.
				DownloadManager.getInstance().getDownloader().updateStatus(downloadInfo.ۦۛۦ(), 106);
			} catch (Throwable ignore) {

			}


			// Removing the key makes every later guarded callback for this download return early,
			// so the order matters: anything that must run for a paused download has to come
			// before this removal or be unguarded.
			getDownloadListeners(DownloadService.this).remove(downloadInfo.ۦۛۦ());


			Logger.debug("DownloadService", "onDownloadPaused()");
			downloadInfo.ۦۡۤ();
			downloadInfo.ۦۦ۬(106);

			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			if (getNotificationFlag(DownloadService.this).get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, createNotificationView(DownloadService.this, isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), getNotificationIcon(DownloadService.this), count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, downloadInfo);
				}
			}

			// The per-download notification is removed after the summary notification has been
			// rebuilt, so the paused download is no longer shown on its own.
			getNotifier(DownloadService.this).removeNotification(downloadInfo.ۦۛۦ());

			updateDownloadUi(downloadInfo);
			refreshNotifications();
		}

	}
}
