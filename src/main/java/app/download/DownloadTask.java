/*
 * Declares a runnable download job that can be paused or canceled and queried for either state. It
 * also declares the callback interface a task uses to report connection progress, metadata,
 * segment lists and failures, and to ask about data-usage and battery limits.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface DownloadTask extends Runnable {

    /**
     * Three fixed mode constants; no method of this interface takes or returns a Mode.
     */
    enum Mode {
        NONE, BROWSER, GRABBER
    }

    void pause();

    void cancel();

    boolean isPaused();

    boolean isCanceled();

    /**
     * Mixes two boolean queries, on data usage and battery, with void notifications for each
     * connection outcome: connecting, connected, failed, paused or canceled.
     */
    interface TaskListener
    {
        boolean isDataUsageExceededLimitInCurrentSession();
        boolean isLowBattery(Context context);
        void onConnecting();
        void onConnectTorrent(String dirName);
        void onConnected(String url, String resUrl, String mimeType, long contentLength, long createDate, boolean supportMulti, String contentName, int contentType, String eTag, String cookie, ArrayList<ThreadInfo> segments, boolean introFile, String introFileName, int infoIndex, String description, int duration, int width, String thumbUrl, boolean thumbs, double progressStart, boolean singleMode, boolean hls, boolean dash, int height, String userAgent, String password, boolean autoRefreshLink, String refUrl, String resType);
        void onCreateFile(long startFile, long directory);
        /**
         * Reports a failure with its DownloadError, together with the response code and content
         * length known at that point.
         */
        void onConnectFailed(DownloadError error, int responseCode, long contentLength);
        void onConnectPaused();
        void onConnectCanceled();
        void onM3u8Connected(List<M3u8Segment> listBlocks, long duration, int totalSegments, String mapFile, int typeResolution, int secondsWatched);
        void onResponse(String message,int initiated,int pipelineId,int statusCode,String requestInitiator,String method,String resUrl,String referrerUrl,String status,String mimeType,long contentLength,boolean supportMulti,String eTag,String contentName,List<M3u8Segment> list,String outputText,boolean forceInsert,String inputText,int sizeLimit,int maxLimit, int continueTime,String acceptLanguage,boolean autoRedirectLink,String refUrl, String resIsJSON);
        void onResourcesNotFetched(int inpType, Set<String> receivedData, boolean isDefaultType);
    }
}
