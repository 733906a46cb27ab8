/*
 * Applies the result of a connection attempt to the download dialog held by a ConnectListener, as
 * a Runnable whose run clears the downloader's pending flag and then does nothing more unless the
 * dialog exists and is showing. It copies the constructor values into the listener's info and then
 * picks one of two view layouts. When torrents are supported and the suggested name or content
 * type marks a torrent (for example movie.TORRENT matches, because the name is lowercased first),
 * it switches to torrent mode and submits a TorrentLoader on the listener's executor. Otherwise it
 * restores the regular views, refills the listener's shared thread list from the given thread
 * infos, and updates the size, resume and name displays. Any Throwable is swallowed, so a dialog
 * updated only partly is left as it is.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import com.afollestad.materialdialogs.DialogAction;

import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.TorrentLoader;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;

/**
 * Holds one snapshot of connection results in final fields; run() changes only the listener's
 * state and the ThreadInfo objects it is given.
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
    /**
     * May be null, which run() treats as an empty list; the listed objects are rekeyed and shared
     * with the listener's list, not copied.
     */
    public final ArrayList<ThreadInfo> threadInfos;

    /**
     * Supplies the dialog, its views, the info being edited, the executor, the loader reference
     * and the shared thread list that run() reads and writes.
     */
    public final ConnectListener listener;

    /**
     * Only stores its arguments, without checks; all work happens in run().
     */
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

            // This runs before the dialog check, so the flag is cleared even when the dialog is
            // gone.
            Downloader.setPending(listener.downloader, false);

            // A null or dismissed dialog makes the rest of the run a no-op.
            if (listener.dialog != null && listener.dialog.isShowing()) {

                listener.info.setUrl(URL).setSourceName(referer);

                listener.info.setTag(cookie);
                listener.info.setName(userAgent);
                listener.info.setMetaInfo(headerValue);

                // A null or empty alternate name leaves both the info's referer and the first text
                // field untouched.
                if (!TextUtils.isEmpty(alternateName)) {
                    listener.info.setReferer(alternateName);
                    listener.editText1.setTextProgrammatically(alternateName);
                }

                // Values reach the info by position in this chain, so the setter name, not the
                // field name, decides where each one lands: type goes to setPriority, status to
                // setMode, progress to setStreamType, and so on to mimeType in
                // setResponseHeadersJson.
                listener.info.setPriority(type).setMode(status).setStreamType(progress).setPostConvert(resumable).setDuration(speed)
                        .setSegmented(autoStart).setMetadataJson(fileName).setHeadersJson(savePath).setConfirmed(complete)
                        .setInitialUrl(description).setResponseHeadersJson(mimeType);

                listener.info.setLive(torrent).setConverting(bookmarked).setTotalCount(maxThreads);

                listener.editText2.setTextProgrammatically(URL);

                // The info layout is shown only when the info is confirmed, and is removed from
                // layout otherwise.
                Downloader.setViewVisibility(listener.view1, listener.info.isConfirmed() ? View.VISIBLE : View.GONE);

                // Torrent links are handed to a TorrentLoader instead of the regular connection views
                if (DownloadUtils.isTorrentSupported() &&
                            ((!DownloadUtils.isEmpty(suggestedName)) && (suggestedName.toLowerCase().endsWith(".torrent")) ||
                            (!DownloadUtils.isEmpty(contentType)) && (contentType.equalsIgnoreCase("application/x-bittorrent")))) {

                    // The torrent is built only once per info; on later runs the folder and torrent
                    // are kept and only the view states and the loader task are reset.
                    if (!listener.info.isTorrentInfo()) {

                        // The sequential-download setting decides whether the new torrent starts
                        // active, and checkBox6 mirrors that flag below.
                        Torrent torrent = new Torrent();
                        torrent.setActive(DownloadUtils.getSettings(listener.downloader.getApplicationContext()).isSequentialDownload());

                        // The folder is resolved from the listener's builder text and then shown
                        // in the third text field.
                        listener.info.setFolder(DownloadUtils.resolveFolder(listener.downloader.getApplicationContext(),
                                listener.builder.toString(),8, false));

                        listener.editText3.setTextProgrammatically(listener.info.getFolder());

                        listener.info.setTorrent(torrent);

                        // The bar is set from the info's upload limit, not from the progress field of
                        // this task.
                        listener.seekBar2.setProgress(DownloadUtils.calculatePercent(listener.info.getUploadLimit(), true));

                        listener.layout1.setVisibility(View.VISIBLE);
                        // Reads the flag back from the torrent stored on the info, so the box
                        // matches the value just set.
                        listener.checkBox6.setChecked(listener.info.getTorrent().isActive());
                        listener.checkBox6.setVisibility(View.VISIBLE);
                    }

                    // In torrent mode the name is fixed and the regular options are hidden, because
                    // the loader task fills in these details.
                    listener.fileNameView.setEnabled(false);
                    listener.checkBox3.setVisibility(View.GONE);
                    listener.checkBox5.setVisibility(View.GONE);
                    listener.textView1.setVisibility(View.GONE);
                    listener.spinner.setVisibility(View.GONE);
                    listener.layout2.setVisibility(View.GONE);
                    listener.layout3.setVisibility(View.GONE);

                    // Any earlier loader is cancelled before the new one is stored, so at most one
                    // loader task is held in the reference at a time.
                    if (listener.reference.get() != null) ((TorrentLoader) listener.reference.get()).cancel();
                    // The loader takes the info's URL, best name and the torrent's directory path,
                    // and reports through the listener's callback.
                    TorrentLoader task = new TorrentLoader(listener.downloader, listener.info.getUrl(),
                            listener.info.getBestName(), listener.info.getTorrent().getDirPath(),
                            listener.callback, listener.info.isTrackable());
                    // The task is stored before it is submitted, so a later run can still cancel
                    // it even if execute throws below.
                    listener.reference.set(task);
                    // A rejected or failing submit is reported only while the dialog is showing;
                    // otherwise it passes silently.
                    try {
                        listener.executor.execute(task);
                    } catch (Throwable e) {
                        // The dialog is known to be non-null here from the outer check.
                        if (listener.dialog.isShowing()) {
                            DownloadUtils.showMessage(listener.downloader.getApplicationContext(), e.getMessage());
                        }
                    }

                } else {

                    // Every visibility and enabled change made by the torrent branch is undone
                    // here, except layout3, which the MIME type check below decides.
                    listener.layout1.setVisibility(View.GONE);
                    listener.checkBox6.setVisibility(View.GONE);
                    listener.fileNameView.setEnabled(true);
                    listener.checkBox3.setVisibility(View.VISIBLE);
                    listener.checkBox5.setVisibility(View.VISIBLE);
                    listener.textView1.setVisibility(View.VISIBLE);
                    listener.spinner.setVisibility(View.VISIBLE);
                    listener.layout2.setVisibility(View.VISIBLE);

                    // The last section is shown only when no MIME type is known.
                    if (DownloadUtils.isEmpty(listener.info.getMimeType())) {
                        listener.layout3.setVisibility(View.VISIBLE);
                    } else {
                        listener.layout3.setVisibility(View.GONE);
                    }

                    // Both text fields are enabled in the regular branch; the torrent branch
                    // leaves their enabled state as it was.
                    listener.editText2.setEnabled(true);
                    listener.editText1.setEnabled(true);

                    // The download is reset and marked strict before the size text is built.
                    listener.info.resetDownload(true,false);
                    listener.info.setStrict(true);

                    // canResume feeds both the resumable and the range-supported flags, so the two
                    // agree after this step.
                    listener.info.setResumable(canResume);
                    listener.info.setTotalSize(totalSize);
                    listener.info.setRangeSupported(canResume);
                    listener.info.setMimeType(contentType);
                    // As in the chain above, the setter name decides where the value lands, so
                    // retries is stored as the file type.
                    listener.info.setFileType(retries);

                    // The shared list is emptied first so entries from an earlier connection do
                    // not mix with the new ones; with null threadInfos it stays empty.
                    listener.list.clear();

                    if (threadInfos != null) {
                        for (ThreadInfo threadInfo : threadInfos) {
                            // Each thread info takes this info's key before being shared, so the
                            // same objects inside threadInfos carry the new key as well.
                            threadInfo.setKey(listener.info.getKey());
                            listener.list.add(threadInfo);
                        }
                    }

                    // Uses the total size just stored, an estimate from the thread infos, their
                    // count (0 when null) and the info's duration, which the chain above set from
                    // speed.
                    AppUtils.updateProgressText(listener.textView2,
                            listener.info.getTotalSize(),
                            listener.info.estimateTime(threadInfos),
                            threadInfos != null ? threadInfos.size() : 0, listener.info.getDuration());

                    // Both branches use the same string resource; only the inserted word (yes or
                    // no) and its colour (accent or muted) differ.
                    if (canResume) {
                        listener.textView3.setText(Html.fromHtml(listener.downloader.getString(R.string.link_resume,
                                "<font color='" + DownloadUtils.getAccentColor(listener.downloader.getApplicationContext()) + "'>" +
                                        listener.downloader.getString(R.string.action_yes) + "</font>")));
                    } else {
                        listener.textView3.setText(Html.fromHtml(listener.downloader.getString(R.string.link_resume,
                                "<font color='" + DownloadUtils.getMutedColor(listener.downloader.getApplicationContext()) + "'>" +
                                        listener.downloader.getString(R.string.action_no) + "</font>")));
                    }

                    // Clears the error text and its tag, so an error written by ErrorDisplayTask
                    // on an earlier attempt does not stay after this connection.
                    listener.progressBar.setVisibility(View.GONE);
                    listener.textView4.setText("");
                    listener.textView4.setTag("");
                    listener.textView4.setVisibility(View.GONE);

                    // An empty field takes the suggested name whole; a field without a dot borrows
                    // the suggested name's last extension, so report with file.tar.gz suggested
                    // becomes report.gz; a field that already holds a dot is left alone.
                    String nameField = listener.fileNameView.getFileNameWithExtension();

                    if (nameField.length() <= 0) {
                        listener.fileNameView.setFileName(suggestedName);
                    } else {
                        if (!nameField.contains(".") && !DownloadUtils.isEmpty(suggestedName) && suggestedName.contains(".")) {
                            listener.fileNameView.setFileName(nameField + suggestedName.substring(suggestedName.lastIndexOf('.')));
                        }
                    }

                    // The detail views get the updated info and the first thread info, or null
                    // when there is none.
                    Downloader.updateViews(listener.downloader, listener.view2,
                            listener.view3, listener.info, threadInfos != null  && threadInfos.size() > 0 ? threadInfos.get(0) : null);

                    // Relabels the buttons start and add, replacing the connect label set by the
                    // error and reset tasks.
                    listener.dialog.setActionButton(DialogAction.POSITIVE, listener.downloader.getString(R.string.start));
                    listener.dialog.setActionButton(DialogAction.NEGATIVE, listener.downloader.getString(R.string.add));
                }
            }
        } catch (Throwable ignored) {}
    }
}
