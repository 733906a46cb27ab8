package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Forwards download events to one DownloadListener3 by recording them in a single reused task
 * record. Most events set a numeric type and then call dispatch(), which picks the listener
 * callback from that type.
 */
public class CallbackWrapper implements DownloadListener2 {
	public final DownloadListener3 listener;

	/**
	 * Shared by every event and never reset, so fields written by an earlier event stay in place
	 * until a later event overwrites them.
	 */
	public final DownloadTask6 task = new DownloadTask6();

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
		task.setType(107);
		dispatch();
	}

	@Override
	public void onConnectFailed(DownloadError error, int id, long filesize) {
		task.setError(error);
		task.setType(id);
		task.setLength(filesize);
		dispatch();
	}

	@Override
	public void onConnectTorrent(String magnet) {
		task.setTorrent(magnet);
		task.setType(139);
		dispatch();
	}

	@Override
	public void onConnecting() {
		task.setType(102);
		dispatch();
	}

	@Override
	public void onCreateFile(long chunkCount, long format) {
		task.setType(131);
		task.setOffset(format).setLength(chunkCount);
		dispatch();
	}

	@Override
	public void onDownloadInfo(String cookie, long bytesPerChunk, long path, boolean referer, String userAgent, String taskName, int type, String fileName, String extra, int androidP, String headers, int mimeType, int requestType, String line, DownloadInfo info) {
		task.setFileLength(bytesPerChunk);
		task.setCookie(cookie);
		task.setEtag(headers);
		task.setRetryCount(mimeType);
		task.setLength(path);
		task.setUrl(userAgent);
		task.setMimeType(taskName);
		task.setDone(referer);
		task.setType(103);
		task.setStatusCode(type);
		task.setContentType(fileName);
		task.setTaskName(extra);
		task.setThread(androidP);
		task.setMaxThreads(requestType);
		task.setFilePath(line);
		task.setDownloadInfo(info);
		task.setRange(info.getTaskId()).setErrorCode(info.getLength());
		dispatch();
	}

	@Override
	public void onProgress(long downloaded, long speed, long percentage) {
		task.setTaskId(downloaded).setSpeed(speed).setTotal(percentage).setType(105);
		dispatch();
	}

	@Override
	public void onErrorCode(int id) {
		task.setType(104);
		task.setErrorCode(id);
		dispatch();
	}

	@Override
	public void onStop() {
		if(listener != null) {
			listener.onStop();
		}
	}

	@Override
	public void onFailed(DownloadError id) {
		task.setError(id);
		task.setType(159);
		dispatch();
	}

	@Override
	public void onUrls(ArrayList<String> urls, boolean shuffle) throws Exception {
		listener.onUrls(urls, shuffle);
	}

	@Override
	public void onProgressPercent(float percent) {
		task.setType(170);
		task.setProgress(percent > 100 ? 100 : percent);
		listener.onProgressPercent(percent);
	}

	@Override
	public void onSegmentUpdate(int id, long a, long b, long c) {
		// A progress of -1 marks a segment update, so that for types 144 and 149 dispatch() calls
		// onSegmentUpdate instead of onPercent.
		task.setProgress(-1).setLength(a).setTaskId(b).setTotal(c).setType(id);
		dispatch();
	}

	@Override
	public boolean isPaused() {
		return listener.isPaused();
	}

	@Override
	public void onStart() {
		task.setType(101);
		dispatch();
	}

	@Override
	public void onPercent(int id, float percent) {
		// Values above 100 are clamped, so 120 is stored as 100; negative values pass through
		// unchanged.
		task.setProgress(percent > 100 ? 100 : percent).setType(id);
		dispatch();
	}

	@Override
	public void onSpeedChanged(float speed) {
		task.setType(158);
		task.setProgress(speed > 100 ? 100 : speed);
		dispatch();
	}

	@Override
	public void onRedirect(String a, String referer, int type) {
		task.setUrl(a);
		task.setMimeType(referer);
		task.setStatusCode(type);
		listener.onRedirect(a,referer,type);
	}

	@Override
	public void onSpeedLimit(float v) {
		task.setType(160);
		task.setProgress(v > 100 ? 100 : v);
		listener.onSpeedLimit(v);
	}

	@Override
	public void onThreadState(int id, boolean however) {
		task.setType(143);
		task.setThread(id).setDone(however);
		dispatch();
	}

	@Override
	public void onFileNameChanged(String name, String referer) {
		task.setType(158);
		task.setUrl(name);
		task.setMimeType(referer);
		listener.onFileNameChanged(name, referer);
	}

	@Override
	public void onComplete() {
		task.setType(106);
		dispatch();
	}

	@Override
	public void onCanceled() {
		task.setType(107);
		dispatch();
	}

	@Override
	public void onNetworkStateChanged(boolean isUnmeteredConnected, boolean inSufficientBandwidth, boolean background) {
		task.getNetwork().setDataLimited(isUnmeteredConnected).setLowBattery(inSufficientBandwidth).setRoaming(background);
		listener.onNetworkStateChanged(isUnmeteredConnected, inSufficientBandwidth, background);
	}

	/**
	 * Holds the listener's monitor so that callbacks made through dispatch() on the same listener
	 * never run at the same time. The task fields are read inside the lock.
	 */
	public final void dispatch() {
		synchronized (listener) {
			switch (task.getType()) {
				case 101:
					listener.onStart();
					break;
				case 102:
					listener.onConnecting();
					break;
				case 103:
					listener.onStarted(task.getUrl(), task.getNetwork().getContentType(), task.getLength(), task.getDone(), task.getDirectory(), task.getThreadCount(), task.getAcceptRanges(), task.getCookie(), task.getReferer(), task.getThread(), task.getHeaders(), task.getSavePath(), task.getStatusCode(), task.getNetwork());
					break;
				case 104:
					listener.onSegments(task.getTaskId(), task.getLength(), task.getSegments(), task.getPaused(), task.getFileNameWithSuffix(), task.getNetwork().getSpeedLimit(), task.getNetwork().getChunkCount(), task.getNetwork().getStartOffset());
					break;
				case 105:
					listener.onProgressUpdate(task.getTaskId(), task.getDownloaded(), task.getSpeed());
					break;
				case 106:
					listener.onComplete();
					break;
				case 107:
					listener.onCanceled();
					break;
				case 144:
				case 149:
					// A negative percent only comes from onSegmentUpdate.
					if(task.getPercent() < 0) {
						listener.onSegmentUpdate(task.getType(), task.getLength(), task.getTaskId(), task.getSpeed());
					} else {
						listener.onPercent(task.getType(), task.getPercent());
					}
					break;
				case 150:
				case 151:
				case 152:
				case 153:
					listener.onPercent(task.getType(), task.getPercent());
					break;
				case 158:
					listener.onSpeedChanged(task.getPercent());
					break;
				case 159:
					listener.onError(task.getError());
					break;
				case 131:
					listener.onCreateFile(task.getLength(), task.getOffset());
					break;
				case 139:
					listener.onConnectTorrent(task.getTorrent());
					break;
				case 143:
					listener.onThreadState(task.getThread(), task.getDone());
					break;
				default:
					// Types with no case are dropped unless they are retryable; those are
					// forwarded with a final argument of 0.
					if(DownloadUtils.isRetryable(task.getType())) {
						listener.onRetry(task.getError(), task.getType(), task.getLength(), 0);
					}
					break;
			}
		}
	}

	@Override
	public void onRetry(DownloadError downloadError, int id, int v) {
		task.setError(downloadError);
		task.setType(id);
		listener.onRetry(downloadError, id, task.getLength(), v);
	}

	@Override
	public void onSegments(long downloaded, long speed, TreeMap<Integer, Float> map, long currentChunk, long v, long l) {
		task.setTaskId(downloaded);
		task.setLength(speed);
		task.setSegments(map);
		task.setType(104);
		task.getNetwork().setAvailableBytes(v);
		task.getNetwork().setTotalBytes(l);
		listener.onSegments(downloaded, speed, map, task.getPaused(), task.getFileNameWithSuffix(), task.getNetwork().getSpeedLimit(), v, l);
	}
}
