/*
 * Resolves a source string into torrent metadata and reports the outcome through
 * FetchCallback.onResult with a hash, optional TorrentInfo, name, size, trackers and a status.
 * fetch dispatches on the source. A local file is parsed and copied. A magnet URI is parsed, then
 * filled from a saved torrent or a metadata fetch. A content URI is read into memory and saved.
 * Anything else is downloaded over HTTP and accepted only if it looks like a torrent. The url and
 * path fields are rewritten during fetch, so their final values are what later callbacks receive.
 * cancel may run on another thread; it reaches the HTTP request through the httpCall reference
 * handed to openConnection.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.R$string;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.error_code;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TorrentLoader implements Runnable {
    public Context context;
    /**
     * Source to resolve. fetch overwrites it with the URL collected during the HTTP connection, or
     * with the saved file path after a content URI is stored.
     */
    public String url;
    public boolean followRedirects;
    /**
     * Display name passed to openConnection; when empty, url is used instead.
     */
    public String name;
    /**
     * Destination of the saved torrent file. When empty, fetch fills it with getTorrentPath for
     * the info hash. The magnet branch later looks for saved torrents at that same per-hash
     * location.
     */
    public String path;
    public final FetchCallback callback;
    /**
     * Checked only before a magnet metadata fetch starts. It is set through setCancelled, not by
     * cancel(), which flags the callback instead.
     */
    public boolean cancelled = false;
    /**
     * Holds the in-flight HTTP call so that cancel() on another thread can abort it; the atomic
     * reference makes the value set during the connection visible to that thread.
     */
    public final AtomicReference<HttpCall> httpCall = new AtomicReference<>();

    public TorrentLoader(Context context, String url, String name, String path, FetchCallback callback, boolean followRedirects) {
        this.context = context;
        this.url = url;
        this.name = name;
        this.path = path;
        this.callback = callback;
        this.followRedirects = followRedirects;
    }

    /**
     * Flags the callback first so that any result already under way can be seen as cancelled, then
     * aborts the current HTTP call if one is set. Errors from aborting are ignored.
     */
    public void cancel() {
        callback.setCancelled(true);
        try {
            HttpCall call = httpCall.get();
            if (call != null) {
                call.cancel();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    @Override
    public void run() {
        fetch();
    }

    /**
     * Returns this so the flag can be set while building the loader before it is run.
     */
    public TorrentLoader setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    /**
     * A local file is tried before any URI scheme, so a path that exists on disk never goes
     * through Uri parsing. Errors that escape the inner handlers reach the outer catch, which
     * deletes the file at path and reports a failure.
     */
    public final void fetch() {
        try {

            // isFile decides whether url is treated as a local path rather than a URI.
            StorageFile f = new StorageFile(url);

            if (f.isFile()) {
                if (f.exists()) {
                    TorrentInfo ti = null;
                    // A parse error picks its message by readability, so an unreadable file gets a
                    // different error from a corrupt one.
                    try {
                        ti = new TorrentInfo(f.getFile());
                    } catch (Throwable e) {
                        if (f.canRead()) {
                            callback.onResult(url, "", null, f.getName(), 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜ۫));
                        } else {
                            callback.onResult(url, "", null, f.getName(), 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۚۢ));
                        }
                        return;
                    }
                    if (ti.isValid()) {

                        // Deriving path from the info hash stores the copy where the magnet branch
                        // will find it for the same hash.
                        if (DownloadUtils.isEmpty(path)) {
                            path = DownloadUtils.getTorrentPath(context, ti.infoHash().toString());
                        }
                        File newDownloadedFile = new File(path);

                        // Empty announce URLs are dropped, and an empty list is reported as a null
                        // array rather than a zero-length one.
                        List<String> trackers = new ArrayList<>();
                        for (AnnounceEntry entry : ti.trackers()) {
                            if (!DownloadUtils.isEmpty(entry.url())) {
                                trackers.add(entry.url());
                            }
                        }

                        // The metadata is reported in both outcomes; only the status and message
                        // depend on whether the copy succeeded.
                        if (DownloadUtils.copyFile(f.getFile(), newDownloadedFile)) {
                            callback.onResult(url, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                    trackers.size() > 0 ? trackers.toArray(new String[]{}) : null, FetchCallback.Status.SUCCESS, "");
                        } else {
                            callback.onResult(url, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                    trackers.size() > 0 ? trackers.toArray(new String[]{}) : null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜ۬));
                        }

                    } else {

                        // For an invalid torrent, hash and name are filled where they can be, and
                        // the name falls back to the file name so the failure still has a label.
                        String hash = "";
                        if (ti.infoHash() != null) {
                            hash = ti.infoHash().toString();
                        }

                        String name = "";
                        if (!DownloadUtils.isEmpty(ti.name())) {
                            name = ti.name();
                        } else {
                            name = f.getName();
                        }

                        callback.onResult(url, hash, ti, name, 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜ۫));
                    }
                } else {
                    // Reached when the path is treated as a file but does not exist.
                    callback.onResult(url, "", null, f.getName(), 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜ۫));
                }
            } else {

                Uri uri = Uri.parse(url);

                if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {

                    // parse_magnet_uri reports errors through ec; a non-zero value means the URI
                    // could not be parsed, yet p may still carry a partial hash and name.
                    error_code ec = new error_code();
                    add_torrent_params p = add_torrent_params.parse_magnet_uri(url, ec);

                    if (ec.value() != 0) {
                        String hash = "";
                        if (p.getInfo_hash() != null) {
                            hash = p.getInfo_hash().to_hex();
                        }
                        // A generic localized message stands in when the library gives no text.
                        if (ec.message() == null) {
                            callback.onResult(url, hash, null, p.getName(), 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۛۢ));
                        } else {
                            callback.onResult(url, hash, null, p.getName(), 0, null, FetchCallback.Status.FAILURE, ec.message());
                        }
                    } else {

                        // Trackers come from the magnet's own tr entries. Blank ones are skipped,
                        // and duplicates from the URI are kept.
                        List<String> trackers = new ArrayList<>();
                        if (p.get_trackers() != null) {
                            for (int j = 0; j < p.get_trackers().size(); j++) {
                                if (!DownloadUtils.isEmpty(p.get_trackers().get(j))) {
                                    trackers.add(p.get_trackers().get(j));
                                }
                            }
                        }

                        // Defaults taken from the magnet alone: its display name, its hex hash,
                        // and size 0 until metadata is known.
                        String infoName = p.getName();
                        String infoHash = p.getInfo_hash() != null ? p.getInfo_hash().to_hex() : "";
                        long infoSize = 0;

                        TorrentInfo ti = null;
                        boolean metaDownloaded = false;

                        // a previously saved torrent file for this hash counts as downloaded metadata once it is valid
                        try {
                            // If no torrent is saved for the hash, the constructor throws and ti
                            // stays null. If the saved file is invalid, ti keeps that object while
                            // metaDownloaded stays false. Trackers from the saved file are merged
                            // without duplicates.
                            if (!DownloadUtils.isEmpty(infoHash)) {
                                ti = new TorrentInfo(new File(DownloadUtils.getTorrentPath(context, infoHash)));
                                if (ti.isValid()) {
                                    metaDownloaded = true;
                                    infoName = ti.name();
                                    infoSize = ti.totalSize();

                                    for (AnnounceEntry entry : ti.trackers()) {
                                        if (!DownloadUtils.isEmpty(entry.url())) {
                                            if (!trackers.contains(entry.url())) {
                                                trackers.add(entry.url());
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            // ignore
                        }

                        try {
                            // Network metadata is fetched only when four conditions hold: a hash
                            // is known, no valid saved torrent exists, the loader is not
                            // cancelled, and the setting allows it.
                            if (!DownloadUtils.isEmpty(infoHash) && !metaDownloaded && !cancelled
                                    && DownloadUtils.getSettings(context).isMetadataFetchEnabled()) {
                                DownloadInfo downloadInfo = new DownloadInfo();
                                MagnetFetcher magnetFetcher = new MagnetFetcher(context);
                                magnetFetcher.waitForStart(5000);
                                List<String> magnetTrackers = new ArrayList<>();
                                // downloadInfo and magnetTrackers act as output parameters. The
                                // returned TorrentInfo replaces any invalid one loaded from disk.
                                ti = magnetFetcher.fetchTorrentInfo(infoHash, url, downloadInfo, callback, magnetTrackers);

                                if (magnetTrackers.size() > 0) {
                                    for (String tracker : magnetTrackers) {
                                        if (!trackers.contains(tracker)) {
                                            trackers.add(tracker);
                                        }
                                    }
                                }

                                // Size and name from the fetch override the magnet defaults, even
                                // when the fetch produced none.
                                infoSize = downloadInfo.getTotalSize();
                                infoName = downloadInfo.getFileName();

                                // Stopping the fetcher is handed to JsonHelper's execute instead
                                // of being called inline.
                                JsonHelper.getInstance().execute(magnetFetcher::stop);
                            }
                        } catch (Throwable t) {
                            // ignore metadata fetch errors for callback
                        }

                        // A parsed magnet is always reported as SUCCESS, even when ti is null and
                        // the size is 0 because no metadata was obtained.
                        callback.onResult(url, infoHash, ti, infoName, infoSize,
                                trackers.size() > 0 ? trackers.toArray(new String[]{}) : null, FetchCallback.Status.SUCCESS, "");
                    }
                } else if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("content")) {
                    // The whole content stream is buffered in memory so the same bytes can be both
                    // parsed and written out.
                    InputStream is = null;
                    ByteArrayOutputStream bao = null;
                    TorrentInfo ti = null;

                    try {
                        is = context.getContentResolver().openInputStream(Uri.parse(url));
                        bao = new ByteArrayOutputStream();
                        int read;
                        byte[] temp = new byte[8 * 1024];
                        // The loop ends only when read returns -1; zero-length reads just repeat.
                        while ((read = is.read(temp)) >= 0) {
                            bao.write(temp, 0, read);
                        }
                        byte[] targetBytes = bao.toByteArray();

                        // Parsing uses the bytes after toTorrentBytes, while the file written
                        // below receives the original targetBytes.
                        ti = new TorrentInfo(DownloadUtils.toTorrentBytes(targetBytes));
                        if (ti.isValid()) {

                            if (DownloadUtils.isEmpty(path)) {
                                path = DownloadUtils.getTorrentPath(context, ti.infoHash().toString());
                            }
                            StorageFile targetFile = new StorageFile(path);

                            List<String> trackers = new ArrayList<>();
                            for (AnnounceEntry entry : ti.trackers()) {
                                if (!DownloadUtils.isEmpty(entry.url())) {
                                    trackers.add(entry.url());
                                }
                            }

                            if (targetFile.writeBytes(targetBytes)) {
                                // After a successful save, the callback receives the local path
                                // instead of the content URI.
                                url = path;
                                callback.onResult(url, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                        trackers.size() > 0 ? trackers.toArray(new String[]{}) : null, FetchCallback.Status.SUCCESS, "");
                            } else {
                                callback.onResult(url, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                        trackers.size() > 0 ? trackers.toArray(new String[]{}) : null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜ۬));
                            }

                        } else {

                            String hash = "";
                            if (ti.infoHash() != null) {
                                hash = ti.infoHash().toString();
                            }

                            String name = "";
                            if (!DownloadUtils.isEmpty(ti.name())) {
                                name = ti.name();
                            } else {
                                // Use filename from URI if available
                                if (url.contains("/")) {
                                    name = url.substring(url.lastIndexOf('/') + 1);
                                }
                            }

                            callback.onResult(url, hash, ti, name, 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜ۫));
                        }
                    } catch (Throwable e) {
                        String name = "";
                        if (url.contains("/")) {
                            name = url.substring(url.lastIndexOf('/') + 1);
                        }
                        // ti can be non-null here when the failure came after parsing, such as an
                        // error while writing the file.
                        callback.onResult(url, "", ti, name, 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜ۫));
                    } finally {
                        // Both streams are closed on every path, including parse and write
                        // failures.
                        DownloadUtils.closeQuietly(is);
                        DownloadUtils.closeQuietly(bao);
                    }
                } else {
                    String host = "";
                    Credential credential = null;
                    String name = "";
                    // openConnection writes a URL into builder. When builder is non-empty, that
                    // URL replaces url and is also used to resolve the MIME type and file name.
                    StringBuilder builder = new StringBuilder();

                    HttpConnection conn = null;
                    OutputStream output = null;
                    InputStream input = null;

                    try {
                        try {
                            host = DownloadUtils.getHost(url);
                        } catch (Throwable t) {
                            host = "";
                        }

                        try {
                            credential = DownloadUtils.getCredential(url);
                            name = credential != null ? credential.getEncodedCredentials() : "";
                        } catch (Exception e) {
                            name = "";
                        }

                        String userAgent = DownloadUtils.getUserAgent(context);
                        int connectTimeout = DownloadUtils.getSettings(context).getConnectTimeout();

                        String displayName = this.name;
                        if (TextUtils.isEmpty(displayName))
                            displayName = url;

                        // The range bytes=0- asks for the whole body, which is why 206 is accepted
                        // alongside 200. Passing httpCall lets cancel() abort this request.
                        conn = DownloadUtils.openConnection(context, builder, url, DownloadUtils.getSettings(context).getProxy(), null, null,
                                credential != null ? credential.getUsername() : null, credential != null ? credential.getPassword() : null, userAgent, null,
                                displayName, connectTimeout, "bytes=0-"
                        , DownloadUtils.DEFAULT_OPTIONS, true, new AtomicBoolean(false), null, httpCall, null);

                        if (builder.length() > 0) {
                            url = builder.toString();
                        }

                        // The partial-content flag tells getContentType whether the response is a
                        // 206.
                        String mime = DownloadUtils.getMimeType(DownloadUtils.resolveUrl(builder, conn.getConnectionUrl(), conn.getRequestUrl()), conn,
                                DownloadUtils.getContentType(conn, conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL));

                        // The file name is guessed from the resolved URL, the Content-Disposition
                        // header and the MIME type, and is used only to recognise a torrent.
                        String fileName = DownloadUtils.guessFileName(DownloadUtils.resolveUrl(builder, conn.getConnectionUrl(), conn.getRequestUrl()), conn.getHeader("Content-Disposition"), mime, null);

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                            // The response counts as a torrent if the guessed name ends in
                            // .torrent or the MIME type is application/x-bittorrent; otherwise a
                            // failure is reported without reading the body.
                            if ((!DownloadUtils.isEmpty(fileName) && fileName.toLowerCase().endsWith(".torrent")) ||
                                    (!DownloadUtils.isEmpty(mime) && mime.equalsIgnoreCase("application/x-bittorrent"))) {
                                StorageFile torrentFile = null;

                                if (DownloadUtils.isEmpty(path)) {
                                    // Without a path, the body goes to a temporary file in the
                                    // cache directory until the info hash is known.
                                    torrentFile = new StorageFile(File.createTempFile("torrent", null, context.getCacheDir()));
                                } else {
                                    torrentFile = new StorageFile(path);
                                }

                                TorrentInfo ti = null;
                                try {
                                    input = conn.openStream();
                                    output = torrentFile.openOutputStream();
                                    byte[] buffer = new byte[16 * 1024];
                                    int read;
                                    while ((read = input.read(buffer)) != -1) {
                                        output.write(buffer, 0, read);
                                    }

                                    // Streams are closed before parsing so every byte is flushed
                                    // to the file that TorrentInfo reads.
                                    DownloadUtils.closeQuietly(input);
                                    DownloadUtils.closeQuietly(output);

                                    ti = new TorrentInfo(torrentFile.getFile());
                                    if (ti.isValid()) {
                                        List<String> trackers = new ArrayList<>();
                                        for (AnnounceEntry entry : ti.trackers()) {
                                            if (!DownloadUtils.isEmpty(entry.url())) {
                                                trackers.add(entry.url());
                                            }
                                        }

                                        // The temporary file is copied to the per-hash path and
                                        // then deleted. The copy result is not checked, so SUCCESS
                                        // is reported either way.
                                        if (DownloadUtils.isEmpty(path)) {
                                            path = DownloadUtils.getTorrentPath(context, ti.infoHash().toString());
                                            DownloadUtils.copyFile(torrentFile.getFile(), new File(path));
                                            torrentFile.delete();
                                        }

                                        callback.onResult(url, ti.infoHash().toString(), ti, ti.name(), ti.totalSize(),
                                                trackers.size() > 0 ? trackers.toArray(new String[]{}) : null, FetchCallback.Status.SUCCESS, "");
                                    } else {
                                        // An invalid download is removed before the failure is
                                        // reported.
                                        torrentFile.delete();

                                        String hash = "";
                                        if (ti.infoHash() != null) {
                                            hash = ti.infoHash().toString();
                                        }

                                        String name2 = "";
                                        if (!DownloadUtils.isEmpty(ti.name())) {
                                            name2 = ti.name();
                                        } else {
                                            // Use filename from URI if available
                                            if (url.contains("/")) {
                                                name2 = url.substring(url.lastIndexOf('/') + 1);
                                            }
                                        }

                                        callback.onResult(url, hash, ti, name2, 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜ۫));
                                    }
                                } catch (Throwable e) {
                                    try {
                                        if (!DownloadUtils.isEmpty(path)) {
                                            new StorageFile(path).delete();
                                        }
                                        // The exception message is preferred, with a generic
                                        // localized message when it is null.
                                        String errorMsg = e.getMessage() == null ? context.getString(R$string.ۦۛۢ) : e.getMessage();
                                        callback.onResult(url, "", ti, "", 0, null, FetchCallback.Status.FAILURE, errorMsg);
                                    } finally {
                                        DownloadUtils.closeQuietly(input);
                                        DownloadUtils.closeQuietly(output);
                                    }
                                } finally {
                                    DownloadUtils.closeQuietly(input);
                                    DownloadUtils.closeQuietly(output);
                                }
                            } else {
                                callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۜۡ));
                            }
                        } else {
                            // Known HTTP error codes map to specific localized messages: 401, 404,
                            // 403, 407, and 410 or 400 sharing one.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۙۧ));
                            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                                callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۘۡ));
                            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                                callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۖ۬));
                            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
                                callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۚۚ));
                            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_GONE || conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, context.getString(R$string.ۦۗۙ));
                            } else {
                                // Other codes produce a label and the code, plus the server's
                                // reason phrase when available; for example a 500 gives label:
                                // 500, reason label: Internal Server Error.
                                String message = context.getString(R$string.ۦۜۖ) + ": " + conn.getResponseCode();
                                try {
                                    String rMsg = conn.getResponseMessage();
                                    if (!DownloadUtils.isEmpty(rMsg)) {
                                        message += ", " + context.getString(R$string.ۦۘۦ) + ": " + rMsg;
                                    }
                                } catch (Throwable t) {
                                    // ignore any errors
                                }
                                callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, message);
                            }
                        }
                    } catch (Throwable e) {
                        // The connection is closed here and again in the outer finally, so it is
                        // released whichever way the try ends.
                        try {
                            if (!DownloadUtils.isEmpty(path)) {
                                new StorageFile(path).delete();
                            }
                            String errorMsg = e.getMessage() == null ? context.getString(R$string.ۦۛۢ) : e.getMessage();
                            callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, errorMsg);
                        } finally {
                            DownloadUtils.closeQuietly(conn);
                        }
                    } finally {
                        DownloadUtils.closeQuietly(conn);
                    }
                }
            }

        } catch (Throwable t) {
            // Last-resort handler: it removes whatever file path names and reports a failure, with
            // the exception message or a generic one.
            if (!DownloadUtils.isEmpty(path)) {
                new StorageFile(path).delete();
            }
            String errorMsg = t.getMessage() == null ? context.getString(R$string.ۦۛۢ) : t.getMessage();
            callback.onResult(url, "", null, "", 0, null, FetchCallback.Status.FAILURE, errorMsg);
        }
    }
}
