package app.download;

import acr.browser.lightning.view.FileNameView;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.DownloadConnectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Defers applyConnected until run() is called on the UI thread, capturing every argument at
 * construction.
 */
public final class ConnectedTask implements Runnable {
    /**
     * Keeps the listener, dialog, views and executor reachable until this task is dropped, even
     * after the dialog closes.
     */
    public final DownloadConnectListener listener;
    public final MaterialDialog dialog;
    public final DownloadInfo info;
    public final String url;
    public final String userAgent;
    public final String cookies;
    public final String referer;
    public final String mimeType;
    public final String alternateName;
    public final MaterialEditText nameEdit;
    public final int maxConnections;
    public final int connectTimeout;
    public final int readTimeout;
    public final boolean followRedirects;
    public final double ratio;
    public final boolean secure;
    public final String scheme;
    public final String host;
    public final boolean trustAll;
    public final String path;
    public final String query;
    public final boolean notify;
    public final boolean autoStart;
    public final int priority;
    public final MaterialEditText urlEdit;
    public final View sizeRow;
    public final AppCompatButton primaryButton;
    public final AppCompatButton secondaryButton;
    public final String fileName;
    public final String contentType;
    /**
     * Held by reference, not copied. Edits made to the builder before run() are what
     * applyConnected sees.
     */
    public final StringBuilder urlBuilder;
    public final MaterialEditText savePathEdit;
    public final SeekBar torrentSeekBar;
    public final LinearLayout torrentLayout;
    public final CheckBox torrentCheckBox;
    public final FileNameView fileNameView;
    public final CheckBox checkBox3;
    public final CheckBox checkBox5;
    public final TextView extraLabel;
    public final MaterialBetterSpinner spinner;
    public final LinearLayout sectionLayout1;
    public final LinearLayout sectionLayout2;
    /**
     * Only the holder is captured. applyConnected reads whatever it contains at run time, not at
     * construction.
     */
    public final AtomicReference loaderRef;
    public final FetchCallback fetchCallback;
    /**
     * This task never submits to the executor itself; it only hands it on.
     */
    public final ExecutorService executor;
    public final boolean allowResume;
    public final boolean resumeSupported;
    /**
     * A long, unlike the int fields around it, so lengths past Integer.MAX_VALUE fit.
     */
    public final long totalLength;
    public final int segmentCount;
    public final TextView resumeView;
    public final MaterialProgressBar progressBar;
    public final TextView statusView;
    /**
     * threadList and threads are raw types, so their element types go unchecked until
     * applyConnected uses them.
     */
    public final List threadList;
    public final ArrayList threads;
    public final TextView sizeView;
    public final View leftRow;
    public final View rightRow;

    /**
     * Only stores references. Nothing is validated, so a bad argument surfaces inside
     * applyConnected, if at all.
     */
    public ConnectedTask(DownloadConnectListener listener, MaterialDialog dialog,
            DownloadInfo info,
            String url,
            String userAgent,
            String cookies,
            String referer,
            String mimeType,
            String alternateName,
            MaterialEditText nameEdit,
            int maxConnections,
            int connectTimeout,
            int readTimeout,
            boolean followRedirects,
            double ratio,
            boolean secure,
            String scheme,
            String host,
            boolean trustAll,
            String path,
            String query,
            boolean notify,
            boolean autoStart,
            int priority,
            MaterialEditText urlEdit,
            View sizeRow,
            AppCompatButton primaryButton,
            AppCompatButton secondaryButton,
            String fileName,
            String contentType,
            StringBuilder urlBuilder,
            MaterialEditText savePathEdit,
            SeekBar torrentSeekBar,
            LinearLayout torrentLayout,
            CheckBox torrentCheckBox,
            FileNameView fileNameView,
            CheckBox checkBox3,
            CheckBox checkBox5,
            TextView extraLabel,
            MaterialBetterSpinner spinner,
            LinearLayout sectionLayout1,
            LinearLayout sectionLayout2,
            AtomicReference loaderRef,
            FetchCallback fetchCallback,
            ExecutorService executor,
            boolean allowResume,
            boolean resumeSupported,
            long totalLength,
            int segmentCount,
            TextView resumeView,
            MaterialProgressBar progressBar,
            TextView statusView,
            List threadList,
            ArrayList threads,
            TextView sizeView,
            View leftRow,
            View rightRow) {
        // Every field is final and set exactly once here. The order of these assignments has no
        // effect.
        this.listener = listener;
        this.dialog = dialog;
        this.info = info;
        this.url = url;
        this.userAgent = userAgent;
        this.cookies = cookies;
        this.referer = referer;
        this.mimeType = mimeType;
        this.alternateName = alternateName;
        this.nameEdit = nameEdit;
        this.maxConnections = maxConnections;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.followRedirects = followRedirects;
        this.ratio = ratio;
        this.secure = secure;
        this.scheme = scheme;
        this.host = host;
        this.trustAll = trustAll;
        this.path = path;
        this.query = query;
        this.notify = notify;
        this.autoStart = autoStart;
        this.priority = priority;
        this.urlEdit = urlEdit;
        this.sizeRow = sizeRow;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.fileName = fileName;
        this.contentType = contentType;
        this.urlBuilder = urlBuilder;
        this.savePathEdit = savePathEdit;
        this.torrentSeekBar = torrentSeekBar;
        this.torrentLayout = torrentLayout;
        this.torrentCheckBox = torrentCheckBox;
        this.fileNameView = fileNameView;
        this.checkBox3 = checkBox3;
        this.checkBox5 = checkBox5;
        this.extraLabel = extraLabel;
        this.spinner = spinner;
        this.sectionLayout1 = sectionLayout1;
        this.sectionLayout2 = sectionLayout2;
        this.loaderRef = loaderRef;
        this.fetchCallback = fetchCallback;
        this.executor = executor;
        this.allowResume = allowResume;
        this.resumeSupported = resumeSupported;
        this.totalLength = totalLength;
        this.segmentCount = segmentCount;
        this.resumeView = resumeView;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.threadList = threadList;
        this.threads = threads;
        this.sizeView = sizeView;
        this.leftRow = leftRow;
        this.rightRow = rightRow;
    }

    @Override
    public final void run() {
        // Arguments must follow applyConnected's parameter order. Many neighbours share a type:
        // url through alternateName are all Strings, maxConnections, connectTimeout and
        // readTimeout are ints, and secure and trustAll are booleans. A swap compiles and silently
        // passes the wrong value.
        listener.applyConnected(dialog, info, url, userAgent, cookies, referer, mimeType, alternateName, nameEdit,
                maxConnections, connectTimeout, readTimeout, followRedirects, ratio, secure, scheme, host,
                trustAll, path, query, notify, autoStart, priority, urlEdit, sizeRow, primaryButton,
                secondaryButton, fileName, contentType, urlBuilder, savePathEdit, torrentSeekBar,
                torrentLayout, torrentCheckBox, fileNameView, checkBox3, checkBox5, extraLabel, spinner,
                sectionLayout1, sectionLayout2, loaderRef, fetchCallback, executor, allowResume,
                resumeSupported, totalLength, segmentCount, resumeView, progressBar, statusView,
                threadList, threads, sizeView, leftRow, rightRow);
    }
}
