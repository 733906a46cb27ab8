package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the settings for one connection: the context is held weakly so a pending task does not
 * keep it alive.
 */
public class ConnectTask implements DownloadTask {

    public interface FetchCallback {
        void fetched(String parentUrl, String parentReference, String parentChecksum, ResourceInfo childDownloadInfo, String childReferer, int childDelay, int parentPriority, String childMimeType);
        void resourcesNotFetched(Set<String> fetched, boolean restart);
    }

    public final WeakReference<Context> contextRef;

    public final DownloadInfo downloadInfo;

    public final Mode mode;

    public final int index;

    public final int count;

    public String url;

    public final String username;

    public final String password;

    public final String referer;

    public final long length;

    public final boolean resumable;

    public final boolean cache;

    public final String cookie;

    public final String userAgent;

    public final boolean allowMobile;

    public final String fileName;

    public final String resolvedName;

    public final String checksum;

    public final String mimeType;

    public final Map<String, String> headers;

    public final TaskListener listener;

    public final AtomicBoolean running = new AtomicBoolean(false);

    public int priority;

    public boolean paused = false;

    // Falls back to the application context once the original context has been collected.
    public final Context getContext() {
        // The reference is read twice, so it can be cleared in between and the second read may
        // still return null.
        if (contextRef.get() == null) {
            return DownloadUtils.getDefaultContext();
        }
        return contextRef.get();
    }

    public ConnectTask(Context context, DownloadInfo downloadInfo, String url, String reference, long length, String username, String password, TaskListener listener, String resolvedName, String checksum, boolean resumable, boolean cache, String cookie, String userAgent, boolean allowMobile, String mimeType, int priority, Map<String, String> headers) {
        this.contextRef = new WeakReference<>(context);
        this.downloadInfo = downloadInfo;
        this.mode = Mode.NONE;
        this.priority = priority;
        this.index = 0;
        this.count = 0;
        this.url = url;
        this.referer = reference;
        Credential credential;
        String resolvedUsername;
        String resolvedPassword;
        // Credentials embedded in the URL are used only when one of the given ones is missing.
        if (!DownloadUtils.isNullOrEmpty(url) && (DownloadUtils.isNullOrEmpty(username) || DownloadUtils.isNullOrEmpty(password)) && (credential = DownloadUtils.parseCredential(url)) != null) {
            resolvedUsername = credential.getUsername();
            resolvedPassword = credential.getPassword();
        } else {
            resolvedUsername = username;
            resolvedPassword = password;
        }
        this.username = resolvedUsername;
        this.password = resolvedPassword;
        this.length = length;
        // fileName and resolvedName share the given name in this constructor, while the other one
        // may resolve them differently.
        this.fileName = resolvedName;
        this.resolvedName = resolvedName;
        this.checksum = checksum;
        this.listener = listener;
        this.resumable = resumable;
        this.cache = cache;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.allowMobile = allowMobile;
        this.mimeType = mimeType;
        this.running.set(false);
        // A null headers map falls back to the map supplied by downloadInfo, and stays null when
        // downloadInfo is also null; a non-null map, even an empty one, is kept as given.
        this.headers = headers == null ? downloadInfo != null ? downloadInfo.ۥۡ۬ۗ() : null : headers;
    }

    public ConnectTask(Context context, DownloadInfo downloadInfo, String url, String reference, long length, String username, String password, TaskListener listener, String resolvedName, boolean resumable, boolean cache, String cookie, String userAgent, boolean allowMobile, String mimeType, int priority, Map<String, String> headers) {
        // Delegates with a null checksum, so tasks built this way carry no checksum.
        this(context, downloadInfo, url, reference, length, username, password, listener, resolvedName, null, resumable, cache, cookie, userAgent, allowMobile, mimeType, priority, headers);
    }

    public ConnectTask(Context context, DownloadInfo downloadInfo, int index, int count, Mode mode, String url, TaskListener listener, String fileName, String checksum, String cookie, String userAgent, boolean cache, boolean allowMobile, String mimeType, int priority, Map<String, String> headers) {
        this.contextRef = new WeakReference<>(context);
        this.downloadInfo = downloadInfo;
        // A null mode becomes Mode.NONE, so mode is never null after construction.
        this.mode = mode == null ? Mode.NONE : mode;
        this.priority = priority;
        this.index = index;
        this.count = count;
        this.url = url;
        // Tasks from this constructor never send a referer; the field is an empty string, not
        // null.
        this.referer = "";
        String username = "";
        String password = "";
        // URL credentials always replace the empty defaults here, since this constructor takes no
        // explicit username or password; with no URL or no parsed credential both stay empty
        // strings rather than null.
        if (!DownloadUtils.isNullOrEmpty(url)) {
            Credential userPass = DownloadUtils.parseCredential(url);
            if (userPass != null) {
                username = userPass.getUsername();
                password = userPass.getPassword();
            }
        }
        this.username = username;
        this.password = password;
        // Length is unknown for this kind of task, so it starts at zero and the task is always
        // marked resumable.
        this.length = 0L;
        this.fileName = fileName;
        // An empty URL leaves resolvedName empty; on Wi-Fi, a URL that DownloadUtils.isSameSource
        // rejects for this cookie and user agent takes DownloadUtils.getFallbackUrl instead, and
        // every other case keeps fileName.
        this.resolvedName = DownloadUtils.isEmptyUrl(url) ? "" : DownloadUtils.isWifi(context) && !DownloadUtils.isSameSource(url, cookie, userAgent) ? DownloadUtils.getFallbackUrl(context) : fileName;
        this.checksum = checksum;
        this.listener = listener;
        this.resumable = true;
        this.cache = cache;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.allowMobile = allowMobile;
        this.mimeType = mimeType;
        this.running.set(false);
        this.headers = headers == null ? downloadInfo != null ? downloadInfo.ۥۡ۬ۗ() : null : headers;
    }
}
