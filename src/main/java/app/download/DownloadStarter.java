package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.DownloadConnectListener;

import java.util.List;

/**
 * Defers applyOptions until run() is called, capturing every argument at construction.
 */
public final class DownloadStarter implements Runnable {
        public final DownloadConnectListener listener;
        
        public final List items;
        public final DownloadInfo info;
        public final String url;
        public final CheckBox resumeBox;
        public final CheckBox wifiOnlyBox;
        public final CheckBox notifyBox;
        public final CheckBox sslBox;
        public final CheckBox scheduleBox;
        public final SeekBar threadSeekBar;
        /**
         * threadCount, bufferSize and speedLimit are all int, so passing them in the wrong order
         * compiles without error. Keep them matched to applyOptions's parameter order.
         */
        public final int threadCount;
        public final String directory;
        public final int bufferSize;
        public final int speedLimit;
        public final MaterialDialog dialog;

        public DownloadStarter(DownloadConnectListener listener, List items, DownloadInfo info, String url,
                CheckBox resumeBox, CheckBox wifiOnlyBox, CheckBox notifyBox, CheckBox sslBox, CheckBox scheduleBox,
                SeekBar threadSeekBar, int threadCount, String directory, int bufferSize, int speedLimit,
                MaterialDialog dialog) {
            this.listener = listener;
            this.items = items;
            this.info = info;
            this.url = url;
            this.resumeBox = resumeBox;
            this.wifiOnlyBox = wifiOnlyBox;
            this.notifyBox = notifyBox;
            this.sslBox = sslBox;
            this.scheduleBox = scheduleBox;
            this.threadSeekBar = threadSeekBar;
            this.threadCount = threadCount;
            this.directory = directory;
            this.bufferSize = bufferSize;
            this.speedLimit = speedLimit;
            this.dialog = dialog;
        }

        @Override
        public final void run() {
            // The checkboxes and seek bar are read by applyOptions when run() executes, not when
            // this object is created.
            listener.applyOptions(items, info, url, resumeBox, wifiOnlyBox, notifyBox, sslBox, scheduleBox,
                    threadSeekBar, threadCount, directory, bufferSize, speedLimit, dialog);
        }
    }
