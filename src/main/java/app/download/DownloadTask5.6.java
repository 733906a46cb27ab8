package app.download;

import android.content.Context;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadTask5 implements DownloadTask2, DownloadTask.TaskListener, ThreadTask.ThreadListener {

	public final List<ThreadTask> threads;
	public final WeakReference<Context> contextRef;
	public final String taskKey;
	public final DownloadInfo downloadInfo;
	public final DownloadStore store;
	public final DownloadTask2.TaskListener callback;
	public DownloadTask videoTask;

	public final Map<Integer, Long> threadBytes = new HashMap<>();
	public DownloadError error;
	public final DownloadListener2 listener;
	public volatile int state;
	public boolean restarting = false;
	public volatile long lastTime = 0L;
	public final TreeMap<Integer, Float> threadPercents = new TreeMap<>();
	public final AtomicBoolean active = new AtomicBoolean(false);
	public final AtomicBoolean stopped = new AtomicBoolean(false);
	public boolean busy = false;

	public boolean connecting = false;

	/**
	 * 是否已请求暂停
	 */
	public final AtomicBoolean pauseRequested = new AtomicBoolean(false);
	public final Object lock = new Object();
	public long startTime = 0L;
	public volatile long lastBytes = 0L;

	public static class DownloadException extends Exception {

		public DownloadException(Throwable e) {
			super(e);
		}
	}

	public boolean loading = false;

	/**
	 * 结束任务：同步状态，merge 为 true 时保存线程进度并写库，然后释放资源并通知回调。
	 */
	public void finish(boolean merge) {
		// Copy the live state into downloadInfo first, so the optional store write below persists
		// the final state.
		downloadInfo.ۦۦ۬(state);
		// Same condition and copy as in markDownloading; keep the two in step.
		if (downloadInfo.ۦ۟ۦ() || (downloadInfo.ۦۘۧ() <= 0L && !downloadInfo.ۦ۠ۖ())) {
			if (downloadInfo.ۦۜۜ()) {
				downloadInfo.ۦۤ۫(downloadInfo.ۦۗۘ());
			}
		}
		if (merge) {
			try {
				// Pass a copy so later changes to threadPercents do not reach downloadInfo. If
				// this throws, the error is only printed and the store is still updated.
				downloadInfo.ۦۥۢ(new TreeMap<>(threadPercents));
			} catch (Throwable error) {
				error.printStackTrace();
			}
			store.update(downloadInfo);
		}
		threadBytes.clear();
		// The callback runs last, after this task's thread map is cleared and its resources are
		// released.
		releaseResources();
		callback.onFinished(taskKey, this);
	}

	public void pause(boolean manual) {
		// In these states pause does nothing: no flag is set, no thread is woken and no task is
		// paused.
		if (state == 149
				|| state == 150
				|| state == 144
				|| state == 152
				|| state == 151
				|| state == 153
				|| state == 160
				|| state == 158
				|| state == 170
		) {
			return;
		}
		// Set the flag before notifyAll so any thread woken on lock sees the pause request when it
		// checks again.
		pauseRequested.set(true);
		// 唤醒可能在等待的线程
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
		}
		lastBytes = 0L;
		lastTime = 0L;
		downloadInfo.ۦۤۙ(0L);
		// Only a manual pause clears the stored error and the stopped flag. Other pauses keep
		// them.
		if (manual) {
			error = null;
			stopped.set(false);
		}
		restarting = false;
		connecting = false;
		active.set(false);
		// Clearing loading means the next reportProgress calls onBegin again.
		loading = false;
		if (videoTask != null) {
			videoTask.pause();
		}
		for (ThreadTask task : threads) {
			task.pause();
		}
		// Work is kept for states 104 and 131 and cleared for every other state that reaches this
		// point.
		if (state != 104 && state != 131) {
			clearWork();
		}
	}

	public final void markDownloading(boolean finished) {
		connecting = false;
		state = 105;
		downloadInfo.ۦۦ۬(105);
		// Both timestamps are set only if they are still unset (zero or negative), so a later call
		// never overwrites them.
		if (downloadInfo.ۦۖۛ() <= 0L) {
			downloadInfo.ۦۡۨ(System.currentTimeMillis());
		}
		if (downloadInfo.ۦۗۤ() <= 0L) {
			downloadInfo.ۦۡ۠(System.currentTimeMillis());
		}
		if (downloadInfo.ۦ۟ۦ() || downloadInfo.ۦۘۧ() <= 0L && !downloadInfo.ۦ۠ۖ()) {
			if (downloadInfo.ۦۜۜ()) {
				downloadInfo.ۦۤ۫(downloadInfo.ۦۗۘ());
			}
		}

		store.update(downloadInfo);

		// When finished is true, the task is finished and released before listeners get
		// onSizeChanged.
		if (finished) {
			finish(false);
		}
		listener.onSizeChanged(downloadInfo.ۦۗۘ(), downloadInfo.ۦۖۛ(), downloadInfo.ۦۗۤ());
	}

	/**
	 * 上报进度，首次上报时额外通知开始。
	 */
	public final void reportProgress(int state, long downloaded, long total, long elapsedTime) {
		listener.onProgress(state, downloaded, total, elapsedTime);
		// onBegin fires once per loading cycle. pause and handleState reset loading.
		if (!loading) {
			loading = true;
			listener.onBegin();
		}
	}

	/**
	 * 按状态整理分段文件并结束下载；出错时回写状态并通知错误。
	 */
	public final void handleState(int state, boolean makeTemp, boolean update) {
		try {
			// A state of zero or below keeps the current state and sends no state-change notice.
			if (state > 0) {
				this.state = state;
				listener.onStateChanged();
			}
			String savePath = downloadInfo.ۦۗۥ();
			String fileName = downloadInfo.ۦۘ۟();
			try {
				String mixSavePath = savePath;
				String mixFileName = fileName;
				// buildFileName reads the path and name from downloadInfo. They are set to the
				// temp directory just long enough to build the temp name, then put back at once.
				if (makeTemp) {
					mixSavePath = DownloadUtils.buildSaveDir(getContext(), DownloadUtils.getStorage(getContext()).getRoot(true), downloadInfo.ۦۛۥ(), downloadInfo.ۦ۟ۖ());
					StorageFile tempDir = new StorageFile(mixSavePath + "/.tmp");
					tempDir.mkdirs();
					downloadInfo.ۦۢۡ(mixSavePath);
					downloadInfo.ۦۦۜ(DownloadUtils.buildFileName(getContext(), downloadInfo, false));
					mixFileName = downloadInfo.ۦۘ۟();
					downloadInfo.ۦۢۡ(savePath);
					downloadInfo.ۦۦۜ(fileName);
				}
				AtomicLong startTime = new AtomicLong(System.currentTimeMillis());
				StorageFile targetFile;
				StorageFile videoFile;
				StorageFile audioFile;
				List<ThreadInfo> threadInfos;
				// Holds the incoming state so a change made by splitPending is detected and
				// written to the store.
				int old = state;
				try {
					targetFile = new StorageFile(mixSavePath, mixFileName);
					videoFile = targetFile;
					audioFile = null;
					if (downloadInfo.ۦ۠۠()) {
						videoFile = new StorageFile(mixSavePath + "/.tmp", downloadInfo.ۦۛۦ() + "_v.ts");
						audioFile = new StorageFile(mixSavePath + "/.tmp", downloadInfo.ۦۛۦ() + "_a.ts");
					} else if (downloadInfo.ۦۜ۬()) {
						if (downloadInfo.ۦۛۥ() == 3) {
							audioFile = new StorageFile(mixSavePath + "/.tmp", downloadInfo.ۦۛۦ() + "_a.ts");
							videoFile = null;
						} else {
							videoFile = new StorageFile(mixSavePath + "/.tmp", downloadInfo.ۦۛۦ() + "_v.ts");
						}
					}
					threadInfos = store.getThreadInfos(downloadInfo.ۦۛۦ());
					long amount = 0L;
					for (ThreadInfo threadInfo : threadInfos) {
						amount += threadInfo.ۦۖ۠();
					}
					// The downloaded total is resynced from the sum of the thread records whenever
					// the two differ.
					if (downloadInfo.ۦۘۧ() != amount) {
						downloadInfo.ۦۤ۫(amount);
						store.updateDownloaded(downloadInfo.ۦۛۦ(), amount);
					}
					if (state > 0 && (downloadInfo.ۦ۠۠() || downloadInfo.ۦۜ۬())) {
						state = splitPending(threadInfos, targetFile, videoFile, audioFile, state);
						if (state != old) {
							this.state = state;
							downloadInfo.ۦۦ۬(state);
							store.updateState(downloadInfo.ۦۛۦ(), this.state);
						}
					}
				} catch (Throwable error) {
					// 失败时按当前状态设置回退状态后抛出
					if (state == 149 || state == 154) {
						this.state = 154;
					} else if (state == 150) {
						this.state = 150;
					} else if (state == 144 || state == 145) {
						this.state = 145;
					} else if (state == 151) {
						this.state = 151;
					} else if (state == 152 || state == 155) {
						this.state = 155;
					} else if (state == 153 || state == 156) {
						this.state = 156;
					} else if (downloadInfo.ۦ۠۠() || downloadInfo.ۦۜ۬()) {
						this.state = 154;
					} else {
						this.state = 145;
					}
					downloadInfo.ۦۦ۬(this.state);
					throw error;
				}

				// Each branch below handles one state or state group. States that are not listed
				// take the last branch, which starts the process from the beginning.
				if (state == 149 || state == 154) {
					List<StorageFile> videoList = new ArrayList<>();
					List<StorageFile> audioList = new ArrayList<>();
					List<StorageFile> pendingList = splitSegments(threadInfos, videoFile, audioFile, videoList, audioList, startTime, update);
					if (pendingList.size() > 0) {
						notifyStage(150, pendingList, true, startTime);
					}
					StorageFile outputFile = mergeParts(videoFile, audioFile, videoList, audioList, targetFile, startTime);
					if (outputFile != null) {
						StorageFile requestedFile = new StorageFile(downloadInfo.ۦۗ۠());
						finishMerge(outputFile, requestedFile, startTime);
					}
				} else if (state == 150) {
					List<StorageFile> videoList = new ArrayList<>();
					List<StorageFile> audioList = new ArrayList<>();
					List<StorageFile> pendingList = splitByThread(threadInfos, videoList, audioList, videoFile == null, update);
					if (pendingList.size() > 0) {
						notifyStage(150, pendingList, false, startTime);
					}
					StorageFile outputFile = mergeParts(videoFile, audioFile, videoList, audioList, targetFile, startTime);
					if (outputFile != null) {
						StorageFile requestedFile = new StorageFile(downloadInfo.ۦۗ۠());
						finishMerge(outputFile, requestedFile, startTime);
					}
				} else if (state == 144 || state == 145) {
					List<StorageFile> fileList = buildFileList(threadInfos, videoFile, startTime, update);
					notifyStage(151, fileList, true, startTime);
				} else if (state == 151) {
					if (!downloadInfo.ۦۢۙ() && !downloadInfo.ۦۡ۬() && !downloadInfo.ۦۡ۫()) {
						List<StorageFile> fileList = buildSingleList(threadInfos, update);
						notifyStage(151, fileList, false, startTime);
						boolean segmented = downloadInfo.ۦ۠۠() || downloadInfo.ۦۜ۬();
						if (segmented) {
							if (!DownloadUtils.isPathWritable(getContext(), targetFile.getPath()) && !targetFile.getFile().canWrite()) {
								mergeAll(videoFile, audioFile, targetFile, startTime);
							}
						}
					} else {
						List<StorageFile> videoList = new ArrayList<>();
						List<StorageFile> audioList = new ArrayList<>();
						splitByType(threadInfos, videoList, audioList, videoFile == null);
						List<StorageFile> outputList = DownloadUtils.mergeLists(videoList, audioList);
						notifyStage(151, outputList, false, startTime);
						// The lists are emptied after notifyStage, so mergeParts is called with
						// empty lists in this branch.
						videoList.clear();
						audioList.clear();
						StorageFile outputFile = mergeParts(videoFile, audioFile, videoList, audioList, targetFile, startTime);
						if (outputFile != null) {
							StorageFile requestedFile = new StorageFile(downloadInfo.ۦۗ۠());
							finishMerge(outputFile, requestedFile, startTime);
						}
					}
				} else if (state == 152 || state == 155) {
					List<StorageFile> videoList = new ArrayList<>();
					List<StorageFile> audioList = new ArrayList<>();
					boolean videoReady = videoFile != null && isVideoReady(videoFile);
					boolean audioReady = audioFile != null && isAudioReady(audioFile);
					if ((downloadInfo.ۦۢۙ() || downloadInfo.ۦۡ۬() || downloadInfo.ۦۡ۫()) && (!videoReady || !audioReady)) {
						splitByType(threadInfos, videoList, audioList, videoFile == null);
					}
					// A part that is already ready is not rebuilt from segments. Its list is
					// emptied so mergeParts leaves it alone.
					if (videoReady) {
						videoList.clear();
					}
					if (audioReady) {
						audioList.clear();
					}
					StorageFile outputFile = mergeParts(videoFile, audioFile, videoList, audioList, targetFile, startTime);
					if (outputFile != null) {
						StorageFile requestedFile = new StorageFile(downloadInfo.ۦۗ۠());
						finishMerge(outputFile, requestedFile, startTime);
					}
				} else if (state == 153 || state == 156) {
					mergeAll(videoFile, audioFile, targetFile, startTime);
				} else {
					try {
						// Non-segmented downloads move to 144 and segmented ones to 149. If this
						// setup fails, the fallback is 145 or 154.
						int next = !downloadInfo.ۦ۠۠() && !downloadInfo.ۦۜ۬() ? 144 : 149;
						this.state = next;
						downloadInfo.ۦۦ۬(next);
						// Existing timestamps are kept. The current time is used only where a
						// timestamp is still unset.
						long startedAt = downloadInfo.ۦۖۛ() > 0L ? downloadInfo.ۦۖۛ() : System.currentTimeMillis();
						long endedAt = downloadInfo.ۦۗۤ() > 0L ? downloadInfo.ۦۗۤ() : System.currentTimeMillis();
						downloadInfo.ۦۡۨ(startedAt).ۦۡ۠(endedAt);
						store.update(downloadInfo);
						// Records each thread's value keyed by its id so the thread progress is
						// stored with the new state.
						Map<Integer, Long> snapshot = new HashMap<>(threadInfos.size());
						for (ThreadInfo threadInfo : threadInfos) {
							snapshot.put(threadInfo.ۦۖۡ(), threadInfo.ۦۖۧ());
						}
						store.saveThreads(downloadInfo.ۦۛۦ(), snapshot);
						reportProgress(this.state, downloadInfo.ۦۘۧ(), downloadInfo.ۦۗۘ(), downloadInfo.ۦۗۤ());
					} catch (Throwable error) {
						int next = !downloadInfo.ۦ۠۠() && !downloadInfo.ۦۜ۬() ? 145 : 154;
						this.state = next;
						downloadInfo.ۦۦ۬(next);
						throw error;
					}
					if (!downloadInfo.ۦ۠۠() && !downloadInfo.ۦۜ۬()) {
						List<StorageFile> fileList = buildFileList(threadInfos, videoFile, startTime, update);
						notifyStage(151, fileList, true, startTime);
					} else {
						List<StorageFile> videoList = new ArrayList<>();
						List<StorageFile> audioList = new ArrayList<>();
						List<StorageFile> pendingList = splitSegments(threadInfos, videoFile, audioFile, videoList, audioList, startTime, update);
						if (pendingList.size() > 0) {
							notifyStage(150, pendingList, true, startTime);
						}
						StorageFile outputFile = mergeParts(videoFile, audioFile, videoList, audioList, targetFile, startTime);
						if (outputFile != null) {
							StorageFile requestedFile = new StorageFile(downloadInfo.ۦۗ۠());
							finishMerge(outputFile, requestedFile, startTime);
						}
					}
				}
				// With makeTemp, downloadInfo keeps the temp location until finalizeFile runs.
				// Otherwise the temp files are removed here.
				if (makeTemp) {
					downloadInfo.ۦۢۡ(mixSavePath);
					downloadInfo.ۦۦۜ(mixFileName);
				} else {
					cleanTempFiles();
				}
				// Passing true also calls finish(false), so the task is released here on success.
				markDownloading(true);
				if (makeTemp) {
					DownloadUtils.finalizeFile(savePath, fileName, true);
				}
			} catch (Throwable error) {
				error.printStackTrace();
				// Puts back the original location. The state set by the fallback mapping is then
				// persisted before the error is reported.
				if (makeTemp) {
					downloadInfo.ۦۢۡ(savePath);
					downloadInfo.ۦۦۜ(fileName);
				}
				store.update(downloadInfo.ۦۦ۬(this.state));
				finish(false);
				listener.onError(new DownloadError(error), this.state, 0);
				// The error goes only to the listener and is not kept on the task.
				this.error = null;
			}
		} catch (Throwable t) {
			// Reached only if the error handling above throws. The throwable is rethrown
			// unchecked.
			throw sneakyThrow(t);
		} finally {
			// Runs on every exit, so the next progress report starts a new loading cycle.
			loading = false;
		}
	}

}
