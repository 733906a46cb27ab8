package app.download;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/** Part of DownloadUtils (toasts, dialogs, notifications, intents, database, filters, torrents, media); merged into DownloadUtils.java at the end. */
public class DownloadUtilsUi extends DownloadUtilsSettings {

    // ---------------------------------------------------------------------------------------
    // Toasts and messages
    // ---------------------------------------------------------------------------------------

    /** Shows a short toast; may be called from any thread (it is posted to the main thread). */
    public static void showToast(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /** Shows a toast of the given length (Toast.LENGTH_SHORT or LENGTH_LONG). Nothing is shown for no text. */
    public static void showToast(final Context context, final CharSequence message, final int duration) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        Runnable show = () -> {
            try {
                Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context, message, duration).show();
            } catch (Throwable ignored) {
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void showLongToast(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /** An error is shown long, so that it can be read. */
    public static void showError(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showErrorToast(Context context, CharSequence message) {
        showError(context, message);
    }

    public static void showErrorMessage(Context context, CharSequence message) {
        showError(context, message);
    }

    public static void showMessage(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showSuccess(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showSuccessMessage(Context context, CharSequence message) {
        showSuccess(context, message);
    }

    public static void showSuccessToast(Context context, CharSequence message) {
        showSuccess(context, message);
    }

    /** The result of a batch (links added / downloaded) is shown long. */
    public static void showResultMessage(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /** A thrown message, or the given default when the throwable carried none. */
    public static String messageOrDefault(String message, String defaultMessage) {
        return TextUtils.isEmpty(message) ? defaultMessage : message;
    }

    /** "message (detail)" for the log; the detail alone when there is no message. */
    public static String joinMessage(String message, String detail) {
        if (TextUtils.isEmpty(message)) {
            return detail == null ? "" : detail;
        }
        if (TextUtils.isEmpty(detail) || detail.equals(message) || detail.endsWith(": " + message) && detail.length() == detail.indexOf(':') + 2 + message.length()) {
            return message;
        }
        return message + " (" + detail + ")";
    }

    public static String buildErrorMessage(String message, String detail) {
        return joinMessage(message, detail);
    }

    public static String buildLogMessage(String message, String detail) {
        return joinMessage(message, detail);
    }

    public static String logMessage(String message, String detail) {
        return joinMessage(message, detail);
    }

    /** The server's answer body is appended to the error line when it holds anything. */
    public static String formatErrorMessage(String data, String error) {
        return TextUtils.isEmpty(data) ? error : error + "\n" + data;
    }

    /** A string resource with its arguments, as styled text. */
    public static CharSequence formatMessage(Context context, int resId, Object... args) {
        return Html.fromHtml(context.getString(resId, args));
    }

    /** Text that may hold simple HTML markup, as styled text. */
    public static CharSequence formatMessage(String text) {
        return Html.fromHtml(text == null ? "" : text);
    }

    /** A title followed by the collected log, when there is one. */
    public static String formatMessage(String title, CharSequence log) {
        if (log == null || log.length() == 0) {
            return title;
        }
        return TextUtils.isEmpty(title) ? log.toString() : title + "\n\n" + log;
    }

    /** The login hint for a site: resId takes the site name and the browser name. */
    public static CharSequence getLoginMessage(Context context, int resId, String site, String appName) {
        return Html.fromHtml(context.getString(resId, site, appName));
    }

    /** A blocked-action message: resId takes the name of the setting that allows the action. */
    public static CharSequence buildBlockedMessage(Context context, int resId, String settingName) {
        return Html.fromHtml(context.getString(resId, "<b>" + settingName + "</b>"));
    }

    /** Reads an edit field's text, trimmed; "" for no view or no text. */
    public static String readText(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        return view.getText().toString().trim();
    }

    // ---------------------------------------------------------------------------------------
    // Activities and contexts
    // ---------------------------------------------------------------------------------------

    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /** Records the activity in front; MyAppCompatActivity calls this from onResume. */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /** The activity last recorded in front, or null when it is gone or finishing. */
    public static Activity currentActivity() {
        Activity activity = currentActivity.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    /** The activity behind a (possibly wrapped) context, or null. */
    public static Activity getActivity(Context context) {
        return unwrapActivity(context);
    }

    public static Activity unwrapActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (!(c instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                break;
            }
            c = base;
        }
        return null;
    }

    /** Runs the action once the view is attached and laid out (at once when it already is). */
    public static void runWhenReady(final View view, final Runnable action) {
        if (view == null) {
            return;
        }
        if (view.getWidth() > 0 && view.isAttachedToWindow()) {
            action.run();
        } else {
            view.post(action);
        }
    }

    /** PendingIntent flags made valid for Android 12+, which requires a mutability flag. */
    public static int adjustPendingFlags(int flags) {
        if (Build.VERSION.SDK_INT >= 23 && (flags & PendingIntent.FLAG_MUTABLE) == 0) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    // ---------------------------------------------------------------------------------------
    // Clipboard, sharing, opening
    // ---------------------------------------------------------------------------------------

    /** Puts plain text on the clipboard; false when that failed. */
    public static boolean copyToClipboard(Context context, CharSequence text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return false;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The MIME type from the file's extension, "*" + "/*" when unknown. */
    private static String mimeTypeOf(String path) {
        String mime = guessMimeType(path == null ? "" : new File(path).getName());
        return mime == null ? "*/*" : mime;
    }

    private static Uri contentUriOf(String path) {
        if (path.startsWith("content:") || path.startsWith("http:") || path.startsWith("https:")) {
            return Uri.parse(path);
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        return new StorageFile(path).getUri();
    }

    /** Opens a file (a path, a file: or content: URI) with an app that views its type. */
    public static void openFile(Context context, String path) {
        try {
            Uri uri = contentUriOf(path);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeTypeOf(path))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            showError(context, e.getMessage());
        }
    }

    /** Opens a download's file. */
    public static void openFile(Context context, DownloadInfo info) {
        openFile(context, info.getPath());
    }

    /** Shares a file; title is the chooser's title, message goes along as the text when given. */
    public static void shareFile(Context context, String title, String message, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeTypeOf(path))
                    .putExtra(Intent.EXTRA_STREAM, contentUriOf(path))
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!TextUtils.isEmpty(message)) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            showError(context, e.getMessage());
        }
    }

    /** Shares plain text; title is the chooser's title (none for null). */
    public static void shareText(Context context, String text, String title) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            showError(context, e.getMessage());
        }
    }

    /**
     * Opens a web link. inApp: in this app's browser (BrowserLauncherInternal); otherwise, or
     * when that fails, in any app that views the link. newTask adds FLAG_ACTIVITY_NEW_TASK
     * (it is always added for a non-activity context).
     */
    public static void openUrl(Context context, String url, boolean inApp, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (inApp) {
            try {
                context.startActivity(new Intent(intent).setClassName(context.getPackageName(), BROWSER_LAUNCHER_INTERNAL)
                        .putExtra("extra_called_from_within_app", true));
                return;
            } catch (Throwable ignored) {
            }
        }
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            showError(context, e.getMessage());
        }
    }

    public static void openInBrowser(Context context, String url, boolean inApp, boolean newTask) {
        openUrl(context, url, inApp, newTask);
    }

    /** Opens an app's store page (market: link, the web page when no store app is there). */
    public static void openMarket(Context context, String packageName, String source) {
        String query = "id=" + packageName + (TextUtils.isEmpty(source) ? "" : "&referrer=utm_source%3D" + Uri.encode(source));
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?" + query, false, true);
        }
    }

    /**
     * The upgrade offer is this app's store page. Buying is not possible here (there is no
     * billing), so the app stays unpaid whatever the store shows.
     */
    public static void openPurchase(Context context) {
        openMarket(context, context.getPackageName(), "upgrade");
    }

    public static void openPurchasePage(Context context) {
        openPurchase(context);
    }

    public static void openUpgradePage(Context context) {
        openPurchase(context);
    }

    public static void openBuyPage(Context context) {
        openPurchase(context);
    }

    // ---------------------------------------------------------------------------------------
    // Intents: routing of links handed to the app
    // ---------------------------------------------------------------------------------------

    public static final String BROWSER_MAIN = "acr.browser.lightning.activity.MainActivity";
    public static final String BROWSER_INCOGNITO = "acr.browser.lightning.activity.IncognitoActivity";
    public static final String BROWSER_LAUNCHER_INTERNAL = "acr.browser.lightning.activity.BrowserLauncherInternal";
    public static final String DOWNLOADER = "idm.internet.download.manager.Downloader";

    /** The first link (web, ftp or magnet) in a text, or null. */
    public static String findLink(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String s = text.toString().trim();
        int magnet = s.toLowerCase(Locale.ROOT).indexOf("magnet:?");
        Matcher m = Patterns.WEB_URL.matcher(s);
        int web = m.find() ? m.start() : -1;
        if (magnet >= 0 && (web < 0 || magnet <= web)) {
            int end = magnet;
            while (end < s.length() && !Character.isWhitespace(s.charAt(end))) end++;
            return s.substring(magnet, end);
        }
        if (web < 0) {
            return null;
        }
        String link = m.group();
        // WEB_URL also matches bare host names; give those a scheme.
        if (!link.contains("://")) {
            link = "http://" + link;
        }
        return link;
    }

    /**
     * Makes an intent that hands a link to the app uniform, and when a context is given starts
     * the screen that takes it.
     *
     * A shared text (ACTION_SEND / ACTION_PROCESS_TEXT with text) becomes a VIEW of the first
     * link in it; the text's subject stays as the title extra. A VIEW keeps its data. Then, with
     * a context: a magnet link, or any link when download is true, goes to the add-download
     * screen (Downloader); other links go to the browser, the incognito one when incognito is
     * true. The routed intent is returned, or null when the intent carries no link.
     */
    public static Intent processIntent(Intent intent, Context context, boolean incognito, boolean download) {
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_PROCESS_TEXT.equals(action)) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (TextUtils.isEmpty(text) && Build.VERSION.SDK_INT >= 23) {
                text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            }
            String link = findLink(text);
            if (link != null) {
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(link), null);
                if (!TextUtils.isEmpty(subject)) {
                    intent.putExtra("extra_title", subject);
                }
                data = intent.getData();
            }
        } else if (data == null && !TextUtils.isEmpty(intent.getDataString())) {
            data = Uri.parse(intent.getDataString());
        }
        if (data == null || TextUtils.isEmpty(data.toString())) {
            return null;
        }
        if (context == null) {
            return intent;
        }
        String scheme = data.getScheme() == null ? "" : data.getScheme().toLowerCase(Locale.ROOT);
        String target;
        if (download || "magnet".equals(scheme)) {
            target = DOWNLOADER;
        } else {
            target = incognito ? BROWSER_INCOGNITO : BROWSER_MAIN;
        }
        intent.setClassName(context.getPackageName(), target)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("extra_called_from_within_app", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return intent;
    }

