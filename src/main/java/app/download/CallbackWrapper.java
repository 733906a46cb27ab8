/*
 * Adapts DownloadListener2 callbacks to a DownloadListener3. Each event is recorded in one shared
 * DownloadState, and most callbacks then call dispatch, which reads the status code back and picks
 * the matching listener method. Every event overwrites the same fields, so dispatch sees only the
 * latest values, and fields set earlier (file length, error, DownloadInfo) are reused by later
 * events. Some callbacks update the state and call the listener directly without dispatch, while
 * queries such as isStopped just forward to the listener.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.TreeMap;

public class CallbackWrapper implements DownloadListener2 {
	/**
	 * Every forwarding method and dispatch use this without a null check, except onConnected, so
	 * it must be non-null; dispatch also locks on it.
	 */
	public final DownloadListener3 listener;

	/**
	 * The only channel between the callbacks and dispatch; a field set by one callback stays in
	 * place until another callback overwrites it.
	 */
	public final DownloadState task = new DownloadState();

	public CallbackWrapper(DownloadListener3 listener) {
		this.listener = listener;
	}

	@Override
	public boolean isDataUsageExceededLimitInCurrentSession() {
		return listener.isDataUsageExceededLimitInCurrentSession();
	}

	@Override
	public boolean isLowBattery(Context context) {
		return listener.isLowBattery(context);
	}

	@Override
	public void onConnectCanceled() {
		// Status 107 is shared with onFinished, so both reach onBackgroundTaskCancel.
		task.setStatus(107);
		dispatch();
	}

	@Override
	public void onConnectFailed(DownloadError error, int id, long filesize) {
		task.setError(error);
		// The caller's id becomes the status, so dispatch routes it like any other code; an id
		// matching no case reaches onBackgroundTaskError only when DownloadUtils.isRetryable
		// accepts it, with 0 as the last argument.
		task.setStatus(id);
		task.setFileLength(filesize);
		dispatch();
	}

	@Override
	public void onConnectTorrent(String magnet) {
		task.setUri(magnet);
		task.setStatus(139);
		dispatch();
	}

	@Override
	public void onConnecting() {
		task.setStatus(102);
		dispatch();
	}

	@Override
	public void onCreateFile(long chunkCount, long format) {
		task.setStatus(131);
		task.setStartTime(format).setFileLength(chunkCount);
		dispatch();
	}

	/**
	 * Each argument lands in a state field, for example headers in taskName and mimeType in mode,
	 * and dispatch status 103 passes them back out to onBackgroundTaskDownloadStart; info must be
	 * non-null, and this is the only method here that stores a DownloadInfo.
	 */
	@Override
	public void onDownloadInfo(String cookie, long bytesPerChunk, long path, boolean referer, String userAgent, String taskName, int type, String fileName, String extra, int androidP, String headers, int mimeType, int requestType, String line, DownloadInfo info) {
		task.setEndTime(bytesPerChunk);
		task.setUrl(cookie);
		task.setTaskName(headers);
		task.setMode(mimeType);
		task.setFileLength(path);
		task.setSavePath(userAgent);
		task.setFileName(taskName);
		task.setPaused(referer);
		task.setStatus(103);
		task.setDownloadType(type);
		task.setMimeType(fileName);
		task.setEtag(extra);
		task.setActiveThreads(androidP);
		task.setMaxThreads(requestType);
		task.setTag(line);
		task.setDownloadInfo(info);
		// The total and completed counts of info are kept as priority and retryCount, which status
		// 104 later reports.
		task.setPriority(info.getTotalCount()).setRetryCount(info.getCompletedCount());
		dispatch();
	}

	@Override
	public void onProgress(long downloaded, long speed, long percentage) {
		// The three values go to blockSize, downloaded and totalBytes in that order, and status
		// 105 forwards them unchanged to onBackgroundTaskSizeUpdate.
		task.setBlockSize(downloaded).setDownloaded(speed).setTotalBytes(percentage).setStatus(105);
		dispatch();
	}

	@Override
	public void onStatusChanged(int id) {
		task.setStatus(104);
		// Status 104 reports blockSize, fileLength, threadProgress and priority left by earlier
		// events, plus this id as the retry count.
		task.setRetryCount(id);
		dispatch();
	}

	@Override
	public void onConnected() {
		// The only forwarding method that checks for a null listener; it changes no state.
		if(listener != null) {
			listener.onBackgroundTask();
		}
	}

	@Override
	public void onError(DownloadError id) {
		task.setError(id);
		task.setStatus(159);
		dispatch();
	}

	@Override
	public void onFilesReady(ArrayList<String> urls, boolean shuffle) throws Exception {
		listener.onBackgroundTaskFileListReady(urls, shuffle);
	}

	@Override
	public void onProgressPercent(float percent) {
		task.setStatus(170);
		// Only the upper end is clamped: 130 is stored as 100, and a negative value is kept.
		// Status 170 has no dispatch case, and the listener below receives the unclamped value.
		task.setProgress(percent > 100 ? 100 : percent);
		listener.onBackgroundTaskProgress(percent);
	}

	@Override
	public void onSegmentProgress(int id, long a, long b, long c) {
		// A progress of -1 marks a segment update, so that for types 144 and 149 dispatch() calls
		// onBackgroundTaskThreadProgress instead of onBackgroundTaskProgress.
		task.setProgress(-1).setFileLength(a).setBlockSize(b).setTotalBytes(c).setStatus(id);
		dispatch();
	}

	@Override
	public boolean isStopped() {
		return listener.isBackgroundTaskStopped();
	}

	@Override
	public void onDownloadStarted() {
		task.setStatus(101);
		dispatch();
	}

	@Override
	public void onPercent(int id, float percent) {
		// The caller's id picks the dispatch case; for 144, 149 and 150 to 153, the clamped
		// progress goes to onBackgroundTaskProgress.
		task.setProgress(percent > 100 ? 100 : percent).setStatus(id);
		dispatch();
	}

	@Override
	public void onSpeed(float speed) {
		task.setStatus(158);
		task.setProgress(speed > 100 ? 100 : speed);
		dispatch();
	}

	@Override
	public void onServerInfo(String a, String referer, int type) {
		task.setSavePath(a);
		task.setFileName(referer);
		task.setDownloadType(type);
		listener.onBackgroundTaskRedirect(a,referer,type);
	}

	@Override
	public void onAverageSpeed(float v) {
		// Status 160 has no dispatch case; the listener is called directly with the raw value.
		task.setStatus(160);
		task.setProgress(v > 100 ? 100 : v);
		listener.onBackgroundTaskRatioChanged(v);
	}

	@Override
	public void onRetry(int id, boolean however) {
		task.setStatus(143);
		task.setActiveThreads(id).setPaused(however);
		dispatch();
	}

	@Override
	public void onMessage(String name, String referer) {
		// Status 158 is recorded but not dispatched; the listener gets the two names directly.
		task.setStatus(158);
		task.setSavePath(name);
		task.setFileName(referer);
		listener.onBackgroundTaskFileNameChanged(name, referer);
	}

	@Override
	public void onComplete() {
		task.setStatus(106);
		dispatch();
	}

	@Override
	public void onFinished() {
		task.setStatus(107);
		dispatch();
	}

	@Override
	public void onStateChanged(boolean isUnmeteredConnected, boolean inSufficientBandwidth, boolean background) {
		// Needs a non-null DownloadInfo in the state, which only onDownloadInfo sets in this
		// class; the flags are stored on it before the listener is told.
		task.getDownloadInfo().setIgnoreSize(isUnmeteredConnected).setCanResume(inSufficientBandwidth).setMirrored(background);
		listener.onBackgroundTaskNetworkState(isUnmeteredConnected, inSufficientBandwidth, background);
	}

	/**
	 * Turns the current status into one listener call while holding the listener's monitor, so
	 * calls made from here are serialized across threads; direct listener calls elsewhere in this
	 * class are outside that lock. Example: onProgress sets 105, so this calls
	 * onBackgroundTaskSizeUpdate with blockSize, downloaded and totalBytes.
	 */
	public final void dispatch() {
		synchronized (listener) {
			switch (task.getStatus()) {
				case 101:
					listener.onBackgroundTaskStarted();
					break;
				case 102:
					listener.onConnecting();
					break;
				case 103:
					listener.onBackgroundTaskDownloadStart(task.getUrl(), task.getDownloadInfo().getMimeType(), task.getFileLength(), task.isPaused(), task.getSavePath(), task.getFileName(), task.getDownloadType(), task.getMimeType(), task.getEtag(), task.getActiveThreads(), task.getMaxThreads(), task.getTag(), task.getTaskName(), task.getDownloadInfo());
					break;
				case 104:
					listener.onBackgroundTaskInfo(task.getBlockSize(), task.getFileLength(), task.getThreadProgress(), task.getPriority(), task.getRetryCount(), task.getDownloadInfo().getSegmentProgress(), task.getDownloadInfo().getActiveTime(), task.getDownloadInfo().getRemainingMs());
					break;
				case 105:
					listener.onBackgroundTaskSizeUpdate(task.getBlockSize(), task.getDownloaded(), task.getTotalBytes());
					break;
				case 106:
					listener.onBackgroundTaskFinish();
					break;
				case 107:
					listener.onBackgroundTaskCancel();
					break;
				case 144:
				case 149:
					// A negative percent only comes from onSegmentProgress.
					if(task.getProgress() < 0) {
						listener.onBackgroundTaskThreadProgress(task.getStatus(), task.getFileLength(), task.getBlockSize(), task.getTotalBytes());
					} else {
						listener.onBackgroundTaskProgress(task.getStatus(), task.getProgress());
					}
					break;
				case 150:
				case 151:
				case 152:
				case 153:
					listener.onBackgroundTaskProgress(task.getStatus(), task.getProgress());
					break;
				case 158:
					listener.onBackgroundTaskSpeedChanged(task.getProgress());
					break;
				case 159:
					listener.onBackgroundTaskFailure(task.getError());
					break;
				case 131:
					listener.onCreateFile(task.getFileLength(), task.getStartTime());
					break;
				case 139:
					listener.onConnectTorrent(task.getUri());
					break;
				case 143:
					listener.onBackgroundTaskThreadFinished(task.getActiveThreads(), task.isPaused());
					break;
				default:
					// Codes with no case, such as a connect-failure id, are reported only when
					// DownloadUtils.isRetryable accepts them; any other code produces no call.
					if(DownloadUtils.isRetryable(task.getStatus())) {
						listener.onBackgroundTaskError(task.getError(), task.getStatus(), task.getFileLength(), 0);
					}
					break;
			}
		}
	}

	/**
	 * Reports immediately with the caller's v instead of the 0 that dispatch passes, reusing the
	 * file length of an earlier event.
	 */
	@Override
	public void onFailed(DownloadError downloadError, int id, int v) {
		task.setError(downloadError);
		task.setStatus(id);
		listener.onBackgroundTaskError(downloadError, id, task.getFileLength(), v);
	}

	/**
	 * Stores the snapshot and reports it directly rather than through dispatch; the retry-count
	 * argument is the DownloadInfo completed count, not the retryCount field, and
	 * getDownloadInfo() must be non-null.
	 */
	@Override
	public void onStatistics(long downloaded, long speed, TreeMap<Integer, Float> map, long currentChunk, long v, long l) {
		task.setBlockSize(downloaded);
		task.setFileLength(speed);
		task.setThreadProgress(map);
		task.setStatus(104);
		task.getDownloadInfo().setActiveTime(v);
		task.getDownloadInfo().setRemainingMs(l);
		listener.onBackgroundTaskInfo(downloaded, speed, map, task.getPriority(), task.getDownloadInfo().getCompletedCount(), task.getDownloadInfo().getSegmentProgress(), v, l);
	}
}
