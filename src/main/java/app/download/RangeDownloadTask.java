/*
 * Downloads one range of a file over HTTP as one thread of a multi-thread download. The base class
 * drives the request and calls back into this task for headers, the content length, the status
 * code and retry decisions. Progress is written to the shared DownloadStore, keyed by the download
 * key and the thread id. At thread start and thread end the task also asks the listener to
 * schedule the next task. Call setRangeSupported before the request runs, because the Range header
 * depends on it.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RangeDownloadTask extends ThreadTask {

    public boolean rangeSupported = false;
    public final DownloadStore store;
    public int statusCode = 0;
    public long contentLength = 0L;
    public int index = -1;
    public int retryCount = 0;

    public RangeDownloadTask(Context context,
                             DownloadInfo downloadInfo,
                             int threadIndex,
                             final ThreadInfo threadInfo,
                             DownloadStore store,
                             ThreadTask.ThreadListener resourceListener, String key) {
        super(context, downloadInfo, threadIndex, threadInfo, resourceListener, key);
        this.store = store;
        // The thread id doubles as the task index, and copy() uses it to read this thread's info
        // back from the store.
        this.index = threadInfo.getId();
        this.contentLength = threadInfo.getLength();
        this.retryCount = 0;
    }

    @Override
    public boolean isRangeSupported() {
        return rangeSupported;
    }

    @Override
    public Map<String, String> getHeaders(ThreadInfo threadInfo, boolean rangeSupported) {
        Map<String, String> headers = new HashMap<>();
        // Resumes from the already finished bytes: with start 1000, finished 200 and end 1999, the
        // range becomes "bytes=1200-1999".
        long start = threadInfo.getStart() + threadInfo.getFinished();
        long end = threadInfo.getEnd();
        if (start > 0 || end > 0) {
            // An open-ended range is used when the server supports ranges but no end is known, or
            // when ranges are not supported and some bytes are already done. When start and end
            // are both 0, no Range header is sent.
            if (rangeSupported && end > 0) {
                headers.put("Range", "bytes=" + start + "-" + end);
            } else if (start > 0 || !isRangeSupported()) {
                headers.put("Range", "bytes=" + start + "-");
            }
        }
        // 请求不压缩的原始数据
        headers.put("Accept-Encoding", "identity");
        return headers;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public ThreadTask setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    @Override
    public boolean shouldRetry() {
        // Each call uses up one retry: the first two calls return true and the third returns
        // false. copy() carries the count over, so the limit holds across copies.
        int maxRetry = 2;
        retryCount++;
        return retryCount <= maxRetry;
    }

    @Override
    public ThreadTask setContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    @Override
    public RangeDownloadTask copy() {
        // Reads the thread info again from the store rather than reusing the old one, so the copy
        // resumes from the last recorded progress.
        RangeDownloadTask task = new RangeDownloadTask(getContext(), downloadInfo, threadIndex,
                store.getThreadInfo(downloadInfo.getKey(), index),
                store, listener, key
        );
        // The copy starts with rangeSupported set to false, so it has to be set again before the
        // copy runs.
        task.retryCount = this.retryCount;
        return task;
    }

    public RangeDownloadTask setRangeSupported(boolean supported) {
        this.rangeSupported = supported;
        return this;
    }

    @Override
    public void onThreadStart(ThreadInfo threadInfo, DownloadInfo statusInfo) {
        //更新DownloadThread的起始位置记录
        store.updateThreadFinished(
                threadInfo.getKey(),
                threadInfo.getId(),
                threadInfo.getFinished(),
                statusInfo != null ? statusInfo.getActiveTime() : 0L);
        listener.scheduleNext();
    }

    @Override
    public void onThreadProgress(ThreadInfo threadInfo, DownloadInfo statusInfo) {
        // do nothing
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void onThreadEnd(ThreadInfo threadInfo, DownloadInfo statusInfo) {
        // Skips threads that the store already marks as finished, so a repeated end callback
        // neither overwrites the record nor schedules another task.
        if (!store.isThreadFinished(threadInfo.getKey(), threadInfo.getId())) {
            store.updateThreadInfo(threadInfo, statusInfo);
            listener.scheduleNext();
        }
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public int getSuccessCode() {
        // A successful range request must answer with 206 Partial Content, not 200.
        return HttpURLConnection.HTTP_PARTIAL;
    }
}
