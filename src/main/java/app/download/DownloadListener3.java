/*
 * Declares the callbacks a background download task reports to and the queries it makes of its
 * host: lifecycle events (prepare, start, connecting, finish, cancel, failure), overall and
 * per-thread size, speed and progress updates, redirects, file-list and file-name changes, and
 * checks for a stop request, low battery and the session data limit.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.TreeMap;

public interface DownloadListener3 {
    /**
     * Unlike onBackgroundTaskFailure, which takes only the error, this report also carries a
     * numeric code, a size and a percentage.
     */
    void onBackgroundTaskError(DownloadError error, int code, long size, int percent);

    void onBackgroundTaskInfo(
            long downloadedSize,
            long downloadInfoSize,
            TreeMap<Integer, Float> threadStartTime,
            int threadCount,
            int finishedThreadCount,
            int failedThreadCount,
            long startTime,
            long endTime
    );

    /**
     * Overall progress; the overload taking an int and a float reports progress for one thread
     * index.
     */
    void onBackgroundTaskProgress(float progress);

    DownloadInfo getDownloadInfo();

    boolean isBackgroundTaskStopped();

    void onBackgroundTaskNetworkState(
            boolean connected,
            boolean wifi,
            boolean metered
    );

    void onConnectTorrent(String uri);

    void onConnecting();

    void onBackgroundTaskStarted();

    void onBackgroundTaskSizeUpdate(
            long downloaded,
            long total,
            long speed
    );

    void onBackgroundTask();

    void onBackgroundTaskThreadProgress(
            int threadIndex,
            long start,
            long end,
            long finished
    );

    void onBackgroundTaskSpeedChanged(float speed);

    void onBackgroundTaskFinish();

    void onBackgroundTaskDownloadStart(
            String url,
            String fileName,
            long size,
            boolean resumable,
            String path,
            String mimeType,
            int threadCount,
            String userAgent,
            String referer,
            int retryCount,
            int timeout,
            String cookie,
            String tag,
            DownloadInfo downloadInfo
    );

    void onBackgroundTaskCancel();

    void onBackgroundTaskRedirect(
            String oldUrl,
            String newUrl,
            int responseCode
    );

    void onBackgroundTaskRatioChanged(float ratio);

    void onBackgroundTaskFailure(DownloadError error);

    /**
     * Declared to throw Exception, so callers must catch or propagate checked failures from the
     * implementation.
     */
    void onBackgroundTaskFileListReady(ArrayList<String> files, boolean selectAll) throws Exception;

    void onCreateFile(long fileSize, long availableSpace);

    void onBackgroundTaskThreadFinished(int threadIndex, boolean success);

    void onBackgroundTaskFileNameChanged(String oldName, String newName);

    void onBackgroundTaskProgress(int threadIndex, float progress);

    void onBackgroundTaskPrepare();

    /**
     * Takes a Context so the implementation can query Android system state.
     */
    boolean isLowBattery(Context context);

    boolean isDataUsageExceededLimitInCurrentSession();
}
