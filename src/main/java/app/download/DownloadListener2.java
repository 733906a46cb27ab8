/*
 * Declares the callbacks through which a download reports connection, retries, per-segment and
 * overall progress, speed, errors and completion. It also declares three boolean queries an
 * implementation answers about battery level, stopped state and data usage, plus torrent and
 * file-list hooks.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Interface for download events.
 */
public interface DownloadListener2 {

  void onConnecting();

  void onFailed(DownloadError error, int downloadTaskId, int threadId);

  void onConnectFailed(DownloadError error, int downloadTaskId, long threadId);

  void onRetry(int count, boolean willRetry);

  void onSegmentProgress(int segmentId, long progress, long completedSize, long totalSize);

  void onSpeed(float speed);

  void onAverageSpeed(float speed);

  void onDownloadStarted();

  void onFinished();

  void onError(DownloadError error);

  void onComplete();

  void onProgressPercent(float percent);

  void onPercent(int thread, float percent);

  void onConnectCanceled();

  void onStateChanged(boolean paused, boolean resumed, boolean finished);

  void onStatusChanged(int inProgressStatus);

  /**
   * Delivers fifteen values in one call, ending with the library's DownloadInfo object.
   */
  void onDownloadInfo(String url, long urlSize, long totalSize, boolean escapedUrl,
      String headerMimeType, String filename, int metaRedirectCount, String charset,
      String contentType, int numRetries, String extraInfo, int threadCount, int flags,
      String subType, DownloadInfo downloadInfo);

  void onProgress(long offset, long bytesSoFar, long totalSize);

  /**
   * The progress map is a TreeMap, so its Integer keys iterate in ascending order.
   */
  void onStatistics(
      long bytesDownloaded,
      long bytesUploaded,
      TreeMap<Integer,Float> progress,
      long elapsedTime,
      long totalTime,
      long remainingTime);

  void onServerInfo(String host, String headerMimeType, int port);

  void onConnected();

  void onMessage(String tag, String message);

  void onCreateFile(long minChunkSize, long minFreeStorage);

  /**
   * Receives an Android Context, which an implementation can use to query system state.
   */
  boolean isLowBattery(Context context);

  boolean isStopped();

  boolean isDataUsageExceededLimitInCurrentSession();

  void onConnectTorrent(String magnetUri);

  /**
   * Declared to throw any Exception, so every caller must catch or propagate it.
   */
  void onFilesReady(ArrayList<String> files, boolean isFull) throws Exception;
}
