package idm.internet.download.manager;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.TorrentLoader;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;

/**
 * Runnable that copies a finished connection result into the open add-download dialog. Every field
 * is final and captured at construction, so the values shown are those the connection produced,
 * whatever it does afterwards.
 */
public class DownloadStartTask implements Runnable {

    public final String                URL;
    public final String                referer;
    public final String                cookie;
    public final String                userAgent;
    public final String                headerValue;
    public final String                alternateName;
    public final int                   type;
    public final int                   status;
    public final int                   progress;
    public final boolean               resumable;
    public final double                speed;
    public final boolean               autoStart;
    public final String                fileName;
    public final String                savePath;
    public final boolean               complete;
    public final String                description;
    public final String                mimeType;
    public final boolean               torrent;
    public final boolean               bookmarked;
    public final int                   maxThreads;
    public final String                suggestedName;
    public final String                contentType;
    public final boolean               canResume;
    public final long                  totalSize;
    public final int                   retries;
    public final ArrayList<ThreadInfo> threadInfos;

    public final ConnectListener listener;

    public DownloadStartTask(ConnectListener listener, String URL, String referer, String cookie, String userAgent,
                             String headerValue, String alternateName, int type, int status, int progress,
                             boolean resumable, double speed, boolean autoStart, String fileName, String savePath,
                             boolean complete, String description, String mimeType, boolean torrent, boolean bookmarked,
                             int maxThreads, String suggestedName, String contentType, boolean canResume, long totalSize,
                             int retries, ArrayList<ThreadInfo> threadInfos) {
        this.listener = listener;
        this.URL = URL;
        this.referer = referer;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.headerValue = headerValue;
        this.alternateName = alternateName;
        this.type = type;
        this.status = status;
        this.progress = progress;
        this.resumable = resumable;
        this.speed = speed;
        this.autoStart = autoStart;
        this.fileName = fileName;
        this.savePath = savePath;
        this.complete = complete;
        this.description = description;
        this.mimeType = mimeType;
        this.torrent = torrent;
        this.bookmarked = bookmarked;
        this.maxThreads = maxThreads;
        this.suggestedName = suggestedName;
        this.contentType = contentType;
        this.canResume = canResume;
        this.totalSize = totalSize;
        this.retries = retries;
        this.threadInfos = threadInfos;
    }