    // ---------------------------------------------------------------------------------------
    // Streams, cursors, text helpers used by the data layer
    // ---------------------------------------------------------------------------------------

    public static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void closeStream(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /** True when text starts with prefix, ignoring case (URL schemes are case-insensitive); false for null. */
    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean startsWithAny(String text, String... prefixes) {
        if (text == null || prefixes == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (startsWith(text, prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Removes every leading repeat of prefix ("//a/b" with "/" gives "a/b"); "" for null. */
    public static String trimLeading(String text, String prefix) {
        if (text == null) {
            return "";
        }
        if (TextUtils.isEmpty(prefix)) {
            return text;
        }
        int i = 0;
        while (text.startsWith(prefix, i)) {
            i += prefix.length();
        }
        return text.substring(i);
    }

    public static String stripLeadingDots(String text, String dot) {
        return trimLeading(text, dot);
    }

    /** A whole small file as bytes, or null when it can't be read. */
    public static byte[] readBytes(StorageFile file) {
        InputStream in = null;
        try {
            in = file.openInputStream();
            return StorageFile.readFully(in);
        } catch (Throwable e) {
            return null;
        } finally {
            closeStream(in);
        }
    }

    /** A text file (such as /proc/mounts) read whole as UTF-8. */
    public static String readTextFile(String path) throws java.io.IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return new String(StorageFile.readFully(in), "UTF-8");
        } finally {
            closeStream(in);
        }
    }

    /** Request headers stored as a JSON object, as an ordered map; empty for no or bad JSON. */
    public static Map<String, String> parseHeaders(String json) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (TextUtils.isEmpty(json)) {
            return headers;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                headers.put(key, object.optString(key, ""));
            }
        } catch (Throwable ignored) {
        }
        return headers;
    }

    /** Headers as a JSON object (the form parseHeaders reads); null for none. */
    public static String formatHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null) {
                    object.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
        } catch (Throwable ignored) {
        }
        return object.toString();
    }

    public static String encodeHeaders(Map<String, String> headers) {
        return formatHeaders(headers);
    }

    // ---------------------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------------------

    /** Whether the user lets the app post notifications. */
    public static boolean isNotificationEnabled(Context context) {
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Throwable e) {
            return true;
        }
    }

    public static boolean isSyncNotificationEnabled(Context context) {
        return isNotificationEnabled(context);
    }

    // ---------------------------------------------------------------------------------------
    // Ad-block filters and hosts
    // ---------------------------------------------------------------------------------------

    /** The record id of the manual filter list on the filter-source screen. */
    public static final String MANUAL_FILTERS_ID = "MFSU";

    private static SharedPreferences statePrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    /** Whether the user's manual filters are applied (on unless turned off). */
    public static boolean readManualFilterState() {
        return statePrefs().getBoolean("manual_filters_enabled", true);
    }

    public static void setManualFilterEnabled(boolean enabled) {
        statePrefs().edit().putBoolean("manual_filters_enabled", enabled).apply();
    }

    /** The folder that holds downloaded filter lists (files named by source uuid). */
    public static File getFilterDirectory() {
        File dir = new File(getAppContext().getFilesDir(), "filters");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The hash under which a host is kept in the hosts sets: the lower-cased host name. A URL is
     * reduced to its host first, so a request URL and a hosts-file entry of the same host match.
     */
    public static int hostHash(String hostOrUrl) {
        String host = getHost(hostOrUrl);
        if (host == null) {
            host = "";
        }
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host.toLowerCase(Locale.ROOT).hashCode();
    }

    /** The id of the app's own built-in filter list (the first seeded filter source). */
    public static final String builtInFilterId = DownloadUtils.DEFAULT_UUID;

    /**
     * Called once the filter database was written: the database is from then on read for
     * filters (useFilterDatabase) and its version moves on.
     */
    public static void setFiltersUpdated(boolean updated) {
        SharedPreferences.Editor editor = statePrefs().edit().putBoolean("filters_in_database", updated);
        if (updated) {
            editor.putLong("filters_version", System.currentTimeMillis());
        }
        editor.apply();
    }

    /** The version (time of the last write) of the filter database; 0 before the first write. */
    public static long getFilterVersion() {
        return statePrefs().getLong("filters_version", 0L);
    }

    /** Whether filters are read from the filter database: only once it has been written. */
    public static boolean useFilterDatabase() {
        return statePrefs().getBoolean("filters_in_database", false);
    }

    /** The ad-block whitelist lives in the site settings, so those are marked changed. */
    public static void notifyWhitelistChanged(boolean changed) {
        notifySiteSettingsChanged(changed);
    }

    /** Whether a host name contains the given part, ignoring case; false for no host. */
    public static boolean hostContains(String host, String part) {
        return host != null && part != null && host.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------------------------------
    // Torrents
    // ---------------------------------------------------------------------------------------

    private static volatile Boolean torrentSupported;

    /**
     * Whether torrents can be handled: jlibtorrent's native library loads on this device
     * (served for x86/x86_64 only). Checked once.
     */
    public static boolean isTorrentSupported() {
        Boolean supported = torrentSupported;
        if (supported == null) {
            try {
                supported = !TextUtils.isEmpty(com.frostwire.jlibtorrent.LibTorrent.version());
            } catch (Throwable e) {
                supported = false;
            }
            torrentSupported = supported;
        }
        return supported;
    }

    public static boolean isTorrentEnabled() {
        return isTorrentSupported();
    }

    public static boolean isDownloadEnabled() {
        return isTorrentSupported();
    }

    public static boolean supportsSchedule() {
        return isTorrentSupported();
    }

    /** Trackers stored as one text, URLs joined by "~~~" (Torrent.getTrackerUrlsString). */
    public static ArrayList<Tracker> parseTrackers(String text) {
        ArrayList<Tracker> trackers = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return trackers;
        }
        for (String url : text.split("~~~")) {
            url = url.trim();
            if (url.length() > 0 && !containsTracker(trackers, url)) {
                trackers.add(new Tracker(url, 0, ""));
            }
        }
        return trackers;
    }

    private static boolean containsTracker(List<Tracker> trackers, String url) {
        for (Tracker t : trackers) {
            if (url.equals(t.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /** A tracker line that can't be a tracker: not a udp/http(s)/ws(s) URL with a host. */
    public static boolean isInvalidTracker(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean knownScheme = scheme.equals("udp") || scheme.equals("http") || scheme.equals("https") || scheme.equals("ws") || scheme.equals("wss");
        return !knownScheme || TextUtils.isEmpty(uri.getHost());
    }

    /** The folder for a torrent's .torrent copies. */
    private static File torrentDirectory(Context context, boolean cache) {
        File dir = new File(cache ? context.getCacheDir() : context.getFilesDir(), "torrents");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Where the .torrent file of the torrent with this info hash is kept. */
    public static String getTorrentPath(Context context, String infoHash) {
        return new File(torrentDirectory(context, false), infoHash.toLowerCase(Locale.ROOT) + ".torrent").getAbsolutePath();
    }

    public static String buildTorrentPath(Context context, String infoHash) {
        return getTorrentPath(context, infoHash);
    }

    /** The copy of a .torrent made when it is opened: kept where getTorrentPath finds it again. */
    public static String getTorrentCachePath(Context context, String infoHash) {
        return getTorrentPath(context, infoHash);
    }

    /**
     * The cache file a torrent fetched from a link is written to: named by the link's hash, so a
     * repeated fetch of the same link reuses it. Null for no link.
     */
    public static String torrentPath(Context context, String link) {
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        String name = Integer.toHexString(link.hashCode());
        return new File(torrentDirectory(context, true), "fetch_" + name + ".torrent").getAbsolutePath();
    }

    /** A .torrent's bytes (a copy, so the caller's array is not held). */
    public static byte[] toTorrentBytes(byte[] data) {
        return data == null ? null : data.clone();
    }

    public static byte[] wrapTorrent(byte[] data) {
        return toTorrentBytes(data);
    }

    /** The parts of a magnet link: xt (btih hash), dn (name) and each tr (tracker). */
    public static Map<String, List<String>> parseMagnetParts(String magnet) {
        Map<String, List<String>> parts = new LinkedHashMap<>();
        if (magnet == null) {
            return parts;
        }
        int q = magnet.indexOf('?');
        String query = q >= 0 ? magnet.substring(q + 1) : "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).toLowerCase(Locale.ROOT);
            int dot = key.indexOf('.');
            if (dot > 0) {
                key = key.substring(0, dot);
            }
            String value = Uri.decode(pair.substring(eq + 1));
            List<String> list = parts.get(key);
            if (list == null) {
                list = new ArrayList<>();
                parts.put(key, list);
            }
            list.add(value);
        }
        return parts;
    }

    /** The info hash of a magnet link (its urn:btih: part), lower-cased; "" when it has none. */
    public static String magnetHash(String magnet) {
        List<String> xt = parseMagnetParts(magnet).get("xt");
        if (xt != null) {
            for (String v : xt) {
                if (v.toLowerCase(Locale.ROOT).startsWith("urn:btih:")) {
                    return v.substring(9).toLowerCase(Locale.ROOT);
                }
            }
        }
        return "";
    }

    /**
     * Fills a download's torrent from a magnet link: the link, the info hash, the display name
     * (when the download has none yet) and the link's trackers added to the torrent's.
     */
    public static void parseMagnet(String magnet, DownloadInfo info) {
        Map<String, List<String>> parts = parseMagnetParts(magnet);
        info.setUrl(magnet);
        Torrent torrent = info.getTorrent();
        if (torrent == null) {
            torrent = new Torrent();
            info.setTorrent(torrent);
        }
        String hash = magnetHash(magnet);
        if (hash.length() > 0) {
            torrent.setHash(hash);
        }
        List<String> names = parts.get("dn");
        if (names != null && !names.isEmpty() && TextUtils.isEmpty(info.getFileName())) {
            info.setFileName(names.get(0));
        }
        List<String> trackers = parts.get("tr");
        if (trackers != null && !trackers.isEmpty()) {
            List<String> all = new ArrayList<>();
            if (torrent.getTrackerUrls() != null) {
                for (String t : torrent.getTrackerUrls()) {
                    if (!all.contains(t)) all.add(t);
                }
            }
            for (String t : trackers) {
                if (!isInvalidTracker(t) && !all.contains(t)) all.add(t);
            }
            torrent.setTrackerUrls(all.toArray(new String[0]));
        }
    }

    public static void applyMagnet(String magnet, DownloadInfo info) {
        parseMagnet(magnet, info);
    }

    /** Fills the torrent from the download's own link, when it is a magnet link. */
    public static void resolveMagnet(DownloadInfo info) {
        if (startsWith(info.getUrl(), "magnet:")) {
            parseMagnet(info.getUrl(), info);
        }
    }

    public static void prepareTorrent(DownloadInfo info) {
        resolveMagnet(info);
    }

    // ---------------------------------------------------------------------------------------
    // Download files
    // ---------------------------------------------------------------------------------------

    /** The part file of one thread: the thread's own file path, else "<key>_<id>" in the download's cache folder. */
    public static StorageFile getThreadFile(DownloadInfo downloadInfo, ThreadInfo threadInfo) {
        if (!TextUtils.isEmpty(threadInfo.getFilePath())) {
            return new StorageFile(threadInfo.getFilePath());
        }
        String folder = !TextUtils.isEmpty(threadInfo.getFolderPath()) ? threadInfo.getFolderPath() : downloadInfo.getCachePath();
        return new StorageFile(folder, downloadInfo.getKey() + "_" + threadInfo.getId());
    }

    public static StorageFile createThreadFile(DownloadInfo downloadInfo, ThreadInfo threadInfo) {
        return getThreadFile(downloadInfo, threadInfo);
    }

    /**
     * Deletes what a download left on storage: its file, its part/cache files and, for a torrent
     * when deleteTorrent is set, the kept .torrent.
     */
    public static void deleteDownloadFiles(Context context, DownloadInfo info, boolean deleteTorrent) {
        try {
            StorageFile file = new StorageFile(info.getPath());
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable ignored) {
        }
        try {
            String cache = info.getCachePath();
            if (!TextUtils.isEmpty(cache)) {
                StorageFile dir = new StorageFile(cache);
                String key = info.getKey() + "_";
                List<StorageFile> parts = dir.listFiles(p -> p.getName().startsWith(key));
                if (parts != null) {
                    for (StorageFile part : parts) {
                        part.delete();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        if (deleteTorrent && info.getTorrent() != null && !TextUtils.isEmpty(info.getTorrent().getHash())) {
            try {
                new File(getTorrentPath(context, info.getTorrent().getHash())).delete();
            } catch (Throwable ignored) {
            }
        }
    }
}
