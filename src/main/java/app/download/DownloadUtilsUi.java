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
import java.io.IOException;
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
        showToast(context, message, duration, -1);
    }

    /**
     * A toast whose background takes the custom-theme colour of colorId (ThemeStore.SUCCESS_TOAST,
     * FAILURE_TOAST) when the user has set one; -1 for a plain toast.
     */
    static void showToast(final Context context, final CharSequence message, final int duration, final int colorId) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        Runnable show = () -> {
            try {
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                Toast toast = Toast.makeText(appContext, message, duration);
                if (colorId >= 0) {
                    Integer color = null;
                    try {
                        color = getThemeStore(appContext).customColor(colorId);
                    } catch (Throwable ignored) {
                    }
                    View view = toast.getView();
                    if (color != null && view != null && view.getBackground() != null) {
                        view.getBackground().mutate().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                }
                toast.show();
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

    /** An error is shown long, so that it can be read, in the failure-toast colour. */
    public static void showError(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_LONG, ThemeStore.FAILURE_TOAST);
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

    /** A success, in the success-toast colour. */
    public static void showSuccess(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT, ThemeStore.SUCCESS_TOAST);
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
        if (TextUtils.isEmpty(detail) || detail.equals(message)) {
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

    /**
     * The activity in front (resumed) in this process, or null when there is none: read from the
     * framework's list of the process's activities.
     */
    @SuppressWarnings("unchecked")
    public static Activity currentActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(thread);
            if (activities == null) {
                return null;
            }
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                java.lang.reflect.Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    java.lang.reflect.Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(record);
                    if (activity != null && !activity.isFinishing()) {
                        return activity;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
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

    private static final java.util.regex.Pattern SCHEME_LINK = java.util.regex.Pattern.compile("(?i)\\b(?:https?|ftp)://\\S+|magnet:\\?\\S+");

    /**
     * The first link in a text, or null: a link with its scheme (http, https, ftp) or a magnet
     * link; else a bare web address (given http://). Closing punctuation after it is not part of it.
     */
    public static String findLink(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String s = text.toString().trim();
        Matcher m = SCHEME_LINK.matcher(s);
        String link = null;
        if (m.find()) {
            link = m.group();
        } else {
            m = Patterns.WEB_URL.matcher(s);
            if (m.find()) {
                link = m.group();
                if (!link.contains("://")) {
                    link = "http://" + link;
                }
            }
        }
        if (link == null) {
            return null;
        }
        while (link.length() > 0 && ".,;:!?)]}>\"'".indexOf(link.charAt(link.length() - 1)) >= 0) {
            link = link.substring(0, link.length() - 1);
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

    /**
     * Request headers stored as JSON, as an ordered map: an object of name to value (a map as Gson
     * writes it), or a list of StringPair objects ({"key": name, "val": value}). Empty for no or
     * bad JSON.
     */
    public static Map<String, String> parseHeaders(String json) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (TextUtils.isEmpty(json)) {
            return headers;
        }
        try {
            if (json.trim().startsWith("[")) {
                org.json.JSONArray array = new org.json.JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject pair = array.optJSONObject(i);
                    if (pair != null && !TextUtils.isEmpty(pair.optString("key", ""))) {
                        headers.put(pair.optString("key"), pair.optString("val", ""));
                    }
                }
                return headers;
            }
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

    /** Trackers stored as one text, URLs joined by "~~~" (Torrent.getTrackerUrlsString); each starts as not contacted (2). */
    public static ArrayList<Tracker> parseTrackers(String text) {
        ArrayList<Tracker> trackers = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return trackers;
        }
        for (String url : text.split("~~~")) {
            url = url.trim();
            if (url.length() > 0 && !containsTracker(trackers, url)) {
                trackers.add(new Tracker(url, 2, ""));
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
     * Deletes what a download leaves on storage when it is removed: its cache folder with the
     * part files always; with deleteFile also the downloaded file (a torrent's folder with all in it)
     * and the kept .torrent.
     */
    public static void deleteDownloadFiles(Context context, DownloadInfo info, boolean deleteFile) {
        try {
            // The cache folder (cache/<key>) belongs to this download alone.
            String cache = info.getCachePath();
            if (!TextUtils.isEmpty(cache)) {
                new StorageFile(cache).deleteAll();
            }
        } catch (Throwable ignored) {
        }
        if (!deleteFile) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(info.getFileName())) {
                new StorageFile(info.getPath()).deleteAll();
            }
        } catch (Throwable ignored) {
        }
        if (info.getTorrent() != null && !TextUtils.isEmpty(info.getTorrent().getHash())) {
            try {
                new File(getTorrentPath(context, info.getTorrent().getHash())).delete();
            } catch (Throwable ignored) {
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Settings objects handed out under other names, folders, limits
    // ---------------------------------------------------------------------------------------

    /** The most parts one download is split into. */
    public static final int MAX_THREADS = 32;

    public static final int maxThreads = MAX_THREADS;

    /** The notification settings (isNotificationDisabled ...). */
    public static AppSettings getNotificationManager(Context context, boolean reload) {
        return getNotificationSettings(context, reload);
    }

    /** The download settings (retry count, config value ...). */
    public static AppSettings getDownloadConfig(Context context, boolean reload) {
        return getDownloadSettings(context, reload);
    }

    /** The ad-block list settings (headers, automatic download and its interval). */
    public static AppSettings getAdblockConfig(Context context) {
        return getSettings(context);
    }

    /** The system's public Downloads folder. */
    public static String getDefaultDownloadFolder() {
        return android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /** The download folder chosen in the settings, else the default one. */
    public static String getDownloadPath() {
        String folder = getSettings(getAppContext()).getDownloadFolder();
        return TextUtils.isEmpty(folder) ? getDefaultDownloadFolder() : folder;
    }

    public static String getDownloadDirectory() {
        return getDownloadPath();
    }

    /** Per-thread progress stored as the comma-joined fractions of joinFloats, keyed by thread index. */
    public static java.util.TreeMap<Integer, Float> parseThreadPercents(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        java.util.TreeMap<Integer, Float> progress = new java.util.TreeMap<>();
        String[] parts = text.split(",");
        for (int i = 0; i < parts.length; i++) {
            try {
                progress.put(i, Float.parseFloat(parts[i].trim()));
            } catch (NumberFormatException e) {
                progress.put(i, 0f);
            }
        }
        return progress;
    }

    /** A subtitle track or file (type 9 of getFileType). */
    public static boolean isSubtitleFile(String fileName, String contentType) {
        return getFileType(fileName, contentType) == 9;
    }

    /**
     * Whether tile labels carry the battery-optimisation hint: while the system may still stop
     * the app in the background (it is not exempt from battery optimisation).
     */
    public static boolean isTileHintEnabled(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable e) {
            return false;
        }
    }

    /** Menus are re-styled (PopupMenuFix) while a custom theme colours the app. */
    public static boolean isPopupMenuFixEnabled(Context context) {
        return getThemeSettings(context).isThemeEnabled();
    }

    private static volatile Boolean ffmpegAvailable;

    /** Whether the FFmpeg library (mobile-ffmpeg) is present and loads; recheck forces a new look. */
    public static boolean isFfmpegAvailable(boolean recheck) {
        Boolean available = ffmpegAvailable;
        if (available == null || recheck) {
            try {
                Class.forName("com.arthenica.mobileffmpeg.FFmpeg", true, DownloadUtilsUi.class.getClassLoader());
                available = true;
            } catch (Throwable e) {
                available = false;
            }
            ffmpegAvailable = available;
        }
        return available;
    }

    /** The time the add-download screen was last opened. */
    public static void setLastLaunchTime(long time) {
        statePrefs().edit().putLong("last_launch_time", time).apply();
    }

    /** Set by DownloadService.onCreate. */
    public static volatile boolean serviceCreated = false;

    /** An image from the web (for a notification), or null when it can't be had. */
    public static android.graphics.Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        java.net.HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            in = connection.getInputStream();
            return android.graphics.BitmapFactory.decodeStream(in);
        } catch (Throwable e) {
            return null;
        } finally {
            closeStream(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The IP filter file given by path; null for no path. */
    public static File parseIpFilter(String path) {
        return TextUtils.isEmpty(path) ? null : new File(path);
    }

    /** Adds a file type typed by the user to the custom grabber types: lower case, no dot, no repeat. */
    public static void addCustomType(java.util.Collection<String> types, String type) {
        if (type == null) {
            return;
        }
        String t = trimLeading(type.trim().toLowerCase(Locale.ROOT), ".");
        if (t.length() > 0 && !types.contains(t)) {
            types.add(t);
        }
    }

    /**
     * A name for a download found by the page script: the page's title when it has one, else
     * the file name of the link or path; when the second value is a MIME type its extension is
     * added to a title that has none.
     */
    public static String getDownloadTitle(String title, String mimeOrUrlOrPath) {
        boolean isMime = mimeOrUrlOrPath != null && mimeOrUrlOrPath.indexOf('/') > 0 && !mimeOrUrlOrPath.contains(":") && !mimeOrUrlOrPath.contains(".");
        String name = !TextUtils.isEmpty(title) && title.trim().length() > 0 ? title.trim() : (isMime ? null : getFileName(mimeOrUrlOrPath));
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        if (isMime && TextUtils.isEmpty(getExtension(name, false))) {
            name = name + mimeToExtension(mimeOrUrlOrPath);
        }
        return name;
    }

    /**
     * Sets the alarm that next runs the scheduler: at triggerAt the service is started with the
     * action "run_scheduler". exact: an alarm clock (shown by the system, opening activityClass),
     * which fires on time even in idle mode; otherwise a plain wake-up alarm.
     */
    public static void scheduleService(Context context, long triggerAt, Class<?> activityClass, Class<?> serviceClass, boolean exact) {
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            return;
        }
        Intent run = new Intent(context, serviceClass).setAction("run_scheduler");
        int flags = adjustPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent operation = Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(context, 9901, run, flags)
                : PendingIntent.getService(context, 9901, run, flags);
        alarms.cancel(operation);
        if (triggerAt <= 0) {
            return;
        }
        if (exact) {
            PendingIntent show = PendingIntent.getActivity(context, 9902, new Intent(context, activityClass), flags);
            alarms.setAlarmClock(new android.app.AlarmManager.AlarmClockInfo(triggerAt, show), operation);
        } else if (Build.VERSION.SDK_INT >= 23) {
            alarms.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, triggerAt, operation);
        } else {
            alarms.set(android.app.AlarmManager.RTC_WAKEUP, triggerAt, operation);
        }
    }

    /** Adds the paths of the audio, video and image files at file (a folder is walked) for the media scanner. */
    public static void collectMediaFiles(File file, List<String> paths) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectMediaFiles(child, paths);
                }
            }
            return;
        }
        int type = getFileType(file.getName(), null);
        if (type == 3 || type == 4 || type == 5) {
            paths.add(file.getAbsolutePath());
        }
    }

    /** Audio or video (by name, else MIME type), which can be played while it downloads. */
    public static boolean isStreamable(String fileName, String mimeType, long contentLength) {
        int type = getFileType(fileName, mimeType);
        return type == 3 || type == 4;
    }

    /** A request URL (from the page) that may be a media file or stream: audio or video by its path. */
    public static boolean isMediaCandidate(String url) {
        if (TextUtils.isEmpty(url) || startsWithAny(url, "data:", "blob:", "javascript:")) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        int type = getFileType(path == null ? "" : path, null);
        return type == 3 || type == 4;
    }

    // ---------------------------------------------------------------------------------------
    // Streaming with another app
    // ---------------------------------------------------------------------------------------

    /**
     * Plays a media link in a player app of the user's choice. The request headers go along as the
     * "headers" extra (name, value, name, value ...), the form players read; the type is the
     * MIME type, else audio/* or video/* (audio: the audio track of a stream). When no app takes
     * it, notFoundMessage is shown.
     */
    static void openStream(Activity activity, String url, int fileType, String mimeType, String title, String referer, String cookie,
                           String userAgent, Map<String, String> headers, String chooserTitle, String notFoundMessage, boolean audio) {
        try {
            String type = mimeType;
            if (TextUtils.isEmpty(type) || type.equals("application/octet-stream")) {
                type = audio || fileType == 3 ? "audio/*" : "video/*";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type);
            List<String> pairs = new ArrayList<>();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (!TextUtils.isEmpty(e.getKey()) && e.getValue() != null) {
                        pairs.add(e.getKey());
                        pairs.add(e.getValue());
                    }
                }
            }
            if (!TextUtils.isEmpty(referer) && (headers == null || !headers.containsKey("Referer"))) {
                pairs.add("Referer");
                pairs.add(referer);
            }
            if (!TextUtils.isEmpty(cookie) && (headers == null || !headers.containsKey("Cookie"))) {
                pairs.add("Cookie");
                pairs.add(cookie);
            }
            if (!TextUtils.isEmpty(userAgent) && (headers == null || !headers.containsKey("User-Agent"))) {
                pairs.add("User-Agent");
                pairs.add(userAgent);
            }
            if (pairs.size() > 0) {
                intent.putExtra("headers", pairs.toArray(new String[0]));
            }
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                showError(activity, notFoundMessage);
                return;
            }
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            showError(activity, notFoundMessage);
        } catch (Throwable e) {
            showError(activity, e.getMessage());
        }
    }

    /** A grabbed link: (url, type, MIME, referer, cookies, user agent, headers, chooser title, not-found text, audio). */
    public static void streamMedia(Activity activity, String url, int fileType, String mimeType, String referer, String cookie,
                                   String userAgent, Map<String, String> headers, String chooserTitle, String notFoundMessage, boolean audio) {
        openStream(activity, url, fileType, mimeType, null, referer, cookie, userAgent, headers, chooserTitle, notFoundMessage, audio);
    }

    /** The browser's download prompt: the same arguments as streamMedia. */
    public static void showStreamDialog(Activity activity, String url, int fileType, String mimeType, String referer, String cookie,
                                        String userAgent, Map<String, String> headers, String chooserTitle, String notFoundMessage, boolean audio) {
        openStream(activity, url, fileType, mimeType, null, referer, cookie, userAgent, headers, chooserTitle, notFoundMessage, audio);
    }

    /**
     * A stream of the link-options dialog: name is the file's name (shown as the title),
     * sourceUrl the page the stream came from (sent as the referer).
     */
    public static void streamWithApp(Activity activity, String url, int fileType, String mimeType, String name, String userAgent,
                                     String sourceUrl, Map<String, String> headers, String chooserTitle, String notFoundMessage, boolean audio) {
        openStream(activity, url, fileType, mimeType, name, sourceUrl, null, userAgent, headers, chooserTitle, notFoundMessage, audio);
    }

    /**
     * The start of a reply's body as text (UTF-8), at most maxBytes bytes: to look at what a
     * server sent. decoded: through the Content-Encoding (gzip/deflate), else the raw bytes.
     * Null when nothing could be read.
     */
    public static String readBody(HttpConnection connection, long maxBytes, boolean decoded) {
        try {
            InputStream in = decoded ? connection.openStream() : connection.getRawStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[(int) Math.max(1L, Math.min(maxBytes, 8192L))];
            long left = maxBytes;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, n);
                left -= n;
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            return null;
        }
    }

    /** The site of a social-media link by its fixed id (SocialMediaSite.id); null for an unknown id. */
    public static SocialMediaSite getMediaType(int id) {
        return SocialMediaSite.BY_ID.get(id);
    }

    /** A short note to the user about a download just taken on ("Downloading x", "Added x"). */
    public static void showNotification(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    // ---- media downloads (HLS/DASH/social media) ----

    /**
     * The DASH parser's track options (default track, AAC audio, one combined variant per audio
     * track) are passed in as the literal each call site gives; this hands that value back.
     */
    public static boolean isFeatureEnabled(boolean enabled) {
        return enabled;
    }

    /**
     * The text of a page (GET), or null when it can't be read. The call is published in callRef so
     * that the caller can cancel it; redirects are followed. With useCookies the browser's cookies
     * of the address are sent along with any given cookie.
     */
    public static String fetchPage(String url, String cookie, String postData, BrowserConfig proxy, int timeout, String userAgent,
                                   String referer, java.util.concurrent.atomic.AtomicReference<HttpCall> callRef, boolean useCookies,
                                   Map<String, String> headers) {
        try {
            HttpCall call = getHttpClient(proxy).newCall(buildPageRequest(url, cookie, postData, timeout, userAgent, referer, useCookies, headers));
            return readPage(call, callRef, null, null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * As above, through the settings' proxy when useProxy. A failed request leaves its HTTP status
     * in code and its message in message (a request through the proxy that can't connect gives
     * 124, a proxy refusing to tunnel 125, a proxy asking for authentication 126).
     */
    public static String fetchPage(String url, String cookie, String postData, boolean useProxy, int timeout, String userAgent,
                                   String referer, Map<String, String> headers, java.util.concurrent.atomic.AtomicInteger code,
                                   StringBuilder message, java.util.concurrent.atomic.AtomicReference<HttpCall> callRef, boolean useCookies,
                                   Map<String, String> extraHeaders) {
        try {
            Map<String, String> all = new LinkedHashMap<>();
            if (headers != null) {
                all.putAll(headers);
            }
            if (extraHeaders != null) {
                all.putAll(extraHeaders);
            }
            HttpCall call = createHttpCall(useProxy).withRequest(buildPageRequest(url, cookie, postData, timeout, userAgent, referer, useCookies, all));
            return readPage(call, callRef, code, message);
        } catch (Throwable e) {
            if (code != null) {
                String text = e.getMessage() == null ? "" : e.getMessage();
                code.set(!useProxy ? 0 : (text.contains("407") ? 126 : (text.toLowerCase(Locale.ROOT).contains("tunnel") ? 125 : 124)));
            }
            if (message != null) {
                message.setLength(0);
                message.append(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            return null;
        }
    }

    /**
     * The configuration JSON of a video player (the config address of an embedded player), read
     * like a page without a referer.
     */
    public static String fetchVimeoConfig(String url, String cookie, String postData, BrowserConfig proxy, int timeout, String userAgent,
                                          java.util.concurrent.atomic.AtomicReference<HttpCall> callRef, boolean useCookies,
                                          Map<String, String> headers) {
        return fetchPage(url, cookie, postData, proxy, timeout, userAgent, null, callRef, useCookies, headers);
    }

    private static HttpRequest buildPageRequest(String url, String cookie, String postData, int timeout, String userAgent, String referer,
                                                boolean useCookies, Map<String, String> headers) throws java.net.MalformedURLException {
        HttpRequest.Builder builder = new HttpRequest.Builder().url(toUrl(url));
        if (timeout > 0) {
            builder.addOption(HttpRequest.OPTION_CONNECT_TIMEOUT, String.valueOf(timeout));
            builder.addOption(HttpRequest.OPTION_READ_TIMEOUT, String.valueOf(timeout));
        }
        builder.header("User-Agent", TextUtils.isEmpty(userAgent) ? getDefaultUserAgent(getAppContext()) : userAgent);
        builder.header("Accept", "*/*");
        if (!TextUtils.isEmpty(referer)) {
            builder.header("Referer", referer);
        }
        String cookies = cookie;
        if (useCookies) {
            String browserCookie = getCookie(url);
            if (!TextUtils.isEmpty(browserCookie)) {
                cookies = TextUtils.isEmpty(cookies) ? browserCookie : cookies + "; " + browserCookie;
            }
        }
        if (!TextUtils.isEmpty(cookies)) {
            builder.header("Cookie", cookies);
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (!TextUtils.isEmpty(e.getKey()) && e.getValue() != null) {
                    builder.header(e.getKey(), e.getValue());
                }
            }
        }
        if (postData != null) {
            builder.post(new ByteMessage(PayloadType.parse("application/x-www-form-urlencoded"), postData.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        return builder.build();
    }

    private static String readPage(HttpCall call, java.util.concurrent.atomic.AtomicReference<HttpCall> callRef,
                                   java.util.concurrent.atomic.AtomicInteger code, StringBuilder message) throws IOException {
        if (callRef != null) {
            callRef.set(call);
        }
        HttpConnection conn = call.execute();
        try {
            if (!conn.isSuccessful()) {
                if (code != null) {
                    code.set(conn.getResponseCode());
                }
                if (message != null) {
                    message.setLength(0);
                    message.append(conn.getResponseCode()).append(' ').append(conn.getResponseMessage() == null ? "" : conn.getResponseMessage());
                }
                return null;
            }
            byte[] body = conn.readBytes();
            return new String(body, charsetOf(conn.getHeader("Content-Type")));
        } finally {
            closeQuietly(conn);
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            Matcher m = java.util.regex.Pattern.compile("charset=\"?([\\w.:-]+)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(contentType);
            if (m.find()) {
                try {
                    if (java.nio.charset.Charset.isSupported(m.group(1))) {
                        return m.group(1);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return "UTF-8";
    }

    /**
     * The body of a small file (a subtitle, a key, a playlist part), at most maxBytes (0: no limit),
     * or null when it can't be read after the given number of attempts.
     */
    public static byte[] downloadBytes(String url, String sourceUrl, String cookie, String referer, boolean useCookies,
                                       java.util.concurrent.atomic.AtomicInteger attempts, java.util.concurrent.atomic.AtomicReference<HttpCall> callRef,
                                       int maxBytes, Map<String, String> headers) {
        int tries = attempts == null ? 1 : Math.max(1, attempts.get());
        for (int i = 0; i < tries; i++) {
            HttpConnection conn = null;
            try {
                HttpCall call = createHttpCall(true).withRequest(buildPageRequest(url, cookie, null, 0, null,
                        firstNotEmpty(referer, sourceUrl), useCookies, headers));
                if (callRef != null) {
                    callRef.set(call);
                }
                conn = call.execute();
                if (call.isCanceled()) {
                    return null;
                }
                if (!conn.isSuccessful()) {
                    if (conn.getResponseCode() >= 400 && conn.getResponseCode() < 500) {
                        return null;
                    }
                    continue;
                }
                InputStream in = conn.openStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (maxBytes > 0 && out.size() > maxBytes) {
                        break;
                    }
                }
                return out.toByteArray();
            } catch (Throwable e) {
                if (callRef != null && callRef.get() != null && callRef.get().isCanceled()) {
                    return null;
                }
            } finally {
                closeQuietly(conn);
            }
        }
        return null;
    }

    private static final java.util.regex.Pattern MEDIA_URL = java.util.regex.Pattern.compile(
            "https?:(?://|\\\\/\\\\/)[^\"'\\s<>()]+?\\.(m3u8|mpd|mp4|webm|m4v|mov|mp3|m4a)(\\?[^\"'\\s<>()]*)?(?=[\"'\\s<>()]|$)",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * The media file a page shows: its og:video (or twitter:player:stream) meta, else its video or
     * audio element's source, else the first HLS/DASH playlist or media file named in the page's
     * text (scripts included). The title is the page's og:title or title. Null when none is found.
     */
    public static MediaLink parseMediaLink(String html, String url) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        org.jsoup.nodes.Document document = org.jsoup.Jsoup.parse(html, url == null ? "" : url);
        String title = document.select("meta[property=og:title]").attr("content");
        if (TextUtils.isEmpty(title)) {
            title = document.title();
        }
        String description = document.select("meta[property=og:description], meta[name=description]").attr("content");
        String link = null;
        for (org.jsoup.nodes.Element meta : document.select("meta[property=og:video:secure_url], meta[property=og:video:url], meta[property=og:video], meta[name=twitter:player:stream], meta[property=twitter:player:stream]")) {
            String value = UrlResolver.resolveUrl(url, meta.attr("content").trim());
            if (isHttpLink(value)) {
                link = value;
                break;
            }
        }
        if (link == null) {
            for (org.jsoup.nodes.Element source : document.select("video[src], video source[src], audio[src], audio source[src]")) {
                String value = source.absUrl("src");
                if (TextUtils.isEmpty(value)) {
                    value = UrlResolver.resolveUrl(url, source.attr("src"));
                }
                if (isHttpLink(value)) {
                    link = value;
                    break;
                }
            }
        }
        if (link == null) {
            Matcher m = MEDIA_URL.matcher(html.replace("\\/", "/").replace("\\u002F", "/").replace("&amp;", "&"));
            // a playlist is preferred over a single file when both are named
            String file = null;
            while (m.find()) {
                String ext = m.group(1).toLowerCase(Locale.ROOT);
                if (ext.equals("m3u8") || ext.equals("mpd")) {
                    link = m.group();
                    break;
                }
                if (file == null) {
                    file = m.group();
                }
            }
            if (link == null) {
                link = file;
            }
        }
        if (link == null) {
            return null;
        }
        return new MediaLink(link, url, null, title, null, null, description);
    }

    /** A post of a site whose media resolves to one file (Pinterest pins, Google app images). */
    public static boolean isMediaLinkPage(String url) {
        return DownloadUtils.isPinterest(url) || DownloadUtils.isGoogleAppImage(url);
    }

    /** The media of a page that isMediaLinkPage, read from the page itself. */
    public static MediaLink fetchMediaLink(String url, java.util.concurrent.atomic.AtomicReference<HttpCall> callRef) throws IOException {
        if (DownloadUtils.isPinterest(url)) {
            return parsePinterestLink(url, callRef);
        }
        if (DownloadUtils.isGoogleAppImage(url)) {
            return parseGoogleImageLink(url, callRef);
        }
        return parseGenericLink(url, callRef, true);
    }

    private static final java.util.regex.Pattern PINTEREST_MEDIA = java.util.regex.Pattern.compile(
            "https://(?:v\\d*|i)\\.pinimg\\.com/[^\"'\\s<>\\\\]+?\\.(m3u8|mp4|jpg|jpeg|png|gif|webp)", java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * The media of a Pinterest pin: its video (the HLS playlist or MP4 on the pin page), else its
     * picture in the original size.
     */
    public static MediaLink parsePinterestLink(String url, java.util.concurrent.atomic.AtomicReference<?> callRef) throws IOException {
        @SuppressWarnings("unchecked")
        String html = fetchPage(url, null, null, getProxyConfig(), 30000, null, null,
                (java.util.concurrent.atomic.AtomicReference<HttpCall>) callRef, true, null);
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        MediaLink page = parseMediaLink(html, url);
        String video = null;
        String picture = null;
        Matcher m = PINTEREST_MEDIA.matcher(html.replace("\\/", "/").replace("\\u002F", "/"));
        while (m.find()) {
            String ext = m.group(1).toLowerCase(Locale.ROOT);
            if (ext.equals("m3u8") || ext.equals("mp4")) {
                if (video == null || (ext.equals("mp4") && !video.toLowerCase(Locale.ROOT).endsWith(".mp4"))) {
                    video = m.group();
                }
            } else if (picture == null || m.group().contains("/originals/")) {
                picture = m.group();
            }
        }
        String link = video != null ? video : (picture != null ? picture : (page != null ? page.getLink() : null));
        if (link == null) {
            return null;
        }
        return new MediaLink(link, url, null, page != null ? page.getTitle() : null, null, null, page != null ? page.getDescription() : null);
    }

    /**
     * The picture an image link of the Google app points to: the imgurl parameter of its imgres
     * address (a short images.app.goo.gl link is followed to that address first).
     */
    public static MediaLink parseGoogleImageLink(String url, java.util.concurrent.atomic.AtomicReference<?> callRef) throws IOException {
        String target = url;
        if (!target.contains("imgurl=")) {
            StringBuilder redirected = new StringBuilder(url);
            if (!resolveUrl(getAppContext(), redirected)) {
                return null;
            }
            target = redirected.toString();
        }
        Uri uri = Uri.parse(target);
        String image = uri.getQueryParameter("imgurl");
        if (TextUtils.isEmpty(image)) {
            return null;
        }
        return new MediaLink(image, uri.getQueryParameter("imgrefurl"), null);
    }

    /** The media of any other page, read from the page (see parseMediaLink). */
    public static MediaLink parseGenericLink(String url, java.util.concurrent.atomic.AtomicReference<?> callRef, boolean useCookies) throws IOException {
        @SuppressWarnings("unchecked")
        String html = fetchPage(url, null, null, getProxyConfig(), 30000, null, null,
                (java.util.concurrent.atomic.AtomicReference<HttpCall>) callRef, useCookies, null);
        return parseMediaLink(html, url);
    }

    private static String toSecure(String url, boolean secure) {
        return secure && url != null && url.startsWith("http://") ? "https://" + url.substring(7) : url;
    }

    /** As parsePinterestLink; secure asks for the https address of the pin. */
    public static MediaLink fetchPinterestLink(String url, boolean secure) throws IOException {
        return parsePinterestLink(toSecure(url, secure), null);
    }

    /** As parseGoogleImageLink; secure asks for the https address of the link. */
    public static MediaLink fetchGoogleImage(String url, boolean secure) throws IOException {
        return parseGoogleImageLink(toSecure(url, secure), null);
    }

    /** As parseGenericLink; secure asks for the https address of the page. */
    public static MediaLink fetchGeneric(String url, boolean secure, boolean useCookies) throws IOException {
        return parseGenericLink(toSecure(url, secure), null, useCookies);
    }

    /** The client of a request: through the settings' proxy when useCustomClient, else direct. */
    public static ProxyConnectionFactory getClient(boolean useCustomClient) {
        return getHttpClient(useCustomClient ? getProxyConfig() : null);
    }

    /**
     * The streams of an HLS playlist or DASH manifest that the connection answered with: each
     * variant of a master playlist (its media playlist read to list the parts) and each audio
     * and subtitle rendition it names, or the one stream of a media playlist; for a manifest,
     * its representations (DashManifestParser). Null when the answer is neither, or on a failure
     * (firstError is then set when nothing was read at all).
     */
    public static List<M3u8Segment> loadStreamVariants(boolean skipParts, boolean strict, HttpConnection response, String url, String redirectUrl,
                                                      String contentType, long totalLength, String cookies, String extraHeaders, String sniHost,
                                                      String referer, String defaultName, String httpVersion, String origin, boolean useCustomClient,
                                                      java.util.concurrent.atomic.AtomicBoolean firstError, java.util.concurrent.atomic.AtomicBoolean cancelFlag,
                                                      Object unused, java.util.concurrent.atomic.AtomicInteger connectionCount,
                                                      java.util.concurrent.atomic.AtomicReference<HttpCall> currentCall, String extraHeader,
                                                      Map<String, String> headers, String tag) {
        String base = firstNotEmpty(redirectUrl, url);
        try {
            // Only a playlist or manifest is read: a plain file's body is not held in memory.
            if (response == null || !isStreamType(base, firstNotEmpty(contentType, response.getHeader("Content-Type")))) {
                return null;
            }
            String body = new String(response.readBytes(), charsetOf(response.getHeader("Content-Type")));
            Map<String, String> requestHeaders = new LinkedHashMap<>();
            if (headers != null) {
                requestHeaders.putAll(headers);
            }
            if (!TextUtils.isEmpty(referer)) {
                requestHeaders.put("Referer", referer);
            }
            if (!TextUtils.isEmpty(cookies)) {
                requestHeaders.put("Cookie", cookies);
            }
            return parseStreamVariants(base, body, contentType, defaultName, skipParts ? null : getClient(useCustomClient),
                    requestHeaders, cancelFlag, currentCall);
        } catch (Throwable e) {
            if (firstError != null) {
                firstError.set(true);
            }
            return null;
        }
    }

    /**
     * The streams of a playlist or manifest text found at url (see loadStreamVariants). With a
     * client, the media playlists of a master playlist's variants are read to list their parts.
     */
    public static List<M3u8Segment> parseStreamVariants(String url, String body, String contentType, String defaultName, ProxyConnectionFactory client,
                                                       Map<String, String> headers, java.util.concurrent.atomic.AtomicBoolean cancelFlag,
                                                       java.util.concurrent.atomic.AtomicReference<HttpCall> currentCall) throws IOException {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        String text = body.trim();
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        if (DownloadUtils.isManifestType(contentType) || text.contains("<MPD")) {
            return DashManifestParser.parse(url, text, defaultName, null);
        }
        if (!text.startsWith("#EXTM3U")) {
            return null;
        }
        String name = TextUtils.isEmpty(defaultName) ? guessFileName(url, null, null, "video") : defaultName;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        List<M3u8Segment> list = new ArrayList<>();
        if (!text.contains("#EXT-X-STREAM-INF")) {
            M3u8Segment single = new M3u8Segment(url);
            single.setStreamType(M3u8Segment.StreamType.VIDEO);
            fillMediaPlaylist(single, url, text, name);
            list.add(single);
            return list;
        }
        // renditions by group id: TYPE=AUDIO / SUBTITLES with their own playlist
        Map<String, String> audioByGroup = new LinkedHashMap<>();
        String[] lines = text.split("\r?\n");
        for (String line : lines) {
            line = line.trim();
            if (!line.startsWith("#EXT-X-MEDIA:")) {
                continue;
            }
            Map<String, String> attrs = parseHlsAttributes(line.substring(line.indexOf(':') + 1));
            String uri = attrs.get("URI");
            String type = attrs.get("TYPE");
            if (TextUtils.isEmpty(uri) || type == null) {
                continue;
            }
            String link = UrlResolver.resolveUrl(url, uri);
            String group = attrs.get("GROUP-ID");
            if (type.equalsIgnoreCase("AUDIO")) {
                if (group != null && (!audioByGroup.containsKey(group) || "YES".equalsIgnoreCase(attrs.get("DEFAULT")))) {
                    audioByGroup.put(group, link);
                }
            } else if (!type.equalsIgnoreCase("SUBTITLES")) {
                continue;
            }
            M3u8Segment track = new M3u8Segment(link);
            track.setStreamType(type.equalsIgnoreCase("AUDIO") ? M3u8Segment.StreamType.AUDIO : M3u8Segment.StreamType.SUBTITLE);
            track.setGroup(group);
            track.setLanguage(attrs.get("LANGUAGE"));
            track.setTitle(attrs.get("NAME"));
            track.setMain("YES".equalsIgnoreCase(attrs.get("DEFAULT")));
            track.setForced("YES".equalsIgnoreCase(attrs.get("FORCED")));
            track.setFileName(name + "-" + firstNotEmpty(attrs.get("LANGUAGE"), attrs.get("NAME"), String.valueOf(list.size()))
                    + (track.getStreamType(false) == M3u8Segment.StreamType.AUDIO ? ".ts" : ".vtt"));
            list.add(track);
        }
        Map<String, String> pendingAttrs = null;
        List<M3u8Segment> variants = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pendingAttrs = parseHlsAttributes(line.substring(line.indexOf(':') + 1));
            } else if (pendingAttrs != null && line.length() > 0 && !line.startsWith("#")) {
                M3u8Segment variant = new M3u8Segment(UrlResolver.resolveUrl(url, line));
                variant.setStreamType(M3u8Segment.StreamType.VIDEO);
                variant.setBandwidth(parseLongValue(firstNotEmpty(pendingAttrs.get("AVERAGE-BANDWIDTH"), pendingAttrs.get("BANDWIDTH"))));
                variant.setCodec(pendingAttrs.get("CODECS"));
                String resolution = pendingAttrs.get("RESOLUTION");
                if (!TextUtils.isEmpty(resolution)) {
                    variant.setResolution(resolution);
                    String[] size = resolution.toLowerCase(Locale.ROOT).split("x");
                    if (size.length == 2) {
                        variant.setWidth((int) parseLongValue(size[0]));
                        variant.setHeight((int) parseLongValue(size[1]));
                        variant.setQuality(size[1].trim() + "p");
                    }
                }
                String codecs = pendingAttrs.get("CODECS");
                if (codecs != null && !codecs.contains("avc") && !codecs.contains("hvc") && !codecs.contains("hev")
                        && !codecs.contains("vp") && !codecs.contains("av01") && codecs.contains("mp4a") && TextUtils.isEmpty(resolution)) {
                    variant.setStreamType(M3u8Segment.StreamType.AUDIO);
                }
                String audioGroup = pendingAttrs.get("AUDIO");
                if (audioGroup != null && audioByGroup.containsKey(audioGroup)) {
                    variant.setAudioUrl(audioByGroup.get(audioGroup));
                    variant.setGroup(audioGroup);
                } else if (codecs != null && !codecs.contains("mp4a") && !codecs.contains("ac-3") && !codecs.contains("ec-3")) {
                    variant.setNoAudio(true);
                }
                variant.setVariantId(String.valueOf(variants.size()));
                variant.setFileName(name + (TextUtils.isEmpty(variant.getQuality()) ? "-" + variants.size() : "-" + variant.getQuality()) + ".ts");
                variant.setScore(variant.getBandwidth());
                variants.add(variant);
                pendingAttrs = null;
            }
        }
        list.addAll(0, variants);
        for (M3u8Segment segment : list) {
            segment.setLinkNote(true);
            if (client == null || (cancelFlag != null && cancelFlag.get())) {
                continue;
            }
            try {
                HttpRequest.Builder builder = new HttpRequest.Builder().url(toUrl(segment.getUrl()));
                if (headers != null) {
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        builder.header(e.getKey(), e.getValue());
                    }
                }
                HttpCall call = client.newCall(builder.build());
                if (currentCall != null) {
                    currentCall.set(call);
                }
                HttpConnection conn = call.execute();
                try {
                    if (conn.isSuccessful()) {
                        fillMediaPlaylist(segment, firstNotEmpty(conn.getConnectionUrl(), segment.getUrl()),
                                new String(conn.readBytes(), charsetOf(conn.getHeader("Content-Type"))), null);
                    }
                } finally {
                    closeQuietly(conn);
                }
            } catch (Throwable ignored) {
                // the variant is offered without its parts; they are read when it is chosen
            }
        }
        return list;
    }

    /**
     * Lists the parts of a media playlist in the stream: one thread per part (the EXT-X-MAP
     * initialization part first, marked type 1), byte ranges, AES-128 keys with their IV (the
     * media sequence number when the playlist gives none), the duration, and live when the
     * playlist has no end.
     */
    public static void fillMediaPlaylist(M3u8Segment segment, String url, String text, String name) {
        String[] lines = text.split("\r?\n");
        double duration = 0;
        long sequence = 0;
        boolean ended = false;
        String keyUrl = null;
        String keyIv = null;
        long nextOffset = 0;
        long rangeLength = -1;
        long rangeOffset = -1;
        ArrayList<ThreadInfo> threads = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = parseLongValue(line.substring(line.indexOf(':') + 1));
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring(line.indexOf(':') + 1);
                int comma = value.indexOf(',');
                try {
                    duration += Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
                } catch (NumberFormatException ignored) {
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attrs = parseHlsAttributes(line.substring(line.indexOf(':') + 1));
                String method = attrs.get("METHOD");
                if (method == null || method.equalsIgnoreCase("NONE")) {
                    keyUrl = null;
                    keyIv = null;
                } else {
                    keyUrl = attrs.containsKey("URI") ? UrlResolver.resolveUrl(url, attrs.get("URI")) : null;
                    keyIv = attrs.get("IV");
                    segment.setEncrypted(true);
                }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] range = line.substring(line.indexOf(':') + 1).trim().split("@");
                rangeLength = parseLongValue(range[0]);
                rangeOffset = range.length > 1 ? parseLongValue(range[1]) : nextOffset;
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> attrs = parseHlsAttributes(line.substring(line.indexOf(':') + 1));
                if (attrs.containsKey("URI")) {
                    String link = UrlResolver.resolveUrl(url, attrs.get("URI"));
                    ThreadInfo init = new ThreadInfo(threads.size(), link, 0L, 0L, 0L, 0L).setUrl(link).setM3u8ThreadType(1);
                    String byteRange = attrs.get("BYTERANGE");
                    if (!TextUtils.isEmpty(byteRange)) {
                        String[] range = byteRange.split("@");
                        long start = range.length > 1 ? parseLongValue(range[1]) : 0L;
                        init.setStart(start).setEnd(start + parseLongValue(range[0]) - 1).setHasByteRange(true);
                    }
                    threads.add(init);
                }
            } else if (!line.startsWith("#")) {
                String link = UrlResolver.resolveUrl(url, line);
                ThreadInfo part = new ThreadInfo(threads.size(), link, 0L, 0L, 0L, 0L).setUrl(link);
                if (rangeLength >= 0) {
                    part.setStart(rangeOffset).setEnd(rangeOffset + rangeLength - 1).setHasByteRange(true);
                    nextOffset = rangeOffset + rangeLength;
                    rangeLength = -1;
                }
                if (keyUrl != null) {
                    part.setM3u8Key(keyUrl);
                    part.setM3u8Iv(!TextUtils.isEmpty(keyIv) ? keyIv : String.format(Locale.ROOT, "0x%032x", sequence));
                }
                threads.add(part);
                sequence++;
            }
        }
        for (ThreadInfo info : threads) {
            segment.addThread(info);
        }
        segment.setDuration((long) duration);
        segment.setLive(!ended);
        segment.setSliced(true);
        if (segment.getBandwidth() > 0 && duration > 0) {
            segment.setTotalSize((long) (segment.getBandwidth() * duration / 8));
        }
        boolean fragmentedMp4 = threads.size() > 0 && threads.get(0).m3u8ThreadType == 1;
        M3u8Segment.StreamType type = segment.getStreamType(false);
        if (type == M3u8Segment.StreamType.AUDIO) {
            segment.setContentType(fragmentedMp4 ? "audio/mp4" : "audio/mp2t");
        } else if (type == M3u8Segment.StreamType.SUBTITLE) {
            segment.setContentType("text/vtt");
        } else {
            segment.setContentType(fragmentedMp4 ? "video/mp4" : "video/mp2t");
        }
        // setContentType clears the type so that it is detected again; the playlist already said it
        segment.setStreamType(type);
        segment.setMimeType(segment.getContentType());
        if (name != null && TextUtils.isEmpty(segment.getFileName())) {
            segment.setFileName(name + (fragmentedMp4 ? ".mp4" : ".ts"));
        }
    }

    /** The attributes of an HLS tag (KEY=VALUE,KEY="QUOTED, VALUE"), quotes removed. */
    public static Map<String, String> parseHlsAttributes(String text) {
        Map<String, String> attrs = new LinkedHashMap<>();
        Matcher m = java.util.regex.Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").matcher(text);
        while (m.find()) {
            String value = m.group(2);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attrs.put(m.group(1), value.trim());
        }
        return attrs;
    }

    private static long parseLongValue(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The stream downloaded when no choice is offered: the video with the highest bit rate (or
     * size), else the first stream.
     */
    public static M3u8Segment selectVariant(List<M3u8Segment> variants) {
        M3u8Segment best = null;
        for (M3u8Segment variant : variants) {
            if (variant.getStreamType(false) != M3u8Segment.StreamType.VIDEO) {
                continue;
            }
            if (best == null || Math.max(variant.getBandwidth(), variant.getTotalSize()) > Math.max(best.getBandwidth(), best.getTotalSize())) {
                best = variant;
            }
        }
        return best != null ? best : variants.get(0);
    }

    /**
     * A download of an HLS or DASH stream (its address is a playlist or manifest), whose parts
     * come from a stream server rather than from one file.
     */
    public static boolean isStreamSource(String url, String referer, String pageUrl) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String ext = getExtension(cleanUrl(url, false), true).toLowerCase(Locale.ROOT);
        return ext.equals(".m3u8") || ext.equals(".m3u") || ext.equals(".mpd");
    }

    // ---- the browser's link check (JSInterface) ----

    /**
     * Opens a request for url and runs it: the given user agent (else the browser's, else the
     * default one), Accept, Range, cookie, referer and the extra headers; credentials as Basic
     * authorization when a user name is given (authorization: a ready Authorization value).
     * Through the proxy configuration when useProxy. The call is published in callRef so that it
     * can be canceled, callCount counts the requests made, and the final address after redirects
     * is written into redirectOut when it differs from url.
     */
    public static HttpConnection openConnection(Context context, StringBuilder redirectOut, String url, BrowserConfig proxy, String cookie,
                                                String authorization, String username, String password, String userAgent,
                                                String browserUserAgent, String referer, int timeout, String range, String accept,
                                                boolean useProxy, java.util.concurrent.atomic.AtomicBoolean canceled,
                                                java.util.concurrent.atomic.AtomicInteger callCount,
                                                java.util.concurrent.atomic.AtomicReference<HttpCall> callRef,
                                                Map<String, String> headers) throws IOException {
        Map<String, String> all = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(accept)) {
            all.put("Accept", accept);
        }
        if (!TextUtils.isEmpty(range)) {
            all.put("Range", range);
        }
        if (!TextUtils.isEmpty(authorization)) {
            all.put("Authorization", authorization);
        } else if (!TextUtils.isEmpty(username)) {
            all.put("Authorization", "Basic " + android.util.Base64.encodeToString(
                    (username + ":" + (password == null ? "" : password)).getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        }
        if (headers != null) {
            all.putAll(headers);
        }
        String agent = firstNotEmpty(userAgent, browserUserAgent);
        if (TextUtils.isEmpty(agent)) {
            agent = getDefaultUserAgent(context != null ? context : getAppContext());
        }
        HttpCall call = getHttpClient(useProxy ? proxy : null).newCall(buildPageRequest(url, cookie, null, timeout, agent, referer, false, all));
        if (callRef != null) {
            callRef.set(call);
        }
        if (callCount != null) {
            callCount.incrementAndGet();
        }
        if (canceled != null && canceled.get()) {
            call.cancel();
        }
        HttpConnection conn = call.execute();
        String finalUrl = conn.getConnectionUrl();
        if (redirectOut != null && !TextUtils.isEmpty(finalUrl) && !finalUrl.equals(url)) {
            redirectOut.setLength(0);
            redirectOut.append(finalUrl);
        }
        return conn;
    }

    /**
     * The streams of a playlist or manifest answer whose text (body) was already read: isStream is
     * set when the answer is an HLS playlist or DASH manifest, and its streams are listed (see
     * parseStreamVariants; with skipParts the media playlists of the variants are not read).
     * Null for any other answer or on a failure.
     */
    public static List<M3u8Segment> fetchTasks(boolean skipParts, boolean strict, HttpConnection response, String url, String redirectUrl,
                                               String contentType, long totalLength, String cookies, String extraHeaders, String sniHost,
                                               String body, String defaultName, String referer, String origin, BrowserConfig proxy,
                                               java.util.concurrent.atomic.AtomicBoolean isStream, java.util.concurrent.atomic.AtomicBoolean cancelFlag,
                                               ConnectTask.FetchCallback callback, java.util.concurrent.atomic.AtomicInteger callCount,
                                               java.util.concurrent.atomic.AtomicReference<HttpCall> currentCall, String extraHeader,
                                               Map<String, String> headers, String tag) {
        try {
            String text = body;
            if (text == null && response != null) {
                text = new String(response.readBytes(), charsetOf(response.getHeader("Content-Type")));
            }
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String trimmed = text.trim();
            if (trimmed.startsWith("\uFEFF")) {
                trimmed = trimmed.substring(1);
            }
            boolean stream = trimmed.startsWith("#EXTM3U") || trimmed.contains("<MPD")
                    || DownloadUtils.isPlaylistType(contentType) || DownloadUtils.isManifestType(contentType);
            if (isStream != null) {
                isStream.set(stream);
            }
            if (!stream) {
                return null;
            }
            Map<String, String> requestHeaders = new LinkedHashMap<>();
            if (headers != null) {
                requestHeaders.putAll(headers);
            }
            if (!TextUtils.isEmpty(referer)) {
                requestHeaders.put("Referer", referer);
            }
            if (!TextUtils.isEmpty(cookies)) {
                requestHeaders.put("Cookie", cookies);
            }
            return parseStreamVariants(firstNotEmpty(redirectUrl, url), trimmed, contentType, defaultName,
                    skipParts ? null : getHttpClient(proxy), requestHeaders, cancelFlag, currentCall);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A link the ad-block filters block as a download from any page (an ad or tracker link):
     * the grabber and the page's link scan skip it.
     */
    public static boolean isBlockedLink(String link) {
        try {
            acr.browser.lightning.utils.AdBlock adBlock = acr.browser.lightning.utils.AdBlock.getInstance(getAppContext());
            return adBlock != null && !adBlock.getDownloadResponse(false, -1, null, link, true).isAllowed();
        } catch (Throwable e) {
            return false;
        }
    }

    /** The links the grabber offers: the page's links by address, and those without one. */
    public static class GrabberStore {
        private final List<com.aspsine.multithreaddownload.StringPair> downloads = new ArrayList<>();
        private final Map<String, com.aspsine.multithreaddownload.StringPair> entries = new LinkedHashMap<>();

        public synchronized List<com.aspsine.multithreaddownload.StringPair> getDownloads() {
            return new ArrayList<>(downloads);
        }

        public synchronized java.util.Set<Map.Entry<String, com.aspsine.multithreaddownload.StringPair>> getEntries() {
            return new LinkedHashMap<>(entries).entrySet();
        }

        synchronized void set(List<com.aspsine.multithreaddownload.StringPair> links) {
            downloads.clear();
            entries.clear();
            for (com.aspsine.multithreaddownload.StringPair link : links) {
                String url = link.getKey();
                String lower = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
                if (lower.startsWith("http://") || lower.startsWith("https://")) {
                    entries.put(url.trim(), link);
                } else {
                    downloads.add(link);
                }
            }
        }

        synchronized boolean isEmpty() {
            return downloads.isEmpty() && entries.isEmpty();
        }
    }

    private static final GrabberStore grabberStore = new GrabberStore();

    public static GrabberStore getGrabberStore() {
        return grabberStore;
    }

    /**
     * The links the page's grabber script sent (a JSON array; each element a link, an array
     * [link, title] or an object with "url" and "title"), as (link, title) pairs.
     */
    public static List<com.aspsine.multithreaddownload.StringPair> toDownloadTitle(String data) {
        List<com.aspsine.multithreaddownload.StringPair> links = new ArrayList<>();
        if (TextUtils.isEmpty(data)) {
            return links;
        }
        try {
            org.json.JSONArray array = new org.json.JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                String url = null;
                String title = null;
                if (item instanceof org.json.JSONArray) {
                    url = ((org.json.JSONArray) item).optString(0, null);
                    title = ((org.json.JSONArray) item).optString(1, null);
                } else if (item instanceof JSONObject) {
                    url = ((JSONObject) item).optString("url", null);
                    title = ((JSONObject) item).optString("title", null);
                } else if (item != null) {
                    url = item.toString();
                }
                if (!TextUtils.isEmpty(url)) {
                    links.add(new com.aspsine.multithreaddownload.StringPair(url, title == null ? "" : title));
                }
            }
        } catch (Throwable ignored) {
        }
        return links;
    }

    /**
     * Takes the grabbed links of a page into the grabber store; true when there is any to offer.
     * (cookie and user agent are those of the page; the grabber screen is given the user agent
     * itself.)
     */
    public static boolean isDownloadable(String cookie, String userAgent, List<com.aspsine.multithreaddownload.StringPair> links) {
        grabberStore.set(links == null ? new ArrayList<com.aspsine.multithreaddownload.StringPair>() : links);
        return !grabberStore.isEmpty();
    }
    /**
     * Writes the download's row again when it is already stored (DownloadStore.saveInfo, which
     * updates by key; a download not stored yet is left as it is).
     */
    public static void saveDownloadInfo(DownloadInfo info) {
        DownloadManager.getInstance().getDatabase().saveInfo(info);
    }

    // ------------------------------------------------------------------ added for DownloadService

    /** True when path names an existing file or folder (an empty path is not valid). */
    public static boolean isValid(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Stores kib (KiB/s, 0 for none) as the download speed limit setting. */
    public static void setSpeedLimit(Context context, int kib) {
        java.util.Map<String, Object> items = new java.util.HashMap<>();
        items.put("idm_pref_speed_limit", kib);
        DownloadUtils.getSettings(context).applyItems(context, items);
    }

    private static final java.util.regex.Pattern MEGA_FILE_LINK = java.util.regex.Pattern.compile(
            "https?://(?:www\\.)?mega(?:\\.co)?\\.nz/(?:file/|#!)([A-Za-z0-9_-]{8})[#!]([A-Za-z0-9_-]{43})");
    private static final java.util.regex.Pattern MEGA_FOLDER_LINK = java.util.regex.Pattern.compile(
            "https?://(?:www\\.)?mega(?:\\.co)?\\.nz/(?:folder/|#F!)([A-Za-z0-9_-]{8})[#!]([A-Za-z0-9_-]{22})");

    /**
     * The files behind the MEGA file and folder links found in links (one entry per file, each with
     * its name, size and the hex AES key and IV that decrypt it; files of a folder carry their
     * path inside it as folder name). The names and sizes come from MEGA's public API; a link
     * that can't be read is left out. cancelled, when set, stops before the next link.
     */
    public static List<app.download.mega.CryptoInfo> getCryptoList(Context context, String links, boolean wifiOnly,
            java.util.concurrent.atomic.AtomicBoolean cancelled) {
        List<app.download.mega.CryptoInfo> list = new ArrayList<>();
        if (TextUtils.isEmpty(links)) {
            return list;
        }
        Matcher m = MEGA_FILE_LINK.matcher(links);
        while (m.find()) {
            if (cancelled != null && cancelled.get()) {
                return list;
            }
            try {
                int[] k = megaWords(megaBase64(m.group(2)));
                byte[] aesKey = megaBytes(new int[]{k[0] ^ k[4], k[1] ^ k[5], k[2] ^ k[6], k[3] ^ k[7]});
                byte[] iv = megaBytes(new int[]{k[4], k[5], 0, 0});
                org.json.JSONObject res = megaApi("[{\"a\":\"g\",\"p\":\"" + m.group(1) + "\"}]", null);
                if (res == null) {
                    continue;
                }
                String name = megaName(res.optString("at"), aesKey);
                list.add(new app.download.mega.CryptoInfo(m.group(0), name != null ? name : m.group(1),
                        res.optLong("s", -1), DownloadUtils.toHex(aesKey), DownloadUtils.toHex(iv)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        m = MEGA_FOLDER_LINK.matcher(links);
        while (m.find()) {
            if (cancelled != null && cancelled.get()) {
                return list;
            }
            try {
                addMegaFolder(list, m.group(0), m.group(1), megaBase64(m.group(2)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private static void addMegaFolder(List<app.download.mega.CryptoInfo> list, String link, String handle, byte[] folderKey)
            throws Exception {
        org.json.JSONObject res = megaApi("[{\"a\":\"f\",\"c\":1,\"r\":1,\"ca\":1}]", handle);
        org.json.JSONArray nodes = res != null ? res.optJSONArray("f") : null;
        if (nodes == null) {
            return;
        }
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        List<org.json.JSONObject> files = new ArrayList<>();
        List<byte[]> fileKeys = new ArrayList<>();
        javax.crypto.Cipher ecb = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(folderKey, "AES"));
        for (int i = 0; i < nodes.length(); i++) {
            org.json.JSONObject node = nodes.getJSONObject(i);
            String k = node.optString("k");
            int colon = k.indexOf(':');
            if (colon < 0) {
                continue;
            }
            byte[] nodeKey = ecb.doFinal(megaBase64(k.substring(colon + 1)));
            int type = node.optInt("t", -1);
            byte[] attrKey = nodeKey;
            if (type == 0 && nodeKey.length >= 32) {
                int[] w = megaWords(nodeKey);
                attrKey = megaBytes(new int[]{w[0] ^ w[4], w[1] ^ w[5], w[2] ^ w[6], w[3] ^ w[7]});
            }
            String name = megaName(node.optString("a"), java.util.Arrays.copyOf(attrKey, 16));
            names.put(node.optString("h"), name != null ? name : node.optString("h"));
            parents.put(node.optString("h"), node.optString("p"));
            if (type == 0 && nodeKey.length >= 32) {
                files.add(node);
                fileKeys.add(nodeKey);
            }
        }
        for (int i = 0; i < files.size(); i++) {
            org.json.JSONObject node = files.get(i);
            int[] w = megaWords(fileKeys.get(i));
            byte[] aesKey = megaBytes(new int[]{w[0] ^ w[4], w[1] ^ w[5], w[2] ^ w[6], w[3] ^ w[7]});
            byte[] iv = megaBytes(new int[]{w[4], w[5], 0, 0});
            StringBuilder path = new StringBuilder();
            String parent = parents.get(node.optString("h"));
            while (parent != null && names.containsKey(parent)) {
                path.insert(0, path.length() > 0 ? names.get(parent) + "/" : names.get(parent));
                parent = parents.get(parent);
            }
            app.download.mega.CryptoInfo entry = new app.download.mega.CryptoInfo(
                    "https://mega.nz/folder/" + handle + "#" + link.substring(link.length() - 22) + "/file/" + node.optString("h"),
                    names.get(node.optString("h")), node.optLong("s", -1), DownloadUtils.toHex(aesKey), DownloadUtils.toHex(iv));
            entry.folderName = path.toString();
            list.add(entry);
        }
    }

    /** One request to MEGA's public API; the first result object, or null for an error code. */
    private static org.json.JSONObject megaApi(String body, String folderHandle) throws Exception {
        String url = "https://g.api.mega.co.nz/cs?id=" + (System.nanoTime() & 0xffffff)
                + (folderHandle != null ? "&n=" + folderHandle : "");
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.getOutputStream().write(body.getBytes("UTF-8"));
            if (conn.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            String text = out.toString("UTF-8").trim();
            if (!text.startsWith("[")) {
                return null;
            }
            Object first = new org.json.JSONArray(text).opt(0);
            return first instanceof org.json.JSONObject ? (org.json.JSONObject) first : null;
        } finally {
            conn.disconnect();
        }
    }

    /** The "n" (name) of MEGA's encrypted attributes (AES-CBC, zero IV, "MEGA{json}"), or null. */
    private static String megaName(String attributes, byte[] key) {
        try {
            javax.crypto.Cipher cbc = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
            cbc.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.IvParameterSpec(new byte[16]));
            String text = new String(cbc.doFinal(megaBase64(attributes)), "UTF-8");
            if (!text.startsWith("MEGA{")) {
                return null;
            }
            return new JSONObject(text.substring(4, text.lastIndexOf('}') + 1)).optString("n", null);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] megaBase64(String text) {
        return android.util.Base64.decode(text, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING
                | android.util.Base64.NO_WRAP);
    }

    private static int[] megaWords(byte[] bytes) {
        int[] words = new int[bytes.length / 4];
        java.nio.ByteBuffer.wrap(bytes).asIntBuffer().get(words);
        return words;
    }

    private static byte[] megaBytes(int[] words) {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(words.length * 4);
        buf.asIntBuffer().put(words);
        return buf.array();
    }

    /** True for a reply that is an HLS playlist or a DASH manifest, by its type or address. */
    public static boolean isStreamType(String url, String contentType) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.contains("mpegurl") || type.contains("dash+xml")) return true;
        String path = url == null ? "" : url.toLowerCase(Locale.ROOT);
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        return path.endsWith(".m3u8") || path.endsWith(".mpd");
    }

    /**
     * Probes a reply by its headers for a stream (an HLS playlist or DASH manifest) without reading
     * its body, which loadStreamVariants reads next: the stream's address, type, length and name.
     * Any other reply is no stream (null).
     */
    public static M3u8Segment probeStream(boolean skipParts, HttpConnection response, String url, long totalLength, String mediaType,
                                          String cookies, String pathPrefix, String pathSuffix, String referer, String defaultName,
                                          String httpVersion, int minPartSize, String sizeList, int partIndex, boolean probeOnly,
                                          java.util.concurrent.atomic.AtomicBoolean canResume, boolean useCustomClient,
                                          java.util.concurrent.atomic.AtomicBoolean firstError, java.util.concurrent.atomic.AtomicBoolean cancelFlag,
                                          Object state, StringBuilder errors, java.util.concurrent.atomic.AtomicReference<HttpCall> currentCall,
                                          Map<String, String> headers) {
        if (response == null || !isStreamType(url, mediaType)) return null;
        M3u8Segment stream = new M3u8Segment(url);
        stream.setMimeType(mediaType);
        stream.setContentType(mediaType);
        stream.setTotalSize(totalLength);
        stream.setResumable(canResume != null && canResume.get());
        stream.setFileName(defaultName);
        return stream;
    }

    private static final Map<String, Object> folderLocks = new java.util.concurrent.ConcurrentHashMap<>();

    /** The lock that guards naming files in the download's folder (made when create is set). */
    public static Object getLock(DownloadInfo info, boolean create) {
        String folder = info == null || info.getFolder() == null ? "" : info.getFolder();
        Object lock = folderLocks.get(folder);
        if (lock == null && create) {
            folderLocks.putIfAbsent(folder, new Object());
            lock = folderLocks.get(folder);
        }
        return lock;
    }

    /** A request holding the app's current settings, each value as text. */
    public static DownloadRequest createRequest(Context context) {
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        for (Map.Entry<String, ?> entry : DownloadUtils.getSettings(context).prefs.getAll().entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return new DownloadRequest(map);
    }
}