    @Override
    public void run() {

        try {

            // The pending flag is cleared first and outside the dialog check, so it is reset even
            // when the dialog has already closed and no view is touched.
            Downloader.setPending(listener.downloader, false);

            // Views are updated only while the dialog is showing; a result arriving after
            // dismissal is dropped, apart from the pending flag above.
            if (listener.dialog != null && listener.dialog.isShowing()) {

                listener.info.setUrl(URL).setReferer(referer);

                listener.info.setCookie(cookie);
                listener.info.setUserAgent(userAgent);
                listener.info.setHeaderValue(headerValue);

                // An empty alternate name keeps the name already in the info and in the name field
                // instead of blanking them.
                if (!TextUtils.isEmpty(alternateName)) {
                    listener.info.setAlternateName(alternateName);
                    listener.nameField.setTextProgrammatically(alternateName);
                }

                listener.info.setType(type).setStatus(status).setProgress(progress).setResumable(resumable).setSpeed(speed)
                        .setAutoStart(autoStart).setFileName(fileName).setSavePath(savePath).setCompleted(complete)
                        .setDescription(description).setMimeType(mimeType);

                listener.info.setTorrent(torrent).setBookmarked(bookmarked).setMaxThreads(maxThreads);

                listener.urlField.setTextProgrammatically(URL);

                // The info layout is shown only when the info reports progress to display, and is
                // removed from layout otherwise.
                Downloader.setViewVisibility(listener.infoLayout, listener.info.isShowingProgress() ? View.VISIBLE : View.GONE);

                // Torrent links are handed to a TorrentLoader instead of the regular connection views
                if (DownloadUtils.isTorrentSupported() &&
                            ((!DownloadUtils.isEmpty(suggestedName)) && (suggestedName.toLowerCase().endsWith(".torrent")) ||
                            (!DownloadUtils.isEmpty(contentType)) && (contentType.equalsIgnoreCase("application/x-bittorrent")))) {

                    // The torrent is built only once per info; on later runs the trackers are
                    // reused and only the button states and the loader task are reset.
                    if (!listener.info.isTorrentLoaded()) {

                        Torrent torrent = new Torrent();
                        torrent.setDownloadDir(DownloadUtils.getSettings(listener.downloader.getApplicationContext()).getSavePath());

                        listener.info.setTorrentInfo(DownloadUtils.resolveFolder(listener.downloader.getApplicationContext(),
                                listener.sourceUri.toString(),8, false));

                        listener.torrentNameField.setTextProgrammatically(listener.info.getTorrentName());

                        listener.info.attachTorrent(torrent);

                        // The bar is set from the info's progress value, so the percent comes from
                        // the loaded torrent rather than from the progress field of this task.
                        listener.progressBar.setProgress(DownloadUtils.calculatePercent(listener.info.getProgressValue(), true));

                        listener.torrentRow.setVisibility(View.VISIBLE);
                        listener.checkBox.setChecked(listener.info.getTorrentInfo().isSelected());
                        listener.checkBox.setVisibility(View.VISIBLE);
                    }

                    // In torrent mode the name is fixed and the speed, size and action buttons are
                    // hidden, because the loader task fills in these details.
                    listener.fileNameView.setEnabled(false);
                    listener.speedView.setVisibility(View.GONE);
                    listener.sizeView.setVisibility(View.GONE);
                    listener.chooseButton.setVisibility(View.GONE);
                    listener.cancelButton.setVisibility(View.GONE);
                    listener.openButton.setVisibility(View.GONE);
                    listener.pauseButton.setVisibility(View.GONE);

                    // Any earlier loader is cancelled before the new one is stored, so at most one
                    // loader task is held in taskRef at a time.
                    if (listener.taskRef.get() != null) listener.taskRef.get().cancel();
                    TorrentLoader task = new TorrentLoader(listener.downloader, listener.info.getUrl(),
                            listener.info.getReferer(), listener.info.getTorrentInfo().getTrackers(),
                            listener.threads, listener.info.getSavePath());
                    listener.taskRef.set(task);
                    // A rejected or failing submit is reported only if the user has not cancelled
                    // the dialog; otherwise it passes silently.
                    try {
                        listener.executor.execute(task);
                    } catch (Throwable e) {
                        if (!listener.dialog.isCancelled()) {
                            DownloadUtils.showMessage(listener.downloader.getApplicationContext(), e.getMessage());
                        }
                    }

                } else {

                    listener.torrentRow.setVisibility(View.GONE);
                    listener.checkBox.setVisibility(View.GONE);
                    listener.fileNameView.setEnabled(true);
                    listener.speedView.setVisibility(View.VISIBLE);
                    listener.sizeView.setVisibility(View.VISIBLE);
                    listener.chooseButton.setVisibility(View.VISIBLE);
                    listener.cancelButton.setVisibility(View.VISIBLE);
                    listener.openButton.setVisibility(View.VISIBLE);

                    // The pause button is shown only when no MIME type is known.
                    if (DownloadUtils.isEmpty(listener.info.getMimeType())) {
                        listener.pauseButton.setVisibility(View.VISIBLE);
                    } else {
                        listener.pauseButton.setVisibility(View.GONE);
                    }

                    listener.urlField.setEnabled(true);
                    listener.nameField.setEnabled(true);

                    // Range support and seeking are switched on before the size text is built,
                    // because setSizeText reads isSeekable.
                    listener.info.setRangeSupport(true,false);
                    listener.info.setSeekable(true);

                    listener.info.setCanResume(canResume);
                    listener.info.setTotalSize(totalSize);
                    listener.info.setResumeSupported(canResume);
                    listener.info.setContentType(contentType);
                    listener.info.setRetries(retries);

                    // The list is cleared before refilling, so thread entries never carry over
                    // from an earlier connect; a null threadInfos leaves it empty.
                    listener.threadList.clear();

                    if (threadInfos != null) {
                        for (ThreadInfo threadInfo : threadInfos) {
                            // Each thread is stamped with the info's key so it belongs to this
                            // download.
                            threadInfo.setKey(listener.info.getKey());
                            listener.threadList.add(threadInfo);
                        }
                    }

                    AppUtils.setSizeText(listener.sizeText,
                            listener.info.getTotalBytes(),
                            listener.info.getDownloadedBytes(threadInfos),
                            threadInfos != null ? threadInfos.size() : 0, listener.info.isSeekable());

                    // The yes or no answer is placed inside a coloured font tag and the whole
                    // string is parsed as HTML, so the R.string.link_resume text has to accept
                    // HTML.
                    if (canResume) {
                        listener.resumeText.setText(Html.fromHtml(listener.downloader.getString(R.string.link_resume,
                                "<font color='" + DownloadUtils.getAccentColor(listener.downloader.getApplicationContext()) + "'>" +
                                        listener.downloader.getString(R.string.action_yes) + "</font>")));
                    } else {
                        listener.resumeText.setText(Html.fromHtml(listener.downloader.getString(R.string.link_resume,
                                "<font color='" + DownloadUtils.getMutedColor(listener.downloader.getApplicationContext()) + "'>" +
                                        listener.downloader.getString(R.string.action_no) + "</font>")));
                    }

                    listener.warningView.setVisibility(View.GONE);
                    listener.errorText.setText("");
                    // The tag is cleared along with the text, so a stale tag no longer marks the
                    // error text as a retryable error.
                    listener.errorText.setTag("");
                    listener.errorText.setVisibility(View.GONE);

                    String nameField = listener.fileNameView.getFileNameWithExtension();

                    // An empty name takes the suggested name whole. A typed name with no dot takes
                    // the suggested extension, for example "report" with "file.pdf" gives
                    // "report.pdf". A suggested name without a dot leaves the typed name
                    // unchanged.
                    if (nameField.length() <= 0) {
                        listener.fileNameView.setFileName(suggestedName);
                    } else {
                        if (!nameField.contains(".") && suggestedName.contains(".")) {
                            listener.fileNameView.setFileName(nameField + suggestedName.substring(suggestedName.lastIndexOf('.')));
                        }
                    }

                    // Only the first thread, if any, is passed for display.
                    Downloader.updateViews(listener.downloader, listener.contentView,
                            listener.footerView, listener.info, threadInfos != null  && threadInfos.size() > 0 ? threadInfos.get(0) : null);

                    // The labels switch to start and add once the connection has succeeded.
                    listener.dialog.setPositiveLabel(listener.downloader.getString(R.string.start))
                            .setNegativeLabel(listener.downloader.getString(R.string.add));
                }
            }
        } catch (Throwable ignored) {}
    }
}
