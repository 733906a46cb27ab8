package download;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadWorker implements Downloader, DownloadTask.TaskListener, ThreadTask.ThreadListener {
	public final Map<Integer, Long> progressMap = new TreeMap<>();
	public final DownloadCallback listener;
	public final DownloadInfo downloadInfo;
	public final DownloadStore database;
	public volatile int status;

	public final void moveFinishedFiles() {
		if (!downloadInfo.isSeedingEnabled()) return;
		String targetDirectory = DownloadUtils.settings(getContext()).getString("idm_pref_move_files_download_finish_path");
		// Nothing moves when no target directory is set or the file already sits in it.
		if (TextUtils.isEmpty(targetDirectory) || targetDirectory.equals(downloadInfo.getFolder())) {
			return;
		}
		StorageFile oldFile = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());
		boolean sameVolume = StorageFile.isSameVolume(oldFile, new StorageFile(targetDirectory));
		// With the different-storage preference on (it defaults to true), a move only happens
		// across volumes; a target on the same volume is skipped.
		if (DownloadUtils.settings(getContext()).getBoolean("idm_pref_move_files_different_storage", true)
				&& sameVolume) {
			return;
		}
		boolean disableCataloguing = DownloadUtils.settings(getContext()).getBoolean("idm_pref_move_file_disable_cataloguing", true);
		String mainDirectory = downloadInfo.getFolder();
		StorageFile targetDir = new StorageFile(DownloadUtils.buildTargetPath(mainDirectory, targetDirectory, disableCataloguing));
		// Compared against both the absolute and the plain form of the old path, so a target that
		// resolves to the file itself is never copied onto itself.
		if (targetDir.getFile().equals(oldFile.getAbsoluteFile()) || targetDir.getFile().equals(oldFile.getFile())) {
			return;
		}
		StorageFile newFile = null;
		try {
			// Status 158 is written to the field, the info object and the store before any I/O, so
			// observers see the move state even if it fails at once.
			status = 158;
			downloadInfo.setStatus(158);
			database.updateStatus(downloadInfo.getKey(), status);
			listener.onProgress(0.0F);
			targetDir.prepare();
			String oldDirectory = downloadInfo.getFolder();
			String oldFileName = downloadInfo.getFileName();
			DownloadInfo clone = new DownloadInfo();
			clone.setFolder(targetDir.getDirectory());
			clone.setFileName(downloadInfo.getFileName());
			// The name is resolved against the clone's target directory, not the live info, so a
			// clash in the new folder gets a fresh name while the info keeps its old location
			// until the copy succeeds.
			clone.setFileName(DownloadUtils.resolveFileName(getContext(), clone, false));
			newFile = new StorageFile(targetDir, clone.getFileName());
			// Copy unless the file already sits in the target directory on the same volume
			if (!sameVolume || !oldFile.isInDirectory(newFile.getDirectory())) {
				AtomicLong size = new AtomicLong(0);
				AtomicLong time = new AtomicLong(0);
				transferFile(oldFile, newFile, size, time);
				oldFile.release();
			}
			// The info and store are switched to the new location only after the copy, and the old
			// file is removed only after the store is updated.
			downloadInfo.setFolder(targetDir.getDirectory());
			downloadInfo.setFileName(newFile.getName());
			database.updateInfo(downloadInfo);
			DownloadUtils.removeOldFile(oldDirectory, oldFileName, true);
			listener.onFinished(downloadInfo.getFolder(), downloadInfo.getFileName());
		} catch (Throwable e) {
			e.printStackTrace();
			// A partly written target is deleted, but not when it resolved to the target directory
			// itself.
			if (newFile != null && !newFile.equals(targetDir)) DownloadUtils.removeFile(newFile);
			// Errors are sorted by message text first: permission problems give 119, read-only
			// volumes give 123, and anything unmatched or without a message gives 159.
			if (!DownloadUtils.isBlank(e.getMessage())) {
				if (e.getMessage().toLowerCase().contains("permission denied")) {
					listener.onError(new DownloadError(119, e));
				} else if (e.getMessage().toLowerCase().contains("read-only file system")
						|| e.getMessage().toLowerCase().contains("read only file system")
						|| e.getMessage().toLowerCase().contains("readonly file system")) {
					listener.onError(new DownloadError(123, e));
				} else if (e instanceof FileNotFoundException || e instanceof NullPointerException) {
					// A missing file or null reference is 119 when the target is absent or not
					// writable, otherwise 120.
					if (newFile == null || !newFile.isWritable()) {
						listener.onError(new DownloadError(119, e));
					} else {
						listener.onError(new DownloadError(120, e));
					}
				} else {
					listener.onError(new DownloadError(159, e));
				}
			} else {
				listener.onError(new DownloadError(159, e));
			}
		}
	}

	public void download(final int speedLimit, final boolean allowNetworkOptimization, final boolean testResponseBodies) {
		getExecutor().execute(() -> runDownload(speedLimit, allowNetworkOptimization, testResponseBodies));
	}

	/**
	 * Status 144 covers building the per-thread files; on any failure it becomes 145, the source
	 * is released and the error is rethrown.
	 */
	public final List<StorageFile> prepareThreadFiles(List<ThreadInfo> threads, StorageFile oldFile, AtomicLong time, boolean hasContentType) throws Throwable {
		try {
			status = 144;
			downloadInfo.setStatus(144);
			database.updateStatus(downloadInfo.getKey(), status);
			List<StorageFile> files = new ArrayList<>(threads.size());
			updateProgress(status, 0.0F);
			addThreadFiles(threads, 0, oldFile, files, 0.0F, time, hasContentType);
			updateProgress(status, 100.0F);
			return files;
		} catch (Throwable e) {
			status = 145;
			downloadInfo.setStatus(145);
			if (oldFile != null) {
				oldFile.release();
			}
			throw e;
		}
	}

	public final void copyFile(final StorageFile oldFile, final StorageFile newFile, AtomicLong time) throws Throwable {
		InputStream is = null;
		OutputStream os = null;
		try {
			// A null source is raised as FileNotFoundException so callers treat it like a missing
			// file.
			if (oldFile == null) throw new FileNotFoundException();
			status = 153;
			downloadInfo.setStatus(153);
			database.updateStatus(downloadInfo.getKey(), status);
			is = oldFile.openInputStream();
			os = newFile.openOutputStream();
			byte[] bytes = new byte[8192];
			int len;
			double total = 0;
			long fileSize = oldFile.getSize(false);
			updateProgress(status, 0.0F);
			// With an unknown or zero size no percentage can be computed, so the data is copied
			// with only the 0 and 100 reports.
			if (fileSize <= 0) {
				while ((len = is.read(bytes)) != -1) os.write(bytes, 0, len);
			} else {
				while ((len = is.read(bytes)) != -1) {
					os.write(bytes, 0, len);
					total += len;
					// Report progress at most once per second
					if ((System.currentTimeMillis() - time.get()) < 1000) {
						continue;
					}
					time.set(System.currentTimeMillis());
					final int progress = status;
					// Example: 4096 bytes of an 8192 byte file reports 50.0.
					updateProgress(progress, (float) (100 * total / fileSize));
				}
			}
			updateProgress(status, 100.0F);
			os.flush();
			DownloadUtils.closeQuietly(is);
			DownloadUtils.closeQuietly(os);
			oldFile.release();
		} catch (Throwable e) {
			// On failure the status becomes 156 and the target is released before rethrowing.
			status = 156;
			downloadInfo.setStatus(156);
			DownloadUtils.closeQuietly(is);
			DownloadUtils.closeQuietly(os);
			newFile.release();
			throw e;
		} finally {
			DownloadUtils.closeQuietly(is);
			DownloadUtils.closeQuietly(os);
		}
	}

	public final void copyThreadFile(StorageFile tempFile, StorageFile oldFromFile, StorageFile newThreadFile, AtomicLong progress) throws Throwable {
		StorageFile oldFile = selectSource(tempFile, oldFromFile);
		copyFile(oldFile, newThreadFile, progress);
	}

	public final void splitThreadFiles(List<ThreadInfo> threads, List<StorageFile> audioFiles, List<StorageFile> videoFiles, boolean hasContentType) throws Throwable {
		for (ThreadInfo threadInfo : threads) {
			// In this mode a thread goes by its type alone: 2 to audio, 1 to video, others
			// dropped.
			if (downloadInfo.isIgnoreSize()) {
				if (threadInfo.ۦۖ۟() == 2) {
					audioFiles.add(DownloadUtils.createThreadFile(downloadInfo, threadInfo));
				} else if (threadInfo.ۦۖ۟() == 1) {
					videoFiles.add(DownloadUtils.createThreadFile(downloadInfo, threadInfo));
				}
				continue;
			}
			if (downloadInfo.isMirrored()) {
				// Otherwise a type-0 thread goes to audio without a content type and to video with
				// one.
				if (threadInfo.ۦۖ۟() == 2
						|| (threadInfo.ۦۖ۟() == 0 && !hasContentType)) {
					audioFiles.add(DownloadUtils.createThreadFile(downloadInfo, threadInfo));
				}
			}
			if (downloadInfo.isCanResume()) {
				if (threadInfo.ۦۖ۟() == 1
						|| (threadInfo.ۦۖ۟() == 0 && hasContentType)) {
					videoFiles.add(DownloadUtils.createThreadFile(downloadInfo, threadInfo));
				}
			}
		}
	}

	/**
	 * Limits fall by 20 for each step of four queued tasks above eight, from 200 down to a floor
	 * of 100; for example 10 tasks gives 180 and 30 gives 100.
	 */
	public final int speedLimitFor(final int queuedTasks) {
		if (queuedTasks <= 8) {
			return 200;
		} else if (queuedTasks <= 12) {
			return 180;
		} else if (queuedTasks <= 16) {
			return 160;
		} else if (queuedTasks <= 20) {
			return 140;
		} else if (queuedTasks <= 24) {
			return 120;
		} else {
			return 100;
		}
	}

	@Override
	public void onResponse(String url, int statusCode, int threadCount, int progressInterval, String contentType, String contentEncoding,
			String etag, String lastModified, String filename, String mimeType, long contentLength, boolean supportsRange,
			String cookie, String referer, List<DownloadLink> downloadLinks, String fileHost, boolean https, String connectIp,
			int connectFamily, int connectPort, int responseTimeMs, String responseProtocol, boolean head, String extra, String userAgent) {
	}

	@Override
	public void onM3u8Connected(List<DownloadLink> linkList, long videoSize, int linkType, String url, int dateCount, int frameCount) {
	}

	@Override
	public void onResourcesNotFetched(int attempt, Set<String> seenResources, boolean canRetry) {
	}

	public static class DownloadException extends Exception {
		public DownloadException(Throwable cause) {
			super(cause);
		}
	}
}
