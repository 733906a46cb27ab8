/*
 * Captures a full set of download-preview arguments in final fields and, when run, passes them
 * unchanged to DownloadDialogs.showPreviewBottomSheetWithTile. Any code that accepts a Runnable
 * can execute it later. Every field is set once in the constructor and is only read after that, so
 * the arguments cannot change between posting and running. No checks are made, so null strings, a
 * null map or null callbacks reach the dialog call exactly as given.
 */
package app.download;

import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.view.IDMDownloadListener;

import android.app.Activity;

import java.util.Map;

/**
 * Holds every argument of DownloadDialogs.showPreviewBottomSheetWithTile so the call can be posted and run later,
 * unchanged.
 */
public final class DownloadRunnable implements Runnable {
    public final Activity activity;
    public final boolean confirm;
    public final String url;
    public final String mimeType;
    public final String userAgent;
    public final String contentLength;
    public final String fileName;
    public final Map headers;
    public final RequestType requestType;
    public final boolean privateMode;
    public final String referer;
    public final ResultCallback resultCallback;
    public final ResultCallback cancelCallback;
    public final boolean showDialog;
    public final IDMDownloadListener downloadListener;
    public final AdBlock adBlock;
    public final boolean resume;
    public final boolean background;

    /**
     * Parameter order matches showPreviewBottomSheetWithTile, with activity last. Keep both in step: several
     * neighbouring booleans and strings would swap silently.
     */
    public DownloadRunnable(boolean confirm, String url, String mimeType, String userAgent, String contentLength, String fileName, Map headers, RequestType requestType, boolean privateMode, String referer, ResultCallback resultCallback, ResultCallback cancelCallback, boolean showDialog, IDMDownloadListener iDMDownloadListener, AdBlock adBlock, boolean resume, boolean background, Activity activity) {
        this.confirm = confirm;
        this.url = url;
        this.mimeType = mimeType;
        this.userAgent = userAgent;
        this.contentLength = contentLength;
        this.fileName = fileName;
        this.headers = headers;
        this.requestType = requestType;
        this.privateMode = privateMode;
        this.referer = referer;
        this.resultCallback = resultCallback;
        this.cancelCallback = cancelCallback;
        this.showDialog = showDialog;
        // Stored under a different name than its constructor parameter; run passes it in the
        // listener slot.
        this.downloadListener = iDMDownloadListener;
        this.adBlock = adBlock;
        this.resume = resume;
        this.background = background;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Fields are forwarded in the constructor's parameter order, so any change to the call's
        // signature must be mirrored both here and in the constructor.
        DownloadDialogs.showPreviewBottomSheetWithTile(this.confirm, this.url, this.mimeType, this.userAgent, this.contentLength, this.fileName, this.headers, this.requestType, this.privateMode, this.referer, this.resultCallback, this.cancelCallback, this.showDialog, this.downloadListener, this.adBlock, this.resume, this.background, this.activity);
    }
}
