package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationManagerCompat;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.frostwire.jlibtorrent.Priority;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/**
 * The app's static helpers: strings and formatting, files and storage, URLs and network, settings
 * and themes, toasts, dialogs and notifications, intents, database and filters, torrents and media.
 */
public class DownloadUtils {

    // ------------------------------------------------------------------ application context

    /**
     * The application context: the one BrowserApp.initApp keeps in AppUtils.appContext, else the
     * running application's.
     */
    @SuppressLint("PrivateApi")
    public static Context getAppContext() {
        Context context = AppUtils.appContext;
        if (context == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app instanceof Context) {
                    context = (Context) app;
                    AppUtils.appContext = context;
                }
            } catch (Throwable ignored) {
            }
        }
        return context;
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static Context getDefaultContext() {
        return getAppContext();
    }

    /** The given context when there is one, else the fallback (the application context). */
    public static Context resolveContext(Context context, Context fallback) {
        return context != null ? context : (fallback != null ? fallback : getAppContext());
    }

    /** Key under which the application context is looked up (getDependency(activity, getContextKey())). */
    public static String getContextKey() {
        return Context.class.getName();
    }

    /** The context whose default settings are read when no other is at hand (the application context). */
    public static Context getDefaultKey() {
        return getAppContext();
    }

    // ------------------------------------------------------------------ closing

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Closes anything that has a close() (cursors, parsers, descriptors, connections). */
    public static void closeQuietly(Object closeable) {
        if (closeable == null) {
            return;
        }
        if (closeable instanceof Closeable) {
            closeQuietly((Closeable) closeable);
            return;
        }
        try {
            closeable.getClass().getMethod("close").invoke(closeable);
        } catch (Throwable ignored) {
        }
    }

    public static void closeFile(Object file) {
        closeQuietly(file);
    }

    public static void closeResponse(Object response) {
        closeQuietly(response);
    }

    // ------------------------------------------------------------------ text

    public static boolean isSameText(CharSequence a, CharSequence b) {
        return DownloadUtils.isSameValue(a, b);
    }

    public static boolean textEquals(CharSequence a, CharSequence b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toString().equalsIgnoreCase(b.toString());
    }

    public static boolean isEmptyText(CharSequence text) {
        return DownloadUtils.isBlank(text);
    }

    public static boolean isBlankText(CharSequence text, boolean trim) {
        if (text == null) {
            return true;
        }
        return (trim ? text.toString().trim() : text.toString()).length() == 0;
    }

    /** The text of a view, trimmed; "" for no view or no text. */
    public static String getText(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        return view.getText().toString().trim();
    }

    public static String getTrimmedText(TextView view) {
        return getText(view);
    }

    public static String textOf(TextView view) {
        return getText(view);
    }

    public static CharSequence textOf(CharSequence text) {
        return text == null ? "" : text;
    }

    public static String textOrDefault(String text, String fallback) {
        return DownloadUtils.orDefault(text, fallback);
    }

    /** The first value that is not empty, or null (firstNonEmpty gives "" instead). */
    public static String firstNotEmpty(String... values) {
        String first = DownloadUtils.firstNonEmpty(values);
        return first.isEmpty() ? null : first;
    }

    public static String titleOrUrl(String title, String url) {
        return TextUtils.isEmpty(title) || title.trim().length() == 0 ? url : title;
    }

    /** A label given by the user, else the default text. */
    public static String resolveText(CharSequence source, String fallback) {
        return source == null || source.toString().trim().length() == 0 ? fallback : source.toString();
    }

    public static String concatText(CharSequence... parts) {
        StringBuilder builder = new StringBuilder();
        for (CharSequence part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /** Removes every trailing occurrence of suffix. */
    public static String removeTrailing(String text, String suffix) {
        return DownloadUtils.trimEnd(text, suffix);
    }

    public static String replaceSpacesWith(String text, String with) {
        return text == null ? null : text.trim().replaceAll("\\s+", with);
    }

    /** A value set off from the label around it (shown in bold). */
    public static CharSequence wrapText(CharSequence text) {
        return boldText(text);
    }

    public static CharSequence boldText(CharSequence text) {
        if (text == null) {
            return "";
        }
        SpannableString span = new SpannableString(text);
        span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /** A file name shown in bold inside a message. */
    public static CharSequence getFileNameSpan(String fileName) {
        return boldText(fileName == null ? "" : fileName);
    }

    /** The string resource with its arguments set in bold. */
    public static CharSequence makeBoldText(Context context, int resId, Object... formats) {
        Object[] args = new Object[formats == null ? 0 : formats.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = boldText(String.valueOf(formats[i]));
        }
        return DownloadUtils.getFormattedString(context, resId, args);
    }

    public static CharSequence formatText(Context context, int resId, Object... args) {
        return makeBoldText(context, resId, args);
    }

    /** The string resource whose arguments are other string resources, set in bold. */
    public static CharSequence formatTextRes(Context context, int resId, int... argResIds) {
        Object[] args = new Object[argResIds.length];
        for (int i = 0; i < argResIds.length; i++) {
            args[i] = context.getString(argResIds[i]);
        }
        return makeBoldText(context, resId, args);
    }

    public static CharSequence formatQuestion(Context context, int resId, Object... args) {
        return makeBoldText(context, resId, args);
    }

    /** The string resource formatted with the given parts. */
    public static CharSequence joinText(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    public static boolean copyText(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return false;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static int dpToPixelSize(float dp) {
        Context context = getAppContext();
        float px = context == null ? dp : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return (int) (px + 0.5f);
    }

    /** A status text as the database keeps it: plain text (styling dropped); null stays null. */
    public static String encodeText(CharSequence text) {
        return text == null ? null : text.toString();
    }

    // ------------------------------------------------------------------ sizes

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /**
     * Size in binary units ("512 B", "1.5 MB"). A speed (speed = true) shows whole bytes and
     * kilobytes without fraction digits; precision is the most fraction digits shown otherwise.
     */
    public static String formatSize(boolean speed, long size, int precision) {
        if (size <= 0) {
            return "0 B";
        }
        int unit = 0;
        double value = size;
        while (value >= 1024d && unit < SIZE_UNITS.length - 1) {
            value /= 1024d;
            unit++;
        }
        int digits = unit == 0 || (speed && unit == 1) ? 0 : Math.max(0, precision);
        // A value that rounds up to 1024 of its unit is shown as 1 of the next unit.
        double scale = Math.pow(10, digits);
        if (Math.round(value * scale) / scale >= 1024d && unit < SIZE_UNITS.length - 1) {
            value /= 1024d;
            unit++;
            digits = speed && unit == 1 ? 0 : Math.max(0, precision);
        }
        StringBuilder pattern = new StringBuilder("#,##0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('#');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value) + " " + SIZE_UNITS[unit];
    }

    public static String formatSize(boolean speed, long size) {
        return formatSize(speed, size, 2);
    }

    public static String formatSizeWithPrecision(boolean speed, long size, int precision) {
        return formatSize(speed, size, precision);
    }

    public static String formatSizeCompact(long size) {
        return formatSize(false, size, 1);
    }

    public static String formatSizeShort(boolean speed, long size) {
        return formatSize(speed, size, 1);
    }

    public static String formatDataSize(boolean speed, long size) {
        return formatSize(speed, size, 2);
    }

    /** Bytes in a size unit of the size filter ("B", "KB", "MB", "GB", "TB"); unknown units count as MB. */
    private static double unitFactor(String unit) {
        String u = unit == null ? "" : unit.trim().toUpperCase(Locale.US);
        for (int i = 0; i < SIZE_UNITS.length; i++) {
            if (SIZE_UNITS[i].equals(u)) {
                return Math.pow(1024d, i);
            }
        }
        return 1024d * 1024d;
    }

    /**
     * Whether a length falls in [min, max], the bounds given with their units ("KB", "MB"). A min
     * or max of 0 or less sets no bound; an unknown length (0 or less) passes.
     */
    public static boolean isInSizeRange(double minSize, String minUnit, double maxSize, String maxUnit, long length) {
        if (length <= 0) {
            return true;
        }
        if (minSize > 0 && length < minSize * unitFactor(minUnit)) {
            return false;
        }
        return !(maxSize > 0 && length > maxSize * unitFactor(maxUnit));
    }

    public static double parseSize(CharSequence text, double fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Duration as h:mm:ss or m:ss; withHours forces the hour part, millis when seconds is in ms. */
    public static String formatDuration(double duration, boolean withHours, boolean millis) {
        long total = (long) (millis ? duration / 1000d : duration);
        if (total < 0) {
            total = 0;
        }
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;
        if (withHours || hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    // ------------------------------------------------------------------ file names

    private static final Pattern INVALID_FILE_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1F\\x7F]");
    private static final int MAX_FILE_NAME_BYTES = 255;

    /**
     * A name that every file system the app writes to accepts: the characters \ / : * ? " < > |
     * and control characters become '_', leading and trailing spaces and trailing dots go, and a
     * name longer than 255 UTF-8 bytes is cut before its extension. Null stays null.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        String clean = INVALID_FILE_CHARS.matcher(name).replaceAll("_").trim();
        while (clean.endsWith(".") || clean.endsWith(" ")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return limitFileNameLength(clean.trim());
    }

    /** Cuts a name to MAX_FILE_NAME_BYTES UTF-8 bytes, keeping its extension. */
    private static String limitFileNameLength(String name) {
        Charset utf8 = Charset.forName("UTF-8");
        if (name.getBytes(utf8).length <= MAX_FILE_NAME_BYTES) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 && name.length() - dot <= 16 ? name.substring(dot) : "";
        String base = ext.length() > 0 ? name.substring(0, dot) : name;
        int budget = MAX_FILE_NAME_BYTES - ext.getBytes(utf8).length;
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (int i = 0; i < base.length(); ) {
            int cp = base.codePointAt(i);
            int len = new String(Character.toChars(cp)).getBytes(utf8).length;
            if (used + len > budget) {
                break;
            }
            out.appendCodePoint(cp);
            used += len;
            i += Character.charCount(cp);
        }
        return out.toString().trim() + ext;
    }

    public static String normalizeFileName(String name) {
        return sanitizeFileName(name);
    }

    /** Removes (not replaces) characters no file name may hold, and line breaks. */
    public static String removeInvalidChars(String text) {
        if (text == null) {
            return null;
        }
        return INVALID_FILE_CHARS.matcher(text.replaceAll("[\\r\\n\\t]+", " ")).replaceAll("").trim();
    }

    /** The file name part of a path or URL, decoded; query and fragment are dropped. */
    public static String getFileName(String pathOrUrl) {
        if (TextUtils.isEmpty(pathOrUrl)) {
            return "";
        }
        String path = pathOrUrl;
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0 && path.contains("://")) {
            path = path.substring(0, cut);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        if (pathOrUrl.contains("://") && slash <= pathOrUrl.indexOf("://") + 2) {
            return "";
        }
        try {
            name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (Throwable ignored) {
        }
        return name;
    }

    private static int indexOfAny(String text, char... chars) {
        int best = -1;
        for (char c : chars) {
            int i = text.indexOf(c);
            if (i >= 0 && (best < 0 || i < best)) {
                best = i;
            }
        }
        return best;
    }

    public static String extractFileName(String url) {
        return getFileName(url);
    }

    public static String toFileName(String url) {
        return sanitizeFileName(getFileName(url));
    }

    /** A file name for display: the name alone, shown in bold. */
    public static CharSequence formatFileName(String name) {
        return getFileNameSpan(getFileName(name));
    }

    /** The extension, lower case, with its dot when withDot; "" when there is none. */
    public static String getExtension(String fileName, boolean withDot) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        return withDot ? "." + ext : ext;
    }

    /** Sets the extension (given with its dot) in place of the current one, or adds it. */
    public static String replaceExtension(String fileName, String extension) {
        if (fileName == null) {
            return null;
        }
        String ext = extension == null ? "" : extension;
        if (ext.length() > 0 && !ext.startsWith(".")) {
            ext = "." + ext;
        }
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        String base = dot > 0 && dot > slash ? fileName.substring(0, dot) : fileName;
        return base + ext;
    }

    public static boolean hasExtension(String fileName) {
        return getExtension(fileName, false).length() > 0;
    }

    /** Sort key of a name: lower case, so that names sort without regard to case. */
    public static String sortKey(String name) {
        return name == null ? "" : name.toLowerCase(Locale.getDefault());
    }

    /** Natural order: runs of digits compare by value ("a2" before "a10"). */
    public static int compareNames(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i), cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int si = i, sj = j;
                while (i < a.length() && Character.isDigit(a.charAt(i))) i++;
                while (j < b.length() && Character.isDigit(b.charAt(j))) j++;
                String na = a.substring(si, i).replaceFirst("^0+(?=.)", "");
                String nb = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
                if (na.length() != nb.length()) {
                    return na.length() - nb.length();
                }
                int c = na.compareTo(nb);
                if (c != 0) {
                    return c;
                }
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        return (a.length() - i) - (b.length() - j);
    }

    /** Hash of a file name as the download list keeps it (case-insensitive). */
    public static int nameHash(String name) {
        return name == null ? 0 : name.toLowerCase(Locale.US).hashCode();
    }

    /** Whether a path ends with the given file name (case-insensitive), or the names match. */
    public static boolean matchesFileName(String fileName, String other) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(other)) {
            return false;
        }
        return getFileName(fileName).equalsIgnoreCase(getFileName(other));
    }

    // ------------------------------------------------------------------ extensions and MIME types

    public static final Set<String> DIRECT_DOWNLOAD_EXTENSIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ".apk", ".zip", ".rar", ".7z", ".tar", ".gz", ".bz2", ".xz", ".iso", ".exe", ".msi", ".dmg", ".bin",
            ".mp4", ".mkv", ".avi", ".mov", ".wmv", ".flv", ".webm", ".3gp", ".m4v", ".mpg", ".mpeg", ".ts",
            ".mp3", ".m4a", ".aac", ".flac", ".wav", ".ogg", ".opus", ".wma",
            ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".epub", ".torrent")));

    /** Page parts that the grabber never lists as downloads. */
    public static final Set<String> IGNORED_EXTENSIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ".htm", ".html", ".shtml", ".xhtml", ".php", ".asp", ".aspx", ".jsp", ".cgi", ".json", ".xml",
            ".woff", ".woff2", ".ttf", ".otf", ".eot", ".map", ".ico")));

    private static final Map<String, Integer> TYPE_BY_EXTENSION = new HashMap<>();

    static {
        for (String e : new String[]{"zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "lz", "lzma", "z", "cab", "iso", "jar", "zipx"}) TYPE_BY_EXTENSION.put(e, 1);
        for (String e : new String[]{"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt", "epub", "mobi", "csv", "djvu", "chm", "fb2", "azw", "azw3"}) TYPE_BY_EXTENSION.put(e, 2);
        for (String e : new String[]{"mp3", "m4a", "aac", "flac", "wav", "ogg", "oga", "opus", "wma", "amr", "mid", "midi", "ac3", "eac3", "mka", "ape", "alac", "aiff"}) TYPE_BY_EXTENSION.put(e, 3);
        for (String e : new String[]{"mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "3gp", "3g2", "m4v", "mpg", "mpeg", "ts", "m3u8", "mpd", "vob", "ogv", "rm", "rmvb", "f4v", "asf", "m2ts", "mts"}) TYPE_BY_EXTENSION.put(e, 4);
        for (String e : new String[]{"jpg", "jpeg", "png", "gif", "bmp", "webp", "svg", "ico", "tif", "tiff", "heic", "heif", "avif"}) TYPE_BY_EXTENSION.put(e, 5);
        for (String e : new String[]{"apk", "xapk", "apks", "exe", "msi", "dmg", "deb", "rpm", "bin", "sh", "bat", "appx", "pkg"}) TYPE_BY_EXTENSION.put(e, 6);
        TYPE_BY_EXTENSION.put("torrent", 8);
        for (String e : new String[]{"srt", "vtt", "ass", "ssa", "sub", "ttml", "dfxp", "sbv"}) TYPE_BY_EXTENSION.put(e, 9);
    }

    /**
     * The download type of a file: 1 compressed, 2 document, 3 audio, 4 video, 5 image, 6 program,
     * 8 torrent, 9 subtitle, 7 anything else. The extension decides, else the MIME type.
     */
    public static int getFileType(String fileName, String mimeType) {
        Integer type = TYPE_BY_EXTENSION.get(getExtension(fileName, false));
        if (type != null) {
            return type;
        }
        String mime = normalizeMime(mimeType);
        if (!TextUtils.isEmpty(mime)) {
            if (mime.startsWith("video/") || mime.contains("mpegurl") || mime.contains("dash+xml")) return 4;
            if (mime.startsWith("audio/")) return 3;
            if (mime.startsWith("image/")) return 5;
            if (mime.equals("application/x-bittorrent")) return 8;
            if (mime.equals("text/vtt") || mime.contains("subrip") || mime.contains("ttml")) return 9;
            if (mime.equals("application/vnd.android.package-archive") || mime.contains("msdownload") || mime.contains("executable")) return 6;
            if (mime.contains("zip") || mime.contains("rar") || mime.contains("7z") || mime.contains("tar") || mime.contains("compressed")) return 1;
            if (mime.equals("application/pdf") || mime.contains("msword") || mime.contains("officedocument") || mime.contains("opendocument") || mime.equals("application/epub+zip") || mime.equals("text/plain")) return 2;
            Integer byMime = TYPE_BY_EXTENSION.get(mimeToExtension(mime).replace(".", ""));
            if (byMime != null) return byMime;
        }
        return 7;
    }

    public static boolean isKnownExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return false;
        }
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        ext = ext.toLowerCase(Locale.US);
        return TYPE_BY_EXTENSION.containsKey(ext) || MimeTypeMap.getSingleton().hasExtension(ext);
    }

    /** Extensions of parts and containers that name no media type of their own. */
    public static boolean isSpecialExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return false;
        }
        String ext = (extension.startsWith(".") ? extension.substring(1) : extension).toLowerCase(Locale.US);
        return ext.equals("m3u8") || ext.equals("mpd") || ext.equals("ts") || ext.equals("m4s") || ext.equals("part") || ext.equals("tmp");
    }

    private static final Map<String, String> EXTRA_MIME = new HashMap<>();

    static {
        EXTRA_MIME.put("m3u8", "application/vnd.apple.mpegurl");
        EXTRA_MIME.put("mpd", "application/dash+xml");
        EXTRA_MIME.put("ts", "video/mp2t");
        EXTRA_MIME.put("vtt", "text/vtt");
        EXTRA_MIME.put("srt", "application/x-subrip");
        EXTRA_MIME.put("ass", "text/x-ssa");
        EXTRA_MIME.put("ssa", "text/x-ssa");
        EXTRA_MIME.put("ttml", "application/ttml+xml");
        EXTRA_MIME.put("torrent", "application/x-bittorrent");
        EXTRA_MIME.put("apk", "application/vnd.android.package-archive");
        EXTRA_MIME.put("mp4", "video/mp4");
        EXTRA_MIME.put("m4a", "audio/mp4");
        EXTRA_MIME.put("aac", "audio/aac");
        EXTRA_MIME.put("mp3", "audio/mpeg");
        EXTRA_MIME.put("webm", "video/webm");
        EXTRA_MIME.put("mkv", "video/x-matroska");
        EXTRA_MIME.put("json", "application/json");
        EXTRA_MIME.put("html", "text/html");
        EXTRA_MIME.put("htm", "text/html");
        EXTRA_MIME.put("txt", "text/plain");
        EXTRA_MIME.put("pdf", "application/pdf");
        EXTRA_MIME.put("zip", "application/zip");
        EXTRA_MIME.put("jpg", "image/jpeg");
        EXTRA_MIME.put("jpeg", "image/jpeg");
        EXTRA_MIME.put("png", "image/png");
        EXTRA_MIME.put("gif", "image/gif");
        EXTRA_MIME.put("webp", "image/webp");
    }

    /** The MIME type for a file name's extension, or null. */
    public static String guessMimeType(String fileName) {
        String ext = getExtension(fileName, false);
        if (ext.length() == 0) {
            return null;
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : EXTRA_MIME.get(ext);
    }

    public static String getMimeTypeFromName(String fileName) {
        return guessMimeType(fileName);
    }

    /** The extension (with its dot) for a MIME type, or "" when none is known. */
    public static String mimeToExtension(String mimeType) {
        String mime = normalizeMime(mimeType);
        if (TextUtils.isEmpty(mime)) {
            return "";
        }
        for (Map.Entry<String, String> e : EXTRA_MIME.entrySet()) {
            if (e.getValue().equals(mime) && !e.getKey().equals("htm") && !e.getKey().equals("jpeg")) {
                return "." + e.getKey();
            }
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        return ext == null ? "" : "." + ext;
    }

    /** Lower case, parameters (";charset=...") and spaces removed; null for an empty type. */
    public static String normalizeMime(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String mime = mimeType;
        int semi = mime.indexOf(';');
        if (semi >= 0) {
            mime = mime.substring(0, semi);
        }
        mime = mime.trim().toLowerCase(Locale.US);
        return mime.length() == 0 ? null : mime;
    }

    public static boolean mimeEquals(String a, String b) {
        String na = normalizeMime(a);
        String nb = normalizeMime(b);
        return na == null ? nb == null : na.equals(nb);
    }

    public static boolean isHtmlMime(String mimeType) {
        String mime = normalizeMime(mimeType);
        return mime != null && (mime.equals("text/html") || mime.equals("application/xhtml+xml"));
    }

    public static boolean isTextType(String mimeType) {
        String mime = normalizeMime(mimeType);
        return mime != null && (mime.startsWith("text/") && !mime.equals("text/html") && !mime.equals("text/vtt"));
    }

    /** The type from the server unless it is missing or generic, then the one of the file name. */
    public static String resolveMime(String url, String mimeType) {
        String mime = normalizeMime(mimeType);
        if (mime == null || mime.equals("application/octet-stream") || mime.equals("binary/octet-stream") || mime.equals("application/force-download")) {
            String guessed = guessMimeType(getFileName(url));
            if (guessed != null) {
                return guessed;
            }
        }
        return mime;
    }

    // ------------------------------------------------------------------ URLs

    public static boolean isHttpLink(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url) || !isHttpLink(url)) {
            return false;
        }
        try {
            URI uri = new URI(url.trim().replace(" ", "%20"));
            return !TextUtils.isEmpty(uri.getHost());
        } catch (Exception e) {
            return !TextUtils.isEmpty(Uri.parse(url.trim()).getHost());
        }
    }

    /** Neither a link nor a bare site name ("127.0.0.1", "mirror.example.com"), as a site limit takes. */
    public static boolean isInvalidUrl(String url) {
        return TextUtils.isEmpty(url) || !isValidUrl(url) && !isValidUrl("http://" + url.trim());
    }

    public static boolean isEmptyUrl(String url) {
        return url == null || url.trim().length() == 0 || url.trim().equals("about:blank");
    }

    public static URL toUrl(String url) throws MalformedURLException {
        return new URL(url.trim().replace(" ", "%20"));
    }

    public static Uri toUri(String pathOrUrl) {
        if (TextUtils.isEmpty(pathOrUrl)) {
            return null;
        }
        return pathOrUrl.startsWith("/") ? Uri.fromFile(new File(pathOrUrl)) : Uri.parse(pathOrUrl);
    }

    /** The path part of a URL (no scheme, host, query or fragment); the input when it is no URL. */
    public static String toPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        return uri.getHost() == null ? url : (uri.getPath() == null ? "/" : uri.getPath());
    }

    /**
     * The URL in one spelling: scheme and host in lower case, the default port, a trailing "/"
     * after a bare host, and the fragment removed. Null stays null; text that is no URL is trimmed.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        try {
            URI uri = new URI(trimmed.replace(" ", "%20"));
            if (uri.getScheme() == null || uri.getHost() == null) {
                return trimmed;
            }
            String scheme = uri.getScheme().toLowerCase(Locale.US);
            int port = uri.getPort();
            if ((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443)) {
                port = -1;
            }
            String path = uri.getRawPath();
            if (path == null || path.length() == 0) {
                path = "/";
            }
            StringBuilder b = new StringBuilder(scheme).append("://");
            if (uri.getRawUserInfo() != null) {
                b.append(uri.getRawUserInfo()).append('@');
            }
            b.append(uri.getHost().toLowerCase(Locale.US));
            if (port != -1) {
                b.append(':').append(port);
            }
            b.append(path);
            if (uri.getRawQuery() != null) {
                b.append('?').append(uri.getRawQuery());
            }
            return b.toString();
        } catch (Exception e) {
            int hash = trimmed.indexOf('#');
            return hash >= 0 ? trimmed.substring(0, hash) : trimmed;
        }
    }

    /**
     * Whether two URLs name the same resource: compared after normalizeUrl, so case of scheme and
     * host, default ports, a bare host's "/" and the fragment make no difference; path and query
     * do. Two nulls are the same; null and a URL are not.
     */
    public static boolean isSameUrl(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUrl(a).equals(normalizeUrl(b));
    }

    public static boolean urlEquals(CharSequence a, CharSequence b) {
        return isSameUrl(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    /** Whether the URL is one of the given ones (isSameUrl). */
    public static boolean isUrlIn(String url, CharSequence[] urls) {
        if (urls != null) {
            for (CharSequence u : urls) {
                if (u != null && isSameUrl(url, u.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the server's file name appears in the URL (its last path part). */
    public static boolean isUrlIn(String url, String serverFileName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(serverFileName)) {
            return false;
        }
        return getFileName(url).equalsIgnoreCase(serverFileName) || url.contains(serverFileName);
    }

    /** A URL without fragment and surrounding spaces; keepQuery false also drops the query. */
    public static String cleanUrl(String url, boolean keepQuery) {
        if (url == null) {
            return null;
        }
        String clean = url.trim();
        int hash = clean.indexOf('#');
        if (hash >= 0) {
            clean = clean.substring(0, hash);
        }
        if (!keepQuery) {
            int q = clean.indexOf('?');
            if (q >= 0) {
                clean = clean.substring(0, q);
            }
        }
        return clean;
    }

    public static String cleanUrl(String url) {
        return cleanUrl(url, true);
    }

    /** The URL cleaned, or the fallback when it is empty or about:blank. */
    public static String cleanUrlWithFallback(String url, String fallback) {
        return isEmptyUrl(url) ? cleanUrl(fallback) : cleanUrl(url);
    }

    /** A URL shown in a message: decoded, without credentials. */
    public static String formatUrl(String url) {
        if (url == null) {
            return "";
        }
        String shown = url;
        Credential credential = parseCredential(url);
        if (credential != null) {
            shown = shown.replaceFirst("//[^/@]*@", "//");
        }
        return decodeLink(shown);
    }

    /** Percent-decoding of a link; the link as it is when it can't be decoded. */
    public static String decodeLink(String link) {
        if (link == null) {
            return null;
        }
        try {
            return URLDecoder.decode(link.replace("+", "%2B"), "UTF-8");
        } catch (Throwable e) {
            return link;
        }
    }

    /** A link found in page text: trimmed, HTML entities for & undone, protocol-relative made https. */
    public static String normalizeLink(String link) {
        if (link == null) {
            return null;
        }
        String out = link.trim().replace("&amp;", "&").replace("\\/", "/");
        if (out.startsWith("//")) {
            out = "https:" + out;
        }
        return out;
    }

    /** Resolves a relative reference against a base URL; the reference when either is no URL. */
    public static String resolveUrl(String base, String reference) {
        if (TextUtils.isEmpty(reference)) {
            return base;
        }
        if (TextUtils.isEmpty(base)) {
            return reference;
        }
        try {
            return new URL(new URL(base), reference.trim()).toString();
        } catch (MalformedURLException e) {
            return reference;
        }
    }

    /** The URL in the builder when a redirect wrote one there, else the first URL not empty. */
    public static String resolveUrl(StringBuilder builder, String... urls) {
        if (builder != null && builder.length() > 0) {
            return builder.toString();
        }
        return firstNotEmpty(urls);
    }

    /** The URL with the builder's text (set by a redirect) as its base. */
    public static String resolveUrl(String url, StringBuilder builder) {
        return builder != null && builder.length() > 0 ? resolveUrl(url, builder.toString()) : url;
    }

    /**
     * Follows the redirects of the URL in the builder (up to 10) and writes the final URL back
     * into it. True when the result is a valid http(s) URL.
     */
    public static boolean resolveUrl(Context context, StringBuilder url) throws IOException {
        String current = url.toString().trim();
        if (!isHttpLink(current)) {
            return isValidUrl(current);
        }
        for (int i = 0; i < 10; i++) {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) toUrl(current).openConnection(getProxy(context));
            try {
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", getUserAgent(context));
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (code >= 300 && code < 400 && !TextUtils.isEmpty(location)) {
                    current = resolveUrl(current, location);
                    continue;
                }
                break;
            } finally {
                conn.disconnect();
            }
        }
        url.setLength(0);
        url.append(current);
        return isValidUrl(current);
    }

    /** The URL a redirect left in the builder, else the final URL, else the original one. */
    public static String pickUrl(StringBuilder builder, String originalUrl, String finalUrl) {
        if (builder != null && builder.length() > 0) {
            return builder.toString();
        }
        return TextUtils.isEmpty(finalUrl) ? originalUrl : finalUrl;
    }

    public static String getHostFromBuilder(StringBuilder builder, String requestUrl, String finalUrl) {
        return pickUrl(builder, requestUrl, finalUrl);
    }

    public static boolean isYoutubeUrl(String url) {
        String host = getHost(url);
        if (host == null) {
            return false;
        }
        return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")
                || host.equals("youtube-nocookie.com") || host.endsWith(".youtube-nocookie.com");
    }

    public static boolean isMarketLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        String lower = link.toLowerCase(Locale.US);
        return lower.startsWith("market://") || lower.contains("play.google.com/store/apps");
    }

    /** Links the app may not open or fetch: local, content and script schemes. */
    public static boolean isRestrictedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("file:") || lower.startsWith("content:") || lower.startsWith("javascript:")
                || lower.startsWith("data:") || lower.startsWith("blob:") || lower.startsWith("about:") || lower.startsWith("chrome:");
    }

    /** A secure (https) link to a host that isn't a local address. */
    public static boolean isSafeUrl(String url) {
        if (url == null || !url.trim().toLowerCase(Locale.US).startsWith("https://")) {
            return false;
        }
        String host = getHost(url);
        return host != null && !host.equals("localhost") && !host.startsWith("127.") && !host.startsWith("192.168.") && !host.startsWith("10.");
    }

    /** Links that are no downloads: script, mail, phone, data, in-page and app schemes. */
    public static boolean isIgnoredLink(String pageUrl, String link) {
        if (TextUtils.isEmpty(link)) {
            return true;
        }
        String lower = link.trim().toLowerCase(Locale.US);
        if (lower.startsWith("javascript:") || lower.startsWith("mailto:") || lower.startsWith("tel:") || lower.startsWith("sms:")
                || lower.startsWith("data:") || lower.startsWith("about:") || lower.startsWith("intent:") || lower.startsWith("#")) {
            return true;
        }
        return pageUrl != null && isSameUrl(cleanUrl(pageUrl), cleanUrl(link));
    }

    /** Links to page parts (scripts, styles, fonts, pages) that are not downloads. */
    public static boolean isExcludedLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return true;
        }
        String ext = getExtension(cleanUrl(link, false), true);
        return ext.equals(".js") || ext.equals(".css") || ext.equals(".mjs") || IGNORED_EXTENSIONS.contains(ext);
    }

    /**
     * An HTML list of links opened from storage (file: or content:), whose every link the page
     * scan takes; a site's own .html page goes through the scan's filtered search instead.
     */
    public static boolean isHtmlLinksPage(String url) {
        String ext = getExtension(cleanUrl(url, false), true);
        return (url.regionMatches(true, 0, "file:", 0, 5) || url.regionMatches(true, 0, "content:", 0, 8))
                && (ext.equals(".html") || ext.equals(".htm") || ext.equals(".xhtml"));
    }

    public static boolean isJsonLinksPage(String url) {
        return getExtension(cleanUrl(url, false), true).equals(".json");
    }

    /** A page that lists links to download one per line (a plain text list). */
    public static boolean isRemoteLinksPage(String url) {
        String ext = getExtension(cleanUrl(url, false), true);
        return ext.equals(".txt") || ext.equals(".lst") || ext.equals(".list");
    }

    /** Whether the URL has only a bare name (no path) and no page it came from. */
    public static boolean isBareName(String url, String referer) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        String path = toPath(url);
        return (path.length() == 0 || path.equals("/")) && TextUtils.isEmpty(referer);
    }

    /** Whether two URLs point to the same file: same host and the same file name. */
    public static boolean isSameFile(String url, String other) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(other)) {
            return false;
        }
        return isSameHost(url, other) && getFileName(cleanUrl(url, false)).equals(getFileName(cleanUrl(other, false)));
    }

    /** Key of a URL for looking up what the user entered for it: lower-case host and path. */
    public static String getUrlKey(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = getHost(url);
        return host == null ? url.trim().toLowerCase(Locale.US) : host + toPath(url).toLowerCase(Locale.US);
    }

    /** A key compared without regard to a trailing separator or case of scheme and host. */
    public static String normalizeKey(String key, String separator) {
        if (key == null) {
            return null;
        }
        String out = normalizeUrl(key);
        return removeTrailing(out, separator);
    }

    /** A path with one separator between parts and none at the end. */
    public static String normalizePath(String path, String separator) {
        if (path == null) {
            return null;
        }
        String sep = TextUtils.isEmpty(separator) ? "/" : separator;
        String out = path.replace("\\", sep);
        String doubled = sep + sep;
        while (out.contains(doubled)) {
            out = out.replace(doubled, sep);
        }
        if (out.length() > sep.length() && out.endsWith(sep)) {
            out = out.substring(0, out.length() - sep.length());
        }
        return out;
    }

    public static String normalizePath(String path) {
        return normalizePath(path, "/");
    }

    // ------------------------------------------------------------------ hosts and domains

    /** The host of a URL in lower case, or null. A bare host ("example.com/x") is accepted. */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String u = url.trim();
        if (!u.contains("://") && !u.startsWith("//")) {
            u = "http://" + u;
        }
        try {
            String host = Uri.parse(u).getHost();
            return host == null ? null : host.toLowerCase(Locale.US);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The host without a leading "www.", or "" when there is none. */
    public static String getDomain(String url) {
        String host = getHost(url);
        if (host == null) {
            return "";
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    public static String extractDomain(String url) {
        return getDomain(url);
    }

    /** A host as the user may type it (URL, "www." prefix, trailing dot): the bare lower-case host. */
    public static String normalizeHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        String h = getDomain(host.trim());
        while (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        try {
            h = IDN.toASCII(h, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.US);
        } catch (Throwable ignored) {
        }
        return h;
    }

    public static String normalizeDomain(String domain) {
        return normalizeHost(domain);
    }

    public static boolean isSameHost(String a, String b) {
        String ha = normalizeHost(a);
        return ha.length() > 0 && ha.equals(normalizeHost(b));
    }

    /** Whether the URL's host is the domain or one of its subdomains. */
    public static boolean isSameDomain(String url, String domain) {
        String host = normalizeHost(url);
        String d = normalizeHost(domain);
        return host.length() > 0 && d.length() > 0 && (host.equals(d) || host.endsWith("." + d));
    }

    private static final Set<String> SECOND_LEVEL = new HashSet<>(Arrays.asList(
            "co", "com", "net", "org", "gov", "edu", "ac", "or", "ne", "go", "gob", "mil", "nic", "ltd", "plc", "sch", "gen", "biz", "info"));

    private static boolean isIpAddress(String host) {
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":");
    }

    /** The registrable domain of a host ("a.b.example.co.uk" gives "example.co.uk"). */
    public static String getBaseDomain(String host) {
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        String h = host.toLowerCase(Locale.US);
        if (isIpAddress(h)) {
            return h;
        }
        String[] labels = h.split("\\.");
        if (labels.length <= 2) {
            return h;
        }
        int take = 2;
        String tld = labels[labels.length - 1];
        String sld = labels[labels.length - 2];
        if (tld.length() == 2 && SECOND_LEVEL.contains(sld)) {
            take = 3;
        }
        StringBuilder b = new StringBuilder();
        for (int i = labels.length - take; i < labels.length; i++) {
            if (b.length() > 0) {
                b.append('.');
            }
            b.append(labels[i]);
        }
        return b.toString();
    }

    /** The host without its top-level domain ("news.example.com" gives "news.example"). */
    public static String removeTopLevelDomain(String host) {
        if (TextUtils.isEmpty(host)) {
            return host;
        }
        String base = getBaseDomain(host);
        int dot = base.indexOf('.');
        String suffix = dot >= 0 ? base.substring(dot) : "";
        return host.endsWith(suffix) ? host.substring(0, host.length() - suffix.length()) : host;
    }

    /** Whether a request goes to another site than the page (its base domain differs). */
    public static boolean isThirdParty(String baseDomain, String url) {
        if (TextUtils.isEmpty(baseDomain)) {
            return false;
        }
        String host = getHost(url);
        return host != null && !getBaseDomain(host).equals(getBaseDomain(baseDomain));
    }

    public static boolean isValidHost(String host) {
        if (TextUtils.isEmpty(host) || host.length() > 253) {
            return false;
        }
        return host.matches("(?i)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*") || isIpAddress(host);
    }

    public static boolean isEmptyDomain(String domain) {
        return domain == null || normalizeHost(domain).length() == 0;
    }

    public static boolean isInvalidDomain(String domain) {
        return isEmptyDomain(domain) || !isValidHost(normalizeHost(domain));
    }

    /** The host named by a line of a hosts file ("0.0.0.0 ads.example.com # x") or a bare host. */
    public static String extractHost(String line) {
        if (line == null) {
            return null;
        }
        String l = line;
        int hash = l.indexOf('#');
        if (hash >= 0) {
            l = l.substring(0, hash);
        }
        l = l.trim();
        if (l.length() == 0) {
            return null;
        }
        String[] parts = l.split("\\s+");
        String host = parts.length > 1 ? parts[1] : parts[0];
        host = host.toLowerCase(Locale.US);
        if (host.equals("localhost") || host.equals("localhost.localdomain") || host.equals("broadcasthost") || host.equals("0.0.0.0")) {
            return null;
        }
        return isValidHost(host) ? host : null;
    }

    public static String parseHost(String line) {
        String host = extractHost(line);
        return host == null ? null : normalizeHost(host);
    }

    /** The host of a URL, else the URL itself (for status texts). */
    public static String formatHost(String host, String url) {
        return TextUtils.isEmpty(host) ? url : host;
    }

    /** Id of a host in the filter lists. */
    public static int getDomainId(String host) {
        return domainHash(normalizeHost(host));
    }

    public static int domainHash(String domain) {
        return hashString(domain == null ? "" : domain.toLowerCase(Locale.US));
    }

    /** The host key of a download: the URL's host, else the referer's. */
    public static String buildHostKey(String url, String referer) {
        String host = getHost(url);
        return TextUtils.isEmpty(host) ? referer : host;
    }

    // ------------------------------------------------------------------ hashes

    /** The hash that filter tokens are indexed by (hashSubstring over the whole text). */
    public static int hashString(String text) {
        return text == null ? 0 : hashSubstring(text, 0, text.length());
    }

    /** Hash of text[start, end): seed 7907, each char folded in as hash * 33 ^ c. */
    public static int hashSubstring(String text, int start, int end) {
        int hash = 7907;
        for (int i = start; i < end; i++) {
            hash = (hash * 33) ^ text.charAt(i);
        }
        return hash;
    }

    public static boolean hashesMatch(String a, String b) {
        return !TextUtils.isEmpty(a) && a.equalsIgnoreCase(b);
    }

    public static boolean isSameDownload(long id, long other) {
        return id > 0 && id == other;
    }

    public static byte[] hexToBytes(String hex) {
        String h = hex.trim();
        if (h.startsWith("0x") || h.startsWith("0X")) {
            h = h.substring(2);
        }
        if (h.length() % 2 != 0) {
            h = "0" + h;
        }
        byte[] out = new byte[h.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    // ------------------------------------------------------------------ encrypt / decrypt

    /** Marks a value written by encrypt, so that values stored before (plain text) still read. */
    private static final String CIPHER_PREFIX = "enc1:";
    private static final String APP_ID = "idm.internet.download.manager.adm.lite";
    private static volatile SecretKeySpec sCipherKey;

    /**
     * The AES key: 16 random bytes made once per install and kept in the app's private files
     * ("credentials.key"), so stored passwords can be read back on every start. The file is read
     * or made under a file lock, so the ":sync" process and the app's own get the same key.
     */
    private static SecretKeySpec cipherKey() throws Exception {
        SecretKeySpec key = sCipherKey;
        if (key == null) {
            synchronized (DownloadUtils.class) {
                key = sCipherKey;
                if (key == null) {
                    File file = new File(getAppContext().getFilesDir(), "credentials.key");
                    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                        raf.getChannel().lock();
                        byte[] raw = new byte[16];
                        if (raf.length() >= raw.length) {
                            raf.readFully(raw);
                        } else {
                            new SecureRandom().nextBytes(raw);
                            raf.write(raw);
                        }
                        key = new SecretKeySpec(raw, "AES");
                    }
                    sCipherKey = key;
                }
            }
        }
        return key;
    }

    /**
     * Encrypts a text for storage (passwords, user names, parameters): AES/CBC/PKCS5 with a
     * random IV; the result is "enc1:" + Base64(iv + cipher text). Null and "" stay as they are.
     */
    public static String encrypt(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return CIPHER_PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Reverses encrypt. A value without the "enc1:" mark was stored in plain text and is returned
     * as it is; a marked value that does not decrypt gives null.
     */
    public static String decrypt(String value) {
        if (value == null || !value.startsWith(CIPHER_PREFIX)) {
            return value;
        }
        try {
            byte[] data = Base64.decode(value.substring(CIPHER_PREFIX.length()), Base64.NO_WRAP);
            if (data.length <= 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, cipherKey(), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String encodePassword(String password) {
        return encrypt(password);
    }

    public static String decodePassword(String stored) {
        return decrypt(stored);
    }

    public static String decryptPassword(String stored) {
        return decrypt(stored);
    }

    /** Scripts of user rules are stored encrypted; this gives back their Base64 text. */
    public static String decryptScript(String stored) {
        return decrypt(stored);
    }

    /** Parameters (a map or text) as JSON, encrypted for storage in a download's record. */
    public static String encryptParams(Object params) {
        if (params == null) {
            return null;
        }
        String json = params instanceof CharSequence ? params.toString() : new com.google.gson.Gson().toJson(params);
        return encrypt(json);
    }

    // ------------------------------------------------------------------ credentials

    /** The value of an Authorization header for basic authentication, or null without a user. */
    public static String encodeCredentials(String username, String password) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        String pair = username + ":" + (password == null ? "" : password);
        try {
            return "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** "user:password" for a download with a login; "" without a user name. */
    public static String formatCredentials(String username, String password) {
        if (TextUtils.isEmpty(username)) {
            return "";
        }
        return username + ":" + (password == null ? "" : password);
    }

    /** The login written into a URL ("https://user:pass@host/..."), or null. */
    public static Credential parseCredential(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            URI uri = new URI(url.trim().replace(" ", "%20"));
            String info = uri.getRawUserInfo();
            if (TextUtils.isEmpty(info) || uri.getHost() == null) {
                return null;
            }
            int colon = info.indexOf(':');
            String user = decodeLink(colon >= 0 ? info.substring(0, colon) : info);
            String pass = colon >= 0 ? decodeLink(info.substring(colon + 1)) : "";
            return new Credential(0L, uri.getHost().toLowerCase(Locale.US), user, pass, false);
        } catch (Exception e) {
            return null;
        }
    }

    private static volatile Map<String, Credential> sCredentials;

    private static Map<String, Credential> credentials() {
        Map<String, Credential> map = sCredentials;
        if (map == null) {
            Context context = getAppContext();
            map = new HashMap<>();
            try {
                if (context != null) {
                    for (Map.Entry<String, Credential> e : DownloadDatabase.getInstance(context).dao.getCredentials().entrySet()) {
                        map.put(normalizeHost(e.getKey()), e.getValue());
                    }
                }
            } catch (Throwable ignored) {
            }
            sCredentials = map;
        }
        return map;
    }

    /**
     * The saved login for the URL's host: an entry for the host itself, else one for a parent
     * domain that is marked for use on subdomains. Null when none is saved.
     */
    public static Credential findCredential(String url) {
        String host = normalizeHost(url);
        if (host.length() == 0) {
            return null;
        }
        Map<String, Credential> map = credentials();
        Credential exact = map.get(host);
        if (exact != null) {
            return exact;
        }
        String parent = host;
        int dot;
        while ((dot = parent.indexOf('.')) > 0) {
            parent = parent.substring(dot + 1);
            Credential c = map.get(parent);
            if (c != null && c.isUse4SubDomain()) {
                return c;
            }
        }
        return null;
    }

    /** The login in the URL itself, else the saved one for its host. */
    public static Credential getCredential(String url) {
        Credential inUrl = parseCredential(url);
        return inUrl != null ? inUrl : findCredential(url);
    }

    /** Saved logins changed: they are read again from the database on the next look-up. */
    public static void markCredentialsDirty(boolean dirty) {
        if (dirty) {
            sCredentials = null;
        }
    }

    public static void refreshCredentials(boolean reload) {
        markCredentialsDirty(reload);
    }

    public static void setPasswordsChanged(boolean changed) {
        markCredentialsDirty(changed);
    }

    // ------------------------------------------------------------------ per-domain part limits

    private static volatile Map<String, DomainShardConfig> sPartLimits;

    private static Map<String, DomainShardConfig> partLimits() {
        Map<String, DomainShardConfig> map = sPartLimits;
        if (map == null) {
            Context context = getAppContext();
            Map<String, DomainShardConfig> loaded = new HashMap<>();
            try {
                if (context != null) {
                    for (Map.Entry<String, DomainShardConfig> e : DownloadDatabase.getInstance(context).dao.getDomainShardConfigs().entrySet()) {
                        loaded.put(normalizeHost(e.getKey()), e.getValue());
                    }
                }
            } catch (Throwable ignored) {
            }
            map = loaded;
            sPartLimits = map;
        }
        return map;
    }

    /** The part limit set for exactly this host; true (and limit set) when there is one. */
    public static boolean findHostLimit(String host, AtomicInteger limit) {
        DomainShardConfig config = partLimits().get(normalizeHost(host));
        if (config != null && config.getNumberOfParts() > 0) {
            limit.set(config.getNumberOfParts());
            return true;
        }
        return false;
    }

    /** The part limit of a parent domain marked for use on subdomains. */
    public static boolean matchHostLimit(String host, AtomicInteger limit) {
        String h = normalizeHost(host);
        int dot;
        while ((dot = h.indexOf('.')) > 0) {
            h = h.substring(dot + 1);
            DomainShardConfig config = partLimits().get(h);
            if (config != null && config.isUseForSubDomain() && config.getNumberOfParts() > 0) {
                limit.set(config.getNumberOfParts());
                return true;
            }
        }
        return false;
    }

    /** Whether any of the hosts has a part limit of its own set (exact entry). */
    public static boolean hasBoostHost(Collection<String> hosts) {
        if (hosts != null) {
            for (String host : hosts) {
                if (!TextUtils.isEmpty(host) && partLimits().containsKey(normalizeHost(host))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the host or a parent domain is in the part-limit list at all. */
    public static boolean isListedHost(String host) {
        String h = normalizeHost(host);
        while (h.length() > 0) {
            if (partLimits().containsKey(h)) {
                return true;
            }
            int dot = h.indexOf('.');
            if (dot < 0) {
                break;
            }
            h = h.substring(dot + 1);
        }
        return false;
    }

    public static void markDomainPartDirty(boolean dirty) {
        if (dirty) {
            sPartLimits = null;
        }
    }

    public static void refreshDomainPartLimit(boolean reload) {
        markDomainPartDirty(reload);
    }

    public static void refreshPartLimits(boolean reload) {
        markDomainPartDirty(reload);
    }

    public static void setDomainLimitsChanged(boolean changed) {
        markDomainPartDirty(changed);
    }

    // ------------------------------------------------------------------ per-website download limits

    private static volatile Map<String, WebsiteDownloadLimit> sWebsiteLimits;

    /** The stored per-website download limits by lower-cased domain, read once and kept until changed. */
    public static Map<String, WebsiteDownloadLimit> getWebsiteLimits() {
        Map<String, WebsiteDownloadLimit> map = sWebsiteLimits;
        if (map == null) {
            Context context = getAppContext();
            map = new HashMap<>();
            try {
                if (context != null) {
                    map = DownloadStore.getInstance(context).getWebsiteDownloadLimits();
                }
            } catch (Throwable ignored) {
            }
            sWebsiteLimits = map;
        }
        return map;
    }

    /** The download limit set for exactly this host, or null. */
    public static WebsiteDownloadLimit findWebsiteLimit(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return getWebsiteLimits().get(host.toLowerCase());
    }

    /** The website limits changed in the store: they are read again on the next lookup. */
    public static void setLimitsChanged(boolean changed) {
        if (changed) {
            sWebsiteLimits = null;
        }
    }

    public static void refreshWebsiteLimit(boolean reload) {
        setLimitsChanged(reload);
    }

    // ------------------------------------------------------------------ network state

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo info = getNetworkInfo(context == null ? getAppContext() : context);
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(getAppContext());
    }

    public static boolean hasNetwork(Context context) {
        return isNetworkAvailable(context);
    }

    /** Connected through Wi-Fi or Ethernet (not metered mobile data). */
    public static boolean isWifi(Context context) {
        try {
            NetworkInfo info = getNetworkInfo(context);
            return info != null && info.isConnected()
                    && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Error codes of failed connections (host not reached, connection lost). */
    public static boolean isNetworkError(int errorCode) {
        return errorCode == 109;
    }

    private static WifiManager.WifiLock sWifiLock;

    /**
     * Holds a Wi-Fi lock while downloads run: minutes 0 or less release it, more keep it for that
     * many minutes (then it times out).
     */
    public static synchronized void applyWifiLock(Context context, int minutes) {
        try {
            if (sWifiLock != null && sWifiLock.isHeld()) {
                sWifiLock.release();
            }
            if (minutes <= 0) {
                return;
            }
            if (sWifiLock == null) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm == null) {
                    return;
                }
                sWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, APP_ID + ":downloads");
                sWifiLock.setReferenceCounted(false);
            }
            sWifiLock.acquire();
            final WifiManager.WifiLock lock = sWifiLock;
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (DownloadUtils.class) {
                        if (lock == sWifiLock && lock.isHeld()) {
                            lock.release();
                        }
                    }
                }
            }, minutes * 60000L);
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------ proxy

    private static android.content.SharedPreferences defaultPrefs(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Whether the X-Requested-With header takes the value set by hand (stored under
     * idm_pref_requested_with_value; an empty value there means the header is left out).
     */
    public static boolean shouldUseCustomRequestedWith(String url) {
        Context context = getAppContext();
        return context != null && defaultPrefs(context).contains("idm_pref_requested_with_value");
    }

    /** Whether a web page (http or https) gets an empty X-Requested-With when the header is not sent. */
    public static boolean shouldEmptyRequestedWith(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /** The proxy set in the settings (type, host, port, user, password), or null when it is off. */
    public static BrowserConfig getProxyConfig() {
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        android.content.SharedPreferences prefs = defaultPrefs(context);
        if (!prefs.getBoolean("idm_pref_proxy", false)) {
            return null;
        }
        BrowserConfig config = new BrowserConfig();
        int type = parseIntPref(prefs, "idm_pref_proxy_type", 0);
        config.proxyType = type >= 0 && type < ProxyType.values().length ? ProxyType.values()[type] : ProxyType.NONE;
        config.type = config.proxyType == ProxyType.HTTP ? Proxy.Type.HTTP
                : (config.proxyType == ProxyType.NONE ? Proxy.Type.DIRECT : Proxy.Type.SOCKS);
        config.host = prefs.getString("idm_pref_proxy_host", null);
        config.port = parseIntPref(prefs, "idm_pref_proxy_port", 0);
        config.username = prefs.getString("idm_pref_proxy_user", null);
        String pass;
        try {
            pass = DownloadUtils.getSecurePrefs(context).getString("idm_pref_proxy_pass", null);
        } catch (Throwable e) {
            pass = null;
        }
        config.password = decrypt(pass);
        return config;
    }

    private static int parseIntPref(android.content.SharedPreferences prefs, String key, int fallback) {
        Object value = prefs.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    public static BrowserConfig getProxy() {
        return getProxyConfig();
    }

    /** The java.net proxy to open connections through (NO_PROXY when none is set). */
    public static Proxy getProxy(Context context) {
        return toProxy(getProxyConfig());
    }

    /** The error shown when a request through the proxy failed: the proxy wording names the proxy. */
    public static DownloadError createProxyError(Context context, BrowserConfig proxy, Throwable cause, int code, String message, String proxyMessage) {
        String text = proxy != null && proxy.hasProxy()
                ? proxyMessage + " (" + proxy.getHost() + ":" + proxy.getPort() + ")"
                : message;
        return new DownloadError(code, text, cause);
    }

    // ------------------------------------------------------------------ user agent and cookies

    /** The user agent choice: 0 default (the WebView's), 1 desktop, 2 mobile, 3 custom. */
    public static int getUserAgentType(Context context) {
        int type = parseIntPref(defaultPrefs(context), "idm_pref_user_agent_index", 0);
        if (type == 3 && TextUtils.isEmpty(defaultPrefs(context).getString("idm_pref_user_agent", "").trim())) {
            return 0;
        }
        return type < 0 || type > 3 ? 0 : type;
    }

    public static boolean hasCustomUserAgent(Context context) {
        return getUserAgentType(context) != 0;
    }

    private static String sSystemUserAgent;

    private static String systemUserAgent(Context context) {
        if (sSystemUserAgent == null) {
            try {
                sSystemUserAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {
                sSystemUserAgent = System.getProperty("http.agent");
            }
            if (sSystemUserAgent == null) {
                sSystemUserAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
            }
        }
        return sSystemUserAgent;
    }

    private static String chromeVersion(String userAgent) {
        Matcher m = Pattern.compile("Chrome/([0-9.]+)").matcher(userAgent == null ? "" : userAgent);
        return m.find() ? m.group(1) : "120.0.0.0";
    }

    /** The user agent for a type (see getUserAgentType). */
    public static String getUserAgent(Context context, int type) {
        String system = systemUserAgent(context);
        switch (type) {
            case 1:
                return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + chromeVersion(system) + " Safari/537.36";
            case 2:
                return system.replace("; wv)", ")").replaceAll(" Version/[0-9.]+", "");
            case 3:
                String custom = defaultPrefs(context).getString("idm_pref_user_agent", "").trim();
                return custom.length() > 0 ? custom : system;
            default:
                return system;
        }
    }

    /** The user agent the settings choose; the fallback when the choice is the default one. */
    public static String getUserAgent(Context context, String fallback) {
        int type = getUserAgentType(context);
        return type == 0 && !TextUtils.isEmpty(fallback) ? fallback : getUserAgent(context, type);
    }

    public static String getUserAgent(Context context) {
        return getUserAgent(context, getUserAgentType(context));
    }

    public static String getDefaultUserAgent(Context context) {
        return getUserAgent(context, getUserAgentType(context));
    }

    /** The version of the installed WebView ("" when unknown); withCode adds the version code. */
    public static String getWebViewVersion(Context context, boolean withCode) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                PackageInfo info = android.webkit.WebView.getCurrentWebViewPackage();
                if (info != null) {
                    return withCode ? info.versionName + " (" + info.versionCode + ")" : info.versionName;
                }
            }
        } catch (Throwable ignored) {
        }
        Matcher m = Pattern.compile("Chrome/([0-9.]+)").matcher(systemUserAgent(context));
        return m.find() ? m.group(1) : "";
    }

    /** The browser's cookies for a URL, or null. */
    public static String getCookie(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return CookieManager.getInstance().getCookie(url);
        } catch (Throwable e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ storage volumes

    /** Root of the primary (phone) storage, e.g. /storage/emulated/0. */
    private static String primaryRoot() {
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? null : dir.getAbsolutePath();
    }

    /** The storage roots the app can see: phone storage first, then removable cards. */
    public static List<String> getVolumePaths(Context context, boolean writableOnly) {
        List<String> roots = new ArrayList<>();
        String primary = primaryRoot();
        if (!TextUtils.isEmpty(primary)) {
            roots.add(primary);
        }
        try {
            Context ctx = context != null ? context : getAppContext();
            File[] dirs = ctx == null ? new File[0] : ctx.getExternalFilesDirs(null);
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int cut = path.indexOf("/Android/data/");
                String root = cut > 0 ? path.substring(0, cut) : path;
                if (!roots.contains(root) && (!writableOnly || new File(root).canWrite())) {
                    roots.add(root);
                }
            }
        } catch (Throwable ignored) {
        }
        return roots;
    }

    public static List<String> getStoragePaths(Context context, Boolean writableOnly) {
        return getVolumePaths(context, writableOnly != null && writableOnly);
    }

    /** Mount points that are storages but not among the known volume roots. */
    public static List<String> findExtraStorages(Context context, Collection<String> mountPoints) {
        List<String> known = getVolumePaths(context, false);
        List<String> extra = new ArrayList<>();
        if (mountPoints != null) {
            for (String mount : mountPoints) {
                if (TextUtils.isEmpty(mount) || known.contains(mount) || extra.contains(mount)) {
                    continue;
                }
                File f = new File(mount);
                if (f.isDirectory() && f.canRead() && !isInvalidPath(mount, "/", "/storage", "/storage/emulated", "/mnt", "/mnt/shell", "/mnt/shell/emulated")) {
                    extra.add(mount);
                }
            }
        }
        return extra;
    }

    public static List<String> findExtraStorages(Context context, String[] mountPoints) {
        return findExtraStorages(context, mountPoints == null ? Collections.<String>emptyList() : Arrays.asList(mountPoints));
    }

    /** The storage root: external (the removable card) or the phone storage. */
    public static String getStorageRoot(Context context, boolean external) {
        if (!external) {
            return primaryRoot();
        }
        return getExternalCardPath(context, false);
    }

    /** The application context, whose storage roots getStoragePath reads. */
    public static Context getStorageRoot() {
        return getAppContext();
    }

    public static String getStoragePath(Context context, boolean external) {
        return getStorageRoot(context, external);
    }

    /**
     * The removable card: the path the user picked for it (external_card_path) when set, else the
     * first volume root that is not the phone storage. With writable set, only a writable one.
     */
    public static String getExternalCardPath(Context context, boolean writable) {
        Context ctx = context != null ? context : getAppContext();
        if (ctx == null) {
            return null;
        }
        String picked = DownloadUtils.getSettings(ctx).getSdcardDirectory(false);
        if (!TextUtils.isEmpty(picked) && (!writable || new File(picked).canWrite())) {
            return picked;
        }
        List<String> roots = getVolumePaths(ctx, writable);
        String primary = primaryRoot();
        for (String root : roots) {
            if (!root.equals(primary)) {
                return root;
            }
        }
        return null;
    }

    /** Root under which files are reached through document access (the removable card). */
    public static String getRootPath(Context context) {
        return getExternalCardPath(context, false);
    }

    private static boolean isUnder(String path, String root) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(root)) {
            return false;
        }
        String p = new File(path).getAbsolutePath();
        String r = new File(root).getAbsolutePath();
        return p.equals(r) || p.startsWith(r.endsWith("/") ? r : r + "/");
    }

    public static boolean isInternalStoragePath(Context context, String path) {
        return isUnder(path, primaryRoot()) || (context != null && isUnder(path, context.getFilesDir().getParent()));
    }

    public static boolean isExternalStoragePath(Context context, String path) {
        return isOnExternalCard(context, path);
    }

    public static boolean isOnExternalCard(Context context, String path) {
        String card = getExternalCardPath(context, false);
        return card != null && isUnder(path, card);
    }

    public static boolean isPhoneStorage(Context context, String path) {
        return isUnder(path, primaryRoot());
    }

    public static boolean isPhoneStoragePath(Context context, String path) {
        return isPhoneStorage(context, path);
    }

    /** Whether two paths lie on the same storage volume. */
    public static boolean isSameStorage(String first, String second) {
        Context context = getAppContext();
        for (String root : getVolumePaths(context, false)) {
            boolean a = isUnder(first, root);
            boolean b = isUnder(second, root);
            if (a || b) {
                return a && b;
            }
        }
        return true;
    }

    /** Whether the user granted document access to a folder that holds the path. */
    public static boolean isPathRegistered(Context context, String path) {
        if (TextUtils.isEmpty(path) || Build.VERSION.SDK_INT < 21) {
            return false;
        }
        try {
            for (android.content.UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                if (!permission.isWritePermission()) {
                    continue;
                }
                String granted = StorageFile.getPathFromTreeUri(context, permission.getUri(), true);
                if (!TextUtils.isEmpty(granted) && isUnder(path, granted)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** A storage change (card inserted or removed): the cached volume data is read again. */
    public static void handleStorageChange(Context context) {
        StorageInfo.sInstance = null;
    }

    /** Broadcast actions of storage being mounted, removed or ejected. */
    public static boolean isStorageAction(String action) {
        return STORAGE_ACTIONS.contains(action);
    }

    private static final Set<String> STORAGE_ACTIONS = new HashSet<>(Arrays.asList(
            android.content.Intent.ACTION_MEDIA_MOUNTED, android.content.Intent.ACTION_MEDIA_UNMOUNTED,
            android.content.Intent.ACTION_MEDIA_REMOVED, android.content.Intent.ACTION_MEDIA_EJECT,
            android.content.Intent.ACTION_MEDIA_BAD_REMOVAL));

    /** Storage roots, kept once read: getRoot(true) is the removable card, getRoot(false) the phone. */
    public static class StorageInfo {
        static volatile StorageInfo sInstance;
        final Context context;
        volatile String sdCardPath;

        StorageInfo(Context context) {
            this.context = context;
        }

        public String getRoot(boolean external) {
            if (external && !TextUtils.isEmpty(sdCardPath)) {
                return sdCardPath;
            }
            String root = getStorageRoot(context, external);
            return TextUtils.isEmpty(root) ? primaryRoot() : root;
        }

        public void setSdCardPath(String path) {
            this.sdCardPath = path;
        }
    }

    public static StorageInfo getStorage(Context context) {
        StorageInfo info = StorageInfo.sInstance;
        if (info == null) {
            info = new StorageInfo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            info.sdCardPath = DownloadUtils.getSettings(context).getSdcardDirectory(false);
            StorageInfo.sInstance = info;
        }
        return info;
    }

    /** The download folders of the settings (phone storage, card) and the user agents of its list. */
    public static class PathConfig {
        final Context context;

        PathConfig(Context context) {
            this.context = context;
        }

        /** The download folder on the phone storage (created when create is set). */
        public String getInternalPath(boolean create) {
            return DownloadUtils.getSettings(context).getInternalDirectory(create);
        }

        /** The download folder on the removable card; the phone one when no card is set. */
        public String getExternalPath(boolean create) {
            String path = DownloadUtils.getSettings(context).getSdcardDirectory(create);
            return TextUtils.isEmpty(path) ? getInternalPath(create) : path;
        }

        /**
         * The user agent at a row of the add-download dialog's user-agent list, in the order of the
         * settings' choice (see getUserAgentType): 0 default, 1 desktop, 2 mobile, 3 custom.
         */
        public String getUserAgentAt(Context context, int position) {
            return DownloadUtils.getUserAgent(context, position);
        }
    }

    public static PathConfig getPathConfig(Context context) {
        return new PathConfig(context);
    }

    /** Where the file of a filter list is kept: the filter folder, named by the list's id. */
    public static class PathResolver {
        final File directory;

        PathResolver(File directory) {
            this.directory = directory;
        }

        public String resolvePath(String uuid) {
            return new File(directory, uuid + ".txt").getAbsolutePath();
        }

        public String getPath(String uuid) {
            return resolvePath(uuid);
        }
    }

    public static PathResolver getPathResolver(File directory) {
        return new PathResolver(directory);
    }

    public static PathResolver getLocalPath(Context context) {
        return new PathResolver(new File(context.getFilesDir(), "filters"));
    }

    // ------------------------------------------------------------------ folders and paths

    /** The phone's public download folder. */
    public static String getDefaultFolder() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return dir == null ? primaryRoot() : dir.getAbsolutePath();
    }

    public static String getDefaultPath() {
        return getDefaultFolder();
    }

    public static String getDefaultSavePath() {
        return getDefaultFolder();
    }

    /** The download folder of the settings, else the phone's download folder. */
    public static String getDir() {
        Context context = getAppContext();
        return context == null ? getDefaultFolder() : DownloadUtils.getSettings(context).getDownloadFolder();
    }

    /** Folder that torrents keep their session data in. */
    public static File getRootDir() {
        Context context = getAppContext();
        File dir = new File(context.getFilesDir(), "torrents");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getDirPath(File root, String name) {
        return new File(root, name).getAbsolutePath();
    }

    /** Folder name of a download type (see getFileType) when downloads are sorted by type. */
    private static String typeFolder(int type) {
        switch (type) {
            case 1: return "Compressed";
            case 2: return "Documents";
            case 3: return "Music";
            case 4: return "Video";
            case 5: return "Images";
            case 6: return "Programs";
            case 8: return "Torrents";
            case 9: return "Subtitles";
            default: return "Others";
        }
    }

    /**
     * The folder a download of the type is saved to: the base folder, with a sub-folder for the
     * type unless sorting by type is off (idm_pref_disable_cataloguing). A hidden download goes to
     * a folder starting with "." so galleries and players skip it.
     */
    public static String resolveFolder(Context context, String base, int type, boolean hidden) {
        String folder = TextUtils.isEmpty(base) ? getDefaultFolder() : removeTrailing(base, "/");
        Context ctx = context != null ? context : getAppContext();
        boolean catalogue = ctx == null || !defaultPrefs(ctx).getBoolean("idm_pref_disable_cataloguing", false);
        if (catalogue) {
            folder = folder + "/" + (hidden ? "." : "") + typeFolder(type);
        } else if (hidden) {
            folder = folder + "/.hidden";
        }
        return folder;
    }

    /**
     * The add-download dialogs' recent-folders button: a popup of the stored recent folders, each
     * with a remove icon, handled by the given callback; nothing shows while there are none.
     */
    public static void showRecentFolders(Activity activity, View anchor, ItemPopupMenu.DialogCallback callback) {
        List<String> folders = DownloadManager.getInstance().getDatabase().getRecentFolders();
        if (folders != null && folders.size() > 0) {
            int icon = isDarkTheme(activity) ? idm.internet.download.manager.adm.lite.R.drawable.ic_action_close_dark
                    : idm.internet.download.manager.adm.lite.R.drawable.ic_action_close_light;
            new ItemPopupMenu(activity, anchor, folders, androidx.core.content.ContextCompat.getDrawable(activity, icon), callback).show();
        }
    }

    /**
     * The add-download dialogs' folder list: a row per type, named after the type's folder, and the
     * download's type (7 when it has none) as the list's tag. Gives the types in row order.
     */
    public static Integer[] setFolderTypes(Context context, MaterialBetterSpinner spinner, DownloadInfo info) {
        Integer[] types = {7, 1, 2, 3, 4, 5, 6, 9};
        String[] typeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            typeNames[i] = new File(resolveFolder(context, "/", types[i], false)).getName();
        }
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, typeNames));
        spinner.setTag(info.getFileType() > 0 ? info.getFileType() : 7);
        return types;
    }

    /**
     * A row picked in that list: its type becomes the list's tag and the download's type, and the
     * type's folder under the base folder goes to the location field. False for a row with no type.
     */
    public static boolean selectFolderType(Context context, Integer[] types, MaterialBetterSpinner spinner, StringBuilder base,
                                           DownloadInfo info, MaterialEditText editText, int position) {
        spinner.setSelectedIndex(position);
        if (types == null || position < 0 || position >= types.length) {
            return false;
        }
        spinner.setTag(types[position]);
        info.setFileType(types[position]);
        editText.setTextProgrammatically(resolveFolder(context, base.toString(), types[position], info.isFromCache()));
        return true;
    }

    /** A folder the user typed: trimmed, without a trailing separator; the default one when empty. */
    public static String resolveFolder(String folder) {
        if (TextUtils.isEmpty(folder) || folder.trim().length() == 0) {
            return getDefaultFolder();
        }
        return normalizePath(folder.trim(), "/");
    }

    /** A path in its canonical form (links and "." / ".." resolved); as given when it can't be read. */
    public static String resolvePath(String path) {
        if (isEmptyPath(path)) {
            return path;
        }
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return new File(path).getAbsolutePath();
        }
    }

    public static String resolvePath(Context context, String base, int type, boolean hidden) {
        return resolveFolder(context, base, type, hidden);
    }

    public static String getSaveDir(Context context, String base, int type, boolean hidden) {
        return resolveFolder(context, base, type, hidden);
    }

    public static String buildSaveDir(Context context, String base, int type, boolean hidden) {
        return resolveFolder(context, base, type, hidden);
    }

    public static String buildSavePath(Context context, String base, int type, boolean hidden) {
        return resolveFolder(context, base, type, hidden);
    }

    public static String getFolderForType(Context context, String base, int type, boolean hidden) {
        return TextUtils.isEmpty(base) ? null : resolveFolder(context, base, type, hidden);
    }

    public static String getDefaultDirectory(Context context, String base, int type, boolean hidden) {
        return resolveFolder(context, base, type, hidden);
    }

    public static String createSavePath(Context context, String base, int type, boolean hidden) {
        return resolveFolder(context, base, type, hidden);
    }

    /** The folder a file is moved to when it finishes: the move folder, with the type folder of the source unless cataloguing is off. */
    public static String buildMovePath(String sourceFolder, String targetFolder, boolean disableCataloguing) {
        String target = removeTrailing(targetFolder, "/");
        if (disableCataloguing || TextUtils.isEmpty(sourceFolder)) {
            return target;
        }
        String last = new File(sourceFolder).getName();
        for (int type : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9}) {
            String name = typeFolder(type);
            if (last.equals(name) || last.equals("." + name)) {
                return target + "/" + last;
            }
        }
        return target;
    }

    public static String buildTargetPath(String sourceFolder, String targetFolder, boolean disableCataloguing) {
        return buildMovePath(sourceFolder, targetFolder, disableCataloguing);
    }

    /** A folder and a sub-folder joined; the folder alone when the sub-folder is empty. */
    public static String buildPath(Object folder, String subFolder) {
        String base = folder == null ? "" : removeTrailing(folder.toString(), "/");
        if (TextUtils.isEmpty(subFolder)) {
            return base;
        }
        return joinPath(base, subFolder);
    }

    /** A path shown to the user: the storage root replaced by the root's display name. */
    public static String buildDisplayPath(Context context, String base, String relative, String rootPath) {
        String full = TextUtils.isEmpty(relative) ? base : (relative.startsWith("/") ? relative : joinPath(base, relative));
        return toDisplayPath(full);
    }

    /** A path with the phone storage root shown as "Phone storage" and the card's as "SD card". */
    public static String toDisplayPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        String primary = primaryRoot();
        if (isUnder(path, primary)) {
            return "Phone storage" + path.substring(new File(primary).getAbsolutePath().length());
        }
        String card = getExternalCardPath(getAppContext(), false);
        if (card != null && isUnder(path, card)) {
            return "SD card" + path.substring(new File(card).getAbsolutePath().length());
        }
        return path;
    }

    /** Base and relative part joined with exactly one "/" (URLs and paths alike). */
    public static String joinPath(String base, String relative) {
        if (TextUtils.isEmpty(base)) {
            return relative == null ? "" : relative;
        }
        if (TextUtils.isEmpty(relative)) {
            return base;
        }
        return removeTrailing(base, "/") + "/" + (relative.startsWith("/") ? relative.substring(1) : relative);
    }

    /** The path of a file named like the folder (the folder for a download record). */
    public static String getPath(String folder) {
        return folder == null ? null : normalizePath(folder, "/");
    }

    /** Number of path parts ("a/b/c" is 2 deep below the prefix). */
    public static int getPathDepth(String path, String prefix) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        String p = path;
        if (!TextUtils.isEmpty(prefix) && p.startsWith(prefix)) {
            p = p.substring(prefix.length());
        }
        p = normalizePath(p, "/");
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        int depth = 0;
        for (int i = 0; i < p.length(); i++) {
            if (p.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }

    /** The app's cache folder on the phone storage (external cache, else internal). */
    public static String getCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File tmp = new File(dir, ".tmp");
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        return tmp.getAbsolutePath();
    }

    public static boolean isEmptyPath(String path) {
        return path == null || path.trim().length() == 0;
    }

    /** An empty path, or one of the given system roots (which no download may use). */
    public static boolean isInvalidPath(String path, String... excluded) {
        if (isEmptyPath(path)) {
            return true;
        }
        String p = removeTrailing(path.trim(), "/");
        if (p.length() == 0) {
            p = "/";
        }
        if (excluded != null) {
            for (String e : excluded) {
                if (p.equals(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the folder can be written with plain file access (no document access needed). */
    public static boolean canAccessPath(Context context, String path) {
        if (isEmptyPath(path)) {
            return false;
        }
        File f = new File(path);
        File dir = f.isDirectory() ? f : f.getParentFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.canWrite();
    }

    public static boolean isWritablePath(Context context, String path) {
        return canAccessPath(context, path);
    }

    public static boolean isPathWritable(Context context, String path) {
        return canAccessPath(context, path);
    }

    public static boolean isPathWritable(String path) {
        return canAccessPath(getAppContext(), path);
    }

    public static boolean isExistingFile(Context context, String folder) {
        return canAccessPath(context, folder);
    }

    /** Whether a folder can't take a download: empty, a system root, or neither writable nor granted. */
    public static boolean isFolderInvalid(Context context, String folder, boolean hidden) {
        if (isInvalidPath(folder, "/", "/storage", "/storage/emulated", "/mnt", "/mnt/shell", "/mnt/shell/emulated")) {
            return true;
        }
        return !canAccessPath(context, folder) && !isPathRegistered(context, folder);
    }

    /** Whether downloads of this folder are placed by type (the folder is the download folder itself). */
    public static boolean bindFile(Context context, String folder, boolean hidden) {
        return TextUtils.isEmpty(folder) || isSameDir(folder, DownloadUtils.getSettings(context).getDownloadFolder());
    }

    public static boolean isSameDir(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return new File(removeTrailing(a, "/")).getAbsolutePath().equals(new File(removeTrailing(b, "/")).getAbsolutePath());
    }

    /** Whether the volume holding the folder has the bytes free (unknown sizes pass). */
    public static boolean hasEnoughSpace(String folder, long bytes) {
        if (bytes <= 0 || isEmptyPath(folder)) {
            return true;
        }
        try {
            File dir = new File(folder);
            while (dir != null && !dir.exists()) {
                dir = dir.getParentFile();
            }
            if (dir == null) {
                return true;
            }
            StatFs stat = new StatFs(dir.getAbsolutePath());
            return stat.getAvailableBytes() >= bytes;
        } catch (Throwable e) {
            return true;
        }
    }

    /** Whether a file of this size fits the folder's file system (FAT32 cards hold at most 4 GiB - 1). */
    public static boolean isSupportedFile(String folder, long size) {
        if (size < 4294967295L || isEmptyPath(folder)) {
            return true;
        }
        return !isOnExternalCard(getAppContext(), folder);
    }

    /** Files of 2 GiB and more need direct file access to the folder (document access can't seek past it). */
    public static boolean hasLargeFileAccess(Context context, String folder) {
        return canAccessPath(context, folder);
    }

    // ------------------------------------------------------------------ files

    public static boolean fileExists(String path) {
        return !isEmptyPath(path) && new StorageFile(path).exists();
    }

    public static boolean fileExists(String folder, String name) {
        return !isEmptyPath(folder) && !TextUtils.isEmpty(name) && new StorageFile(folder, name).exists();
    }

    public static boolean fileExists(Context context, String path) {
        return fileExists(path);
    }

    public static boolean pathExists(String path) {
        return fileExists(path);
    }

    public static boolean isInStorage(String path) {
        return fileExists(path);
    }

    public static boolean existsInStorage(String path) {
        return fileExists(path);
    }

    public static boolean fileExistsInStorage(String path) {
        return fileExists(path);
    }

    /** Whether the source of a download can be fetched again: a web link (not a local or script one). */
    public static boolean isFileAvailable(String url, String referer, String origin) {
        return isValidUrl(url) && !isRestrictedUrl(url);
    }

    public static boolean deleteFile(String path) {
        return !isEmptyPath(path) && new StorageFile(path).delete();
    }

    public static boolean deleteFile(File file) {
        return file != null && new StorageFile(file).delete();
    }

    public static boolean deleteFile(StorageFile file) {
        return file != null && file.delete();
    }

    public static boolean deleteFile(String folder, String name) {
        return !isEmptyPath(folder) && !TextUtils.isEmpty(name) && new StorageFile(folder, name).delete();
    }

    public static boolean deleteFile(File folder, String name) {
        return folder != null && !TextUtils.isEmpty(name) && new StorageFile(folder, name).delete();
    }

    public static boolean delete(StorageFile file) {
        if (file == null) {
            return false;
        }
        return file.isDirectory() ? file.deleteAll() : file.delete();
    }

    public static boolean delete(File file) {
        return file != null && delete(new StorageFile(file));
    }

    public static void deleteQuietly(File file) {
        try {
            delete(file);
        } catch (Throwable ignored) {
        }
    }

    public static void deleteQuietly(StorageFile file) {
        try {
            delete(file);
        } catch (Throwable ignored) {
        }
    }

    public static boolean deleteStorageFile(StorageFile file) {
        return deleteFile(file);
    }

    public static boolean removeFile(StorageFile file) {
        return deleteFile(file);
    }

    /** Deletes a folder and all it holds. */
    public static boolean deleteFolder(StorageFile folder) {
        return folder != null && folder.deleteAll();
    }

    /** Deletes the files of the list (paths). */
    public static void deleteFiles(Collection<String> paths) {
        if (paths != null) {
            for (String path : paths) {
                deleteFile(path);
            }
        }
    }

    /** Adds the paths of all files under a folder (or the file itself) to the list. */
    public static void collectFiles(File file, Collection<String> paths) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectFiles(child, paths);
                }
            }
        } else {
            paths.add(file.getAbsolutePath());
        }
    }

    /** The file at folder/oldName, removed when removeIt; used to drop an old copy after a move. */
    public static boolean removeOldFile(String folder, String name, boolean removeIt) {
        return removeIt && deleteFile(folder, name);
    }

    /** Deletes the file with the old name in the folder so that the new one takes its place. */
    public static boolean replaceFile(String folder, String name, boolean replace) {
        return removeOldFile(folder, name, replace);
    }

    /** Renames folder/name to the name with its temp mark (".tmp") removed. */
    public static boolean renameFile(String folder, String name, boolean dropTempMark) {
        StorageFile file = new StorageFile(folder, name);
        String target = dropTempMark && name.endsWith(".tmp") ? name.substring(0, name.length() - 4) : name;
        return !target.equals(name) && file.renameTo(target);
    }

    /** A file written under a temp name is given its final name (folder/name). */
    public static boolean finalizeFile(String folder, String name, boolean replace) {
        StorageFile temp = new StorageFile(folder, name + ".tmp");
        if (!temp.exists()) {
            return false;
        }
        StorageFile target = new StorageFile(folder, name);
        if (target.exists()) {
            if (!replace) {
                return false;
            }
            target.delete();
        }
        return temp.renameTo(name);
    }

    public static boolean moveFile(File source, File target) {
        if (source == null || target == null) {
            return false;
        }
        if (source.renameTo(target)) {
            return true;
        }
        return copyFile(source, target) && source.delete();
    }

    public static boolean moveFile(StorageFile source, StorageFile target) {
        return moveFile(source.getFile(), target.getFile());
    }

    public static boolean moveFile(File source, String targetPath) {
        return !isEmptyPath(targetPath) && moveFile(source, new File(targetPath));
    }

    public static boolean copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static boolean writeBytesToFile(File file, byte[] data) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

    public static final SimpleDateFormat fileDateFormat = FILE_DATE_FORMAT;

    // ------------------------------------------------------------------ file names of downloads

    private static final Pattern DISPOSITION_NAME_STAR = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|([^;]+))", Pattern.CASE_INSENSITIVE);

    /** The file name a Content-Disposition header gives (filename* first, then filename), or null. */
    public static String getNameFromDisposition(String contentDisposition) {
        if (TextUtils.isEmpty(contentDisposition)) {
            return null;
        }
        Matcher star = DISPOSITION_NAME_STAR.matcher(contentDisposition);
        if (star.find()) {
            try {
                String charset = TextUtils.isEmpty(star.group(1)) ? "UTF-8" : star.group(1).trim();
                return URLDecoder.decode(star.group(2).trim().replace("+", "%2B"), charset);
            } catch (Throwable ignored) {
            }
        }
        Matcher plain = DISPOSITION_NAME.matcher(contentDisposition);
        if (plain.find()) {
            String name = plain.group(2) != null ? plain.group(2) : plain.group(3);
            return name == null ? null : decodeLink(name.trim());
        }
        return null;
    }

    /** The extension (with its dot) of the file named in a Content-Disposition header, or "". */
    public static String getExtensionFromDisposition(String contentDisposition) {
        return getExtension(getNameFromDisposition(contentDisposition), true);
    }

    /**
     * The name to save a download under: the Content-Disposition name, else the last part of the
     * URL path, else the fallback, else "download". The MIME type's extension is added when the
     * name has none; the result is sanitised.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType, String fallback) {
        String name = getNameFromDisposition(contentDisposition);
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
            name = getFileName(cleanUrl(url, false));
        }
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(fallback) ? "download" : fallback;
        }
        name = sanitizeFileName(name);
        if (TextUtils.isEmpty(name)) {
            name = "download";
        }
        if (!hasExtension(name)) {
            String ext = mimeToExtension(mimeType);
            if (ext.length() > 0 && !isHtmlMime(mimeType)) {
                name = name + ext;
            }
        }
        return name;
    }

    public static String buildFileName(String url, String contentDisposition, String mimeType, String fallback) {
        return guessFileName(url, contentDisposition, mimeType, fallback);
    }

    public static String buildFileInfo(String url, String contentDisposition, String mimeType, String fallback) {
        return guessFileName(url, contentDisposition, mimeType, fallback);
    }

    public static String resolveFileName(String url, String contentDisposition, String mimeType, String fallback) {
        return guessFileName(url, contentDisposition, mimeType, fallback);
    }

    /** The name a resolver wrote into the builder, else the name part of the path. */
    public static String resolveFileName(String path, StringBuilder builder) {
        if (builder != null && builder.toString().trim().length() > 0) {
            return sanitizeFileName(builder.toString().trim());
        }
        return getFileName(path);
    }

    /** The MIME type of a name's extension, else the given type. */
    public static String getMimeFromName(String name, String fallback) {
        String mime = guessMimeType(name);
        return mime != null ? mime : fallback;
    }

    /** The type the server sent, unless generic; then the one of the URL's file name; "" when none is known. */
    public static String getMimeType(String url, HttpConnection connection, String contentType) {
        String mime = resolveMime(url, contentType);
        return mime == null ? "" : mime;
    }

    /**
     * A name for the download in its folder that no file there has yet: "name.ext", then
     * "name (1).ext", "name (2).ext" ... Names in taken count as used too (names chosen in the
     * same batch). With checkTemp the temp file of a name (".tmp") also counts as used.
     */
    public static String resolveFileName(Context context, DownloadInfo info, boolean checkTemp, Set<String> taken) {
        String name = info.getFileName();
        if (TextUtils.isEmpty(name)) {
            name = guessFileName(info.getUrl(), null, info.getMimeType(), null);
        }
        return uniqueName(info.getFolder(), name, checkTemp, taken);
    }

    /** A name like the given one that no file in the folder has yet ("a.ts", "a (1).ts" ...). */
    public static String getUniqueFileName(String folder, String name) {
        return uniqueName(folder, name, false, null);
    }

    private static String uniqueName(String folder, String name, boolean checkTemp, Set<String> taken) {
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String candidate = name;
        for (int i = 1; isNameUsed(folder, candidate, checkTemp, taken); i++) {
            candidate = base + " (" + i + ")" + ext;
        }
        return candidate;
    }

    private static boolean isNameUsed(String folder, String name, boolean checkTemp, Set<String> taken) {
        if (taken != null) {
            for (String t : taken) {
                if (name.equalsIgnoreCase(t)) {
                    return true;
                }
            }
        }
        if (isEmptyPath(folder)) {
            return false;
        }
        if (new StorageFile(folder, name).exists()) {
            return true;
        }
        return checkTemp && new StorageFile(folder, name + ".tmp").exists();
    }

    public static String resolveFileName(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null);
    }

    public static String getUniqueFileName(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null);
    }

    public static String buildFileName(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null);
    }

    public static String makeUniqueFileName(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null);
    }

    public static String getOutputPath(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null);
    }

    public static String getSizeText(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null);
    }

    public static String buildOptions(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null);
    }

    public static String createFile(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null);
    }

    /** A temp name beside the download's file: its unique name with ".tmp". */
    public static String getTempName(Context context, DownloadInfo info, boolean checkTemp) {
        return resolveFileName(context, info, checkTemp, null) + ".tmp";
    }

    /**
     * The user chose to replace an existing file: the file at the download's path and its temp
     * file are deleted so the download starts afresh under the same name.
     */
    public static void overwriteFile(Context context, DownloadInfo info, boolean deleteTemp) {
        if (isEmptyPath(info.getFolder()) || TextUtils.isEmpty(info.getFileName())) {
            return;
        }
        deleteFile(info.getFolder(), info.getFileName());
        if (deleteTemp) {
            deleteFile(info.getFolder(), info.getFileName() + ".tmp");
        }
    }

    public static void prepareFile(Context context, DownloadInfo info, boolean deleteTemp) {
        overwriteFile(context, info, deleteTemp);
    }

    public static void applyOptions(Context context, DownloadInfo info, boolean deleteTemp) {
        overwriteFile(context, info, deleteTemp);
    }

    public static void configureDownload(Context context, DownloadInfo info, boolean deleteTemp) {
        overwriteFile(context, info, deleteTemp);
    }

    /** Deletes the download's file (and its temp file). */
    public static boolean deleteFile(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        deleteFile(info.getFolder(), info.getFileName() + ".tmp");
        return deleteFile(info.getFolder(), info.getFileName());
    }

    /** Deletes the download's file, and with parts its cached part files too. */
    public static boolean deleteFile(Context context, DownloadInfo info, boolean parts) {
        boolean deleted = deleteFile(info);
        if (parts && !TextUtils.isEmpty(info.getCachePath())) {
            delete(new StorageFile(info.getCachePath()));
        }
        return deleted;
    }

    /** The status line stored with a download. */
    public static CharSequence getStatusText(Context context, DownloadInfo info, boolean compact) {
        return info.getStatusDescription(context, compact, true);
    }

    /** The file a download is written to. */
    public static StorageFile getStorageFile(Context context, DownloadInfo info) {
        return new StorageFile(info.getFolder(), info.getFileName());
    }

    private static String partBase(DownloadInfo info, ThreadInfo thread) {
        String folder = !TextUtils.isEmpty(thread.getFolderPath()) ? thread.getFolderPath() : info.getCachePath();
        return folder + "/" + info.getKey() + "_" + thread.getId();
    }

    /** The finished file of one part (a track of a segmented download): its local path when set. */
    public static StorageFile getTargetFile(DownloadInfo info, ThreadInfo thread) {
        if (!TextUtils.isEmpty(thread.getLocalPath())) {
            return new StorageFile(thread.getLocalPath());
        }
        return new StorageFile(partBase(info, thread) + ".out");
    }

    /** The file a part is joined into while it is being put together. */
    public static StorageFile getTempFile(DownloadInfo info, ThreadInfo thread) {
        return new StorageFile(getTargetFile(info, thread).getPath() + ".tmp");
    }

    /** The decrypted copy of an encrypted part. */
    public static StorageFile getDecodedFile(DownloadInfo info, ThreadInfo thread) {
        return new StorageFile(partBase(info, thread) + ".dec");
    }

    /** The priorities of a torrent's files, stored as their numbers joined by ",". */
    public static Priority[] parsePriorities(String text) {
        if (TextUtils.isEmpty(text)) {
            return new Priority[0];
        }
        String[] parts = text.split(",");
        Priority[] out = new Priority[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Priority p;
            try {
                p = Priority.fromSwig(Integer.parseInt(parts[i].trim()));
            } catch (Throwable e) {
                p = Priority.NORMAL;
            }
            out[i] = p == null ? Priority.NORMAL : p;
        }
        return out;
    }

    /** Bytes done per torrent file, stored as numbers joined by ","; unreadable numbers count 0. */
    public static long[] parseFileProgress(String text) {
        if (TextUtils.isEmpty(text)) {
            return new long[0];
        }
        String[] parts = text.split(",");
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = Long.parseLong(parts[i].trim());
            } catch (NumberFormatException e) {
                out[i] = 0L;
            }
        }
        return out;
    }

    /** A version number written as text ("123" or "v1.2.3" gives 10203 style digits), else the fallback. */
    public static long parseVersion(String text, long fallback) {
        if (TextUtils.isEmpty(text)) {
            return fallback;
        }
        String digits = text.trim().replaceAll("[^0-9]", "");
        if (digits.length() == 0 || digits.length() > 18) {
            return fallback;
        }
        return Long.parseLong(digits);
    }

    /** The time (ms) of the first log entry of a crash log (its first 13-digit time stamp), else now. */
    public static long extractDate(String content) {
        if (content != null) {
            Matcher m = Pattern.compile("\\b(1\\d{12})\\b").matcher(content);
            if (m.find()) {
                return Long.parseLong(m.group(1));
            }
        }
        return System.currentTimeMillis();
    }

    /** Writes the file name of a path into the builder; false when the path has none. */
    public static boolean extractName(String path, StringBuilder builder) {
        String name = getFileName(path);
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        builder.setLength(0);
        builder.append(name);
        return true;
    }

    // ------------------------------------------------------------------ misc rules

    /** Counter of download slots: each new download takes the next sequence number. */
    public static final AtomicInteger nextSlot = new AtomicInteger(0);

    /** What the user answered for protected content, per site: true allowed, false blocked. */
    public static final Map<String, Boolean> drmDecisions = new ConcurrentHashMap<>();

    private static final Map<String, Integer> LOCATION_STATES = new ConcurrentHashMap<>();

    /** The answer to a site's location request in this session: 1 allowed, 2 blocked, 0 not asked. */
    public static int getLocationState(String domain) {
        Integer state = domain == null ? null : LOCATION_STATES.get(domain);
        return state == null ? 0 : state;
    }

    public static void setLocationState(String domain, int state) {
        if (domain != null) {
            LOCATION_STATES.put(domain, state);
        }
    }

    /**
     * Signs that a media part is a text page (an error page served instead of media): keys mapped
     * to false may appear anywhere; the key mapped to true must start the text.
     */
    public static final Map<String, Boolean> primaryKeywords;
    public static final Map<String, Boolean> secondaryKeywords;

    static {
        Map<String, Boolean> keys = new LinkedHashMap<>();
        keys.put("<html", false);
        keys.put("<HTML", false);
        keys.put("<body", false);
        keys.put("<!DOCTYPE", true);
        primaryKeywords = Collections.unmodifiableMap(keys);
        secondaryKeywords = primaryKeywords;
    }

    /** Names of downloads found by their link, kept while the browser runs. */
    private static final Map<String, String> FILE_NAME_CACHE = new ConcurrentHashMap<>();

    /** Drops the cached name of the links holding linkPart whose cached name is name. */
    public static void removeFilenameFromCache(String linkPart, String name) {
        for (Map.Entry<String, String> e : FILE_NAME_CACHE.entrySet()) {
            if (e.getKey().contains(linkPart) && name.equals(e.getValue())) {
                FILE_NAME_CACHE.remove(e.getKey());
            }
        }
    }

    /** Broadcasts not sent by this app (their action lacks the app id prefix) are ignored. */
    public static boolean shouldIgnoreAction(String action) {
        return action == null || !action.startsWith(APP_ID + ":");
    }

    public static boolean isNullKey(String key) {
        return key == null || key.trim().length() == 0;
    }

    /** A setting without a key can't be saved. */
    public static boolean isKeyLocked(String key) {
        return isNullKey(key);
    }

    /** A download of a group (tag set) is saved in a sub-folder of its own. */
    public static boolean needsSubfolder(String tag) {
        return !TextUtils.isEmpty(tag);
    }

    /** Whether several connections may fetch the download: not for streams and playlists. */
    public static boolean supportsMultiThread(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String ext = getExtension(cleanUrl(url, false), false);
        return isHttpLink(url) && !ext.equals("m3u8") && !ext.equals("mpd");
    }

    /** Whether TS to MP4 conversion is possible: the media converter library is present. */
    public static boolean isTsConversionAvailable(boolean log) {
        try {
            Class.forName("com.arthenica.mobileffmpeg.FFmpeg");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The custom overflow icon setting of the toolbar. */
    public static boolean isCustomOverflowEnabled(Context context) {
        return defaultPrefs(context).getBoolean("idm_pref_custom_overflow", false);
    }

    public static void saveLastUrl(Context context, String url) {
        defaultPrefs(context).edit().putString("idm_pref_last_url", url).apply();
    }

    public static void saveLastPath(Context context, String path) {
        defaultPrefs(context).edit().putString("idm_pref_last_path", path).apply();
    }

    /** Makes the folder the one new downloads go to (after an error showed the other could not be used). */
    public static void applyDefaultPath(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            DownloadUtils.getSettings(context).useFolder(path).setActive(true);
        }
    }

    /** The thread priority for a priority setting: 0 low, 1 normal, 2 high. */
    public static int getPriorityValue(Context context, int setting) {
        switch (setting) {
            case 0:
                return android.os.Process.THREAD_PRIORITY_BACKGROUND;
            case 2:
                return android.os.Process.THREAD_PRIORITY_DEFAULT;
            default:
                return android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE;
        }
    }

    /** Most connections per host for the engine's HTTP use. */
    public static void setMaxConnections(Context context, int connections) {
        System.setProperty("http.maxConnections", String.valueOf(Math.max(1, connections)));
    }

    /** Matches files that a restore picks (backups and lists: .txt and .json). */
    public static boolean matchesD(String path) {
        String ext = getExtension(path, false);
        return ext.equals("txt") || ext.equals("json");
    }

    // ------------------------------------------------------------------ requests and lists of links

    /** The Accept value requests are opened with (any type), as DEFAULT_RETRY is. */
    public static final String DEFAULT_OPTIONS = "*/*";

    /** A download key: a UUID in upper case followed by the time in milliseconds (DownloadInfo.generateKey). */
    public static final Pattern KEY_PATTERN = Pattern.compile("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}[0-9]+");

    /** The links of an HTML page (http and https, made absolute), each with its text; the page title goes into title. */
    public static Map<String, String> parseHtmlLinks(String html, String pageUrl, StringBuilder title) {
        Map<String, String> links = new LinkedHashMap<>();
        if (TextUtils.isEmpty(html)) {
            return links;
        }
        org.jsoup.nodes.Document document = org.jsoup.Jsoup.parse(html, pageUrl == null ? "" : pageUrl);
        if (title != null) {
            title.setLength(0);
            title.append(document.title());
        }
        for (org.jsoup.nodes.Element a : document.select("a[href]")) {
            String link = a.absUrl("href");
            if (TextUtils.isEmpty(link)) {
                link = resolveUrl(pageUrl, a.attr("href"));
            }
            if (isHttpLink(link) && !links.containsKey(link)) {
                links.put(link, a.text().trim());
            }
        }
        return links;
    }

    /** The http(s) links among the string values of a JSON document, each with the name it was found under. */
    public static Map<String, String> parseJsonLinks(String json, String pageUrl) {
        Map<String, String> links = new LinkedHashMap<>();
        if (TextUtils.isEmpty(json)) {
            return links;
        }
        try {
            collectJsonLinks(com.google.gson.JsonParser.parseString(json), "", pageUrl, links);
        } catch (Throwable ignored) {
        }
        return links;
    }

    private static void collectJsonLinks(com.google.gson.JsonElement element, String name, String pageUrl, Map<String, String> links) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : element.getAsJsonObject().entrySet()) {
                collectJsonLinks(e.getValue(), e.getKey(), pageUrl, links);
            }
        } else if (element.isJsonArray()) {
            for (com.google.gson.JsonElement e : element.getAsJsonArray()) {
                collectJsonLinks(e, name, pageUrl, links);
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString().trim();
            String link = value.startsWith("/") && !value.startsWith("//") ? resolveUrl(pageUrl, value) : normalizeLink(value);
            if (isHttpLink(link) && isValidUrl(link) && !links.containsKey(link)) {
                links.put(link, name);
            }
        }
    }

    /**
     * Reads a remote list of links (one per line, "#" lines are comments) and gives its http(s)
     * links. The connection is published in callRef so that the caller can cancel it.
     */
    public static Map<String, String> fetchLinks(String url, java.util.concurrent.atomic.AtomicReference<?> callRef) throws IOException {
        Map<String, String> links = new LinkedHashMap<>();
        Context context = getAppContext();
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) toUrl(url).openConnection(context == null ? Proxy.NO_PROXY : getProxy(context));
        InputStream in = null;
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (context != null) {
                conn.setRequestProperty("User-Agent", getUserAgent(context));
            }
            String cookie = getCookie(url);
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            int code = conn.getResponseCode();
            if (code != 200) {
                return links;
            }
            in = conn.getInputStream();
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String link = line.trim();
                if (link.length() == 0 || link.startsWith("#")) {
                    continue;
                }
                link = resolveUrl(url, normalizeLink(link));
                if (isHttpLink(link) && !links.containsKey(link)) {
                    links.put(link, getFileName(link));
                }
            }
        } finally {
            closeQuietly(in);
            conn.disconnect();
        }
        return links;
    }

    // ------------------------------------------------------------------ finishing downloads

    /** The action to run when downloads finish (the setting's value), or -1 for none. */
    public static int resolveFinishAction(Context context, int finishAction) {
        return finishAction > 0 ? finishAction : -1;
    }

    /**
     * The alert when a download completes: 1 plays the ringtone given (none when it is empty, the
     * silent choice), 2 vibrates, 3 does both; 0 does nothing.
     */
    public static void triggerCompletionAlert(Context context, int alert, String sound) {
        try {
            if ((alert & 1) != 0 && !TextUtils.isEmpty(sound)) {
                android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(context, android.net.Uri.parse(sound));
                if (ringtone != null) {
                    ringtone.play();
                }
            }
            if ((alert & 2) != 0) {
                android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(400L);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Plays the ringtone chosen for a download event (start, error, complete, complete_all) while the sound setting is on. */
    public static void playAlertSound(Context context, String event) {
        triggerCompletionAlert(context, getSettings(context).isNotificationSoundEnabled() ? 1 : 0, getSettings(context).getAlertRingtone(event));
    }

    // ------------------------------------------------------------------ media links of social sites

    /** Type codes of found media: 3 video, 2 audio, 1 photo (as the post chooser shows them). */
    private static final int MEDIA_VIDEO = 3;
    private static final int MEDIA_AUDIO = 2;
    private static final int MEDIA_PHOTO = 1;

    /** The text of a page (GET with the app's user agent, cookies and proxy); null unless 200. */
    private static String fetchText(String url) throws IOException {
        Context context = getAppContext();
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) toUrl(url).openConnection(context == null ? Proxy.NO_PROXY : getProxy(context));
        InputStream in = null;
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            if (context != null) {
                conn.setRequestProperty("User-Agent", getUserAgent(context));
            }
            String cookie = getCookie(url);
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (conn.getResponseCode() != 200) {
                return null;
            }
            in = conn.getInputStream();
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new java.util.zip.GZIPInputStream(in);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            closeQuietly(in);
            conn.disconnect();
        }
    }

    private static int mediaType(String url) {
        int type = getFileType(getFileName(cleanUrl(url, false)), null);
        return type == 4 ? MEDIA_VIDEO : (type == 3 ? MEDIA_AUDIO : (type == 5 ? MEDIA_PHOTO : 0));
    }

    /** The JSON address of a Reddit post: its link with ".json" before the query. */
    private static String redditJsonUrl(String url) {
        String clean = cleanUrl(url, false);
        clean = removeTrailing(clean, "/");
        return clean.endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * The media of a Reddit post read from its JSON (the post page's ".json"): the video (its
     * HLS playlist, else the fallback MP4), the pictures of a gallery, else the linked image or
     * file. The post title goes into title.
     */
    public static Map<String, Integer> parseRedditLinks(String json, String url, StringBuilder title) {
        Map<String, Integer> links = new LinkedHashMap<>();
        if (TextUtils.isEmpty(json)) {
            return links;
        }
        try {
            com.google.gson.JsonElement root = com.google.gson.JsonParser.parseString(json);
            com.google.gson.JsonObject post = null;
            com.google.gson.JsonElement listing = root.isJsonArray() ? root.getAsJsonArray().get(0) : root;
            com.google.gson.JsonArray children = listing.getAsJsonObject().getAsJsonObject("data").getAsJsonArray("children");
            if (children != null && children.size() > 0) {
                post = children.get(0).getAsJsonObject().getAsJsonObject("data");
            }
            if (post == null) {
                return links;
            }
            if (post.has("crosspost_parent_list") && post.getAsJsonArray("crosspost_parent_list").size() > 0) {
                post = post.getAsJsonArray("crosspost_parent_list").get(0).getAsJsonObject();
            }
            if (title != null && post.has("title")) {
                title.setLength(0);
                title.append(post.get("title").getAsString());
            }
            com.google.gson.JsonObject video = redditVideo(post);
            if (video != null) {
                String hls = jsonString(video, "hls_url");
                String mp4 = jsonString(video, "fallback_url");
                String link = !TextUtils.isEmpty(hls) ? hls : mp4;
                if (!TextUtils.isEmpty(link)) {
                    links.put(unescapeHtml(link), MEDIA_VIDEO);
                }
                return links;
            }
            if (post.has("media_metadata") && post.get("media_metadata").isJsonObject()) {
                com.google.gson.JsonObject meta = post.getAsJsonObject("media_metadata");
                List<String> order = new ArrayList<>();
                if (post.has("gallery_data") && post.get("gallery_data").isJsonObject()) {
                    for (com.google.gson.JsonElement item : post.getAsJsonObject("gallery_data").getAsJsonArray("items")) {
                        order.add(jsonString(item.getAsJsonObject(), "media_id"));
                    }
                } else {
                    order.addAll(meta.keySet());
                }
                for (String id : order) {
                    if (id == null || !meta.has(id)) {
                        continue;
                    }
                    com.google.gson.JsonObject item = meta.getAsJsonObject(id);
                    com.google.gson.JsonObject source = item.has("s") ? item.getAsJsonObject("s") : null;
                    if (source == null) {
                        continue;
                    }
                    String mp4 = jsonString(source, "mp4");
                    String link = !TextUtils.isEmpty(mp4) ? mp4 : firstNotEmpty(jsonString(source, "u"), jsonString(source, "gif"));
                    if (!TextUtils.isEmpty(link)) {
                        links.put(unescapeHtml(link), !TextUtils.isEmpty(mp4) || "AnimatedImage".equals(jsonString(item, "e")) ? MEDIA_VIDEO : MEDIA_PHOTO);
                    }
                }
                if (links.size() > 0) {
                    return links;
                }
            }
            String direct = firstNotEmpty(jsonString(post, "url_overridden_by_dest"), jsonString(post, "url"));
            if (!TextUtils.isEmpty(direct) && isHttpLink(direct) && !isSameUrl(cleanUrl(direct, false), cleanUrl(url, false))) {
                int type = mediaType(direct);
                if (type != 0) {
                    links.put(unescapeHtml(direct), type);
                }
            }
        } catch (Throwable ignored) {
        }
        return links;
    }

    private static com.google.gson.JsonObject redditVideo(com.google.gson.JsonObject post) {
        for (String key : new String[]{"secure_media", "media"}) {
            if (post.has(key) && post.get(key).isJsonObject()) {
                com.google.gson.JsonObject media = post.getAsJsonObject(key);
                if (media.has("reddit_video") && media.get("reddit_video").isJsonObject()) {
                    return media.getAsJsonObject("reddit_video");
                }
            }
        }
        if (post.has("preview") && post.get("preview").isJsonObject()) {
            com.google.gson.JsonObject preview = post.getAsJsonObject("preview");
            if (preview.has("reddit_video_preview") && preview.get("reddit_video_preview").isJsonObject()) {
                return preview.getAsJsonObject("reddit_video_preview");
            }
        }
        return null;
    }

    private static String jsonString(com.google.gson.JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return null;
        }
        return object.get(key).getAsString();
    }

    private static String unescapeHtml(String text) {
        return text == null ? null : text.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
    }

    /** The media of a Reddit post, read from the post's JSON; the title goes into title. */
    public static Map<String, Integer> parseRedditLinks(String url, java.util.concurrent.atomic.AtomicReference<?> callRef, StringBuilder title) throws IOException {
        return parseRedditLinks(fetchText(redditJsonUrl(url)), url, title);
    }

    public static Map<String, Integer> extractRedditLinks(String url, java.util.concurrent.atomic.AtomicReference<?> callRef, StringBuilder title) throws IOException {
        return parseRedditLinks(url, callRef, title);
    }

    /** As parseRedditLinks; secure asks for the https address of the post. */
    public static Map<String, Integer> fetchRedditLinks(String url, boolean secure, StringBuilder title) throws IOException {
        String link = secure && url != null && url.startsWith("http://") ? "https://" + url.substring(7) : url;
        return parseRedditLinks(fetchText(redditJsonUrl(link)), link, title);
    }

    private static final Pattern TUMBLR_MEDIA = Pattern.compile("https?://[a-z0-9.-]*tumblr\\.com/[^\"'\\s<>\\\\]+?\\.(mp4|gif|jpg|jpeg|png|webp)", Pattern.CASE_INSENSITIVE);

    /** The videos and pictures of a Tumblr post page: video sources, then media files of the post. */
    public static Map<String, Integer> parseTumblrLinks(String html, String url) {
        Map<String, Integer> links = new LinkedHashMap<>();
        if (TextUtils.isEmpty(html)) {
            return links;
        }
        org.jsoup.nodes.Document document = org.jsoup.Jsoup.parse(html, url == null ? "" : url);
        for (org.jsoup.nodes.Element source : document.select("video source[src], video[src]")) {
            String link = source.absUrl("src");
            if (isHttpLink(link)) {
                links.put(link, MEDIA_VIDEO);
            }
        }
        for (org.jsoup.nodes.Element meta : document.select("meta[property=og:video], meta[property=og:video:url], meta[property=og:image]")) {
            String link = meta.attr("content");
            if (isHttpLink(link) && !links.containsKey(link)) {
                links.put(link, meta.attr("property").startsWith("og:video") ? MEDIA_VIDEO : MEDIA_PHOTO);
            }
        }
        Matcher m = TUMBLR_MEDIA.matcher(html.replace("\\/", "/"));
        while (m.find()) {
            String link = m.group();
            if (!links.containsKey(link) && !link.contains("/avatar_")) {
                links.put(link, m.group(1).equalsIgnoreCase("mp4") ? MEDIA_VIDEO : MEDIA_PHOTO);
            }
        }
        return links;
    }

    private static final Pattern TWEET_ID = Pattern.compile("/status(?:es)?/(\\d+)");

    /**
     * The media of a tweet, read from the public embed data of the tweet (the address widgets
     * use): the best MP4 of each video and the pictures.
     */
    public static Map<String, Integer> parseTwitterLinks(String url, StringBuilder title) throws IOException {
        Map<String, Integer> links = new LinkedHashMap<>();
        Matcher id = TWEET_ID.matcher(url == null ? "" : url);
        if (!id.find()) {
            return links;
        }
        String json = fetchText("https://cdn.syndication.twimg.com/tweet-result?id=" + id.group(1) + "&lang=en&token=0");
        if (TextUtils.isEmpty(json)) {
            return links;
        }
        try {
            com.google.gson.JsonObject tweet = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            if (title != null && tweet.has("text")) {
                title.setLength(0);
                title.append(tweet.get("text").getAsString());
            }
            if (!tweet.has("mediaDetails")) {
                return links;
            }
            for (com.google.gson.JsonElement e : tweet.getAsJsonArray("mediaDetails")) {
                com.google.gson.JsonObject media = e.getAsJsonObject();
                String type = jsonString(media, "type");
                if ("photo".equals(type)) {
                    String link = jsonString(media, "media_url_https");
                    if (!TextUtils.isEmpty(link)) {
                        links.put(link + (link.contains("?") ? "&" : "?") + "name=orig", MEDIA_PHOTO);
                    }
                } else if (media.has("video_info")) {
                    String best = null;
                    long bestRate = -1;
                    for (com.google.gson.JsonElement v : media.getAsJsonObject("video_info").getAsJsonArray("variants")) {
                        com.google.gson.JsonObject variant = v.getAsJsonObject();
                        if (!"video/mp4".equals(jsonString(variant, "content_type"))) {
                            continue;
                        }
                        long rate = variant.has("bitrate") ? variant.get("bitrate").getAsLong() : 0L;
                        if (rate > bestRate) {
                            bestRate = rate;
                            best = jsonString(variant, "url");
                        }
                    }
                    if (best != null) {
                        links.put(best, MEDIA_VIDEO);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return links;
    }

    // ------------------------------------------------------------------ HTTP clients

    /** Connect and read timeout of the app's requests in ms (the timeout setting is in seconds). */
    private static int httpTimeout(Context context) {
        return DownloadUtils.getAppSettings(context).getConnectTimeout() * 1000;
    }

    /** The proxy of a proxy configuration; NO_PROXY without one. */
    private static Proxy toProxy(BrowserConfig config) {
        if (config == null || !config.hasProxy()) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(config.getType(), InetSocketAddress.createUnresolved(config.getHost(), config.getPort()));
    }

    /** The HTTP set-up of the app: the proxy that the settings set. */
    public static class HttpManager {

        /** The proxy configuration requests go through (null: direct). */
        public BrowserConfig getClient() {
            return getProxyConfig();
        }
    }

    public static HttpManager getHttpManager(Context context) {
        return new HttpManager();
    }

    /** A client whose calls go through the configuration's proxy (direct without one). */
    public static ProxyConnectionFactory getHttpClient(BrowserConfig config) {
        return new ProxyConnectionFactory(toProxy(config));
    }

    public static ProxyConnectionFactory createHttpClient(BrowserConfig config) {
        return getHttpClient(config);
    }

    /**
     * A call of the app's kind (its timeout, and the settings' proxy when useProxy), to be given
     * its request with withRequest.
     */
    public static HttpCall createHttpCall(boolean useProxy) {
        Context context = getAppContext();
        return new HttpConnection(null, httpTimeout(context), useProxy ? toProxy(getProxyConfig()) : Proxy.NO_PROXY);
    }

    /**
     * The time of the scheduler's next start or stop (each a minute of the day), or 0 when the
     * scheduler is off or has no valid window. afterNow: only a time after now; otherwise a
     * boundary within the current minute counts as the next one.
     */
    public static long getNextRun(Context context, boolean afterNow) {
        com.aspsine.multithreaddownload.util.Scheduler scheduler = DownloadUtils.getSettings(context).getScheduler();
        if (scheduler == null || !scheduler.isEnabled() || !scheduler.isValid()) {
            return 0;
        }
        java.util.Calendar now = java.util.Calendar.getInstance();
        long next = 0;
        for (int minute : new int[]{scheduler.getStart(), scheduler.getStop()}) {
            if (minute < 0) {
                continue;
            }
            java.util.Calendar at = (java.util.Calendar) now.clone();
            at.set(java.util.Calendar.HOUR_OF_DAY, minute / 60);
            at.set(java.util.Calendar.MINUTE, minute % 60);
            at.set(java.util.Calendar.SECOND, 0);
            at.set(java.util.Calendar.MILLISECOND, 0);
            long passedBy = now.getTimeInMillis() - at.getTimeInMillis();
            if (afterNow ? passedBy >= 0 : passedBy >= 60000L) {
                at.add(java.util.Calendar.DAY_OF_YEAR, 1);
            }
            if (next == 0 || at.getTimeInMillis() < next) {
                next = at.getTimeInMillis();
            }
        }
        return next;
    }

    // ---------------------------------------------------------------------------------------------
    // Settings objects. The app's settings are one store (the default SharedPreferences), handed out
    // under several names; one instance is kept per application context.
    // ---------------------------------------------------------------------------------------------

    private static final Map<Context, AppSettings> SETTINGS = new WeakHashMap<>();
    private static final Map<String, SettingsStore> STORES = new java.util.HashMap<>();

    private static Context appContextOf(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public static AppSettings getSettings(Context context) {
        return getSettings(context, false);
    }

    /** reload: drop the kept instance and make a new one. */
    public static AppSettings getSettings(Context context, boolean reload) {
        Context app = appContextOf(context);
        synchronized (SETTINGS) {
            AppSettings settings = reload ? null : SETTINGS.get(app);
            if (settings == null) {
                settings = new AppSettings(app);
                SETTINGS.put(app, settings);
            }
            return settings;
        }
    }

    public static AppSettings settings(Context context) {
        return getSettings(context);
    }

    public static AppSettings prefs(Context context) {
        return getSettings(context);
    }

    public static AppSettings getAppSettings(Context context) {
        return getSettings(context);
    }

    public static AppSettings getPrefs(Context context) {
        return getSettings(context);
    }

    public static AppSettings getPrefsStore(Context context) {
        return getSettings(context);
    }

    public static AppSettings getPreferences(Context context) {
        return getSettings(context);
    }

    public static AppSettings getThemeSettings(Context context) {
        return getSettings(context);
    }

    public static AppSettings getEditor(Context context) {
        return getSettings(context);
    }

    public static AppSettings getSettingsEditor(Context context) {
        return getSettings(context);
    }

    public static AppSettings getInstance(Context context) {
        return getSettings(context);
    }

    public static AppSettings getPermissionStore(Context context) {
        return getSettings(context);
    }

    public static AppSettings getHttpSettings(Context context) {
        return getSettings(context);
    }

    public static AppSettings getDownloadSettings(Context context) {
        return getSettings(context);
    }

    public static AppSettings getDownloadSettings(Context context, boolean reload) {
        return getSettings(context, reload);
    }

    public static AppSettings getNotificationSettings(Context context, boolean reload) {
        return getSettings(context, reload);
    }

    public static AppSettings getNetworkSettings(Context context, boolean reload) {
        return getSettings(context, reload);
    }

    public static AppSettings getProxySettings(Context context, boolean reload) {
        return getSettings(context, reload);
    }

    /** The data usage limits (DeviceConfig.refresh saves through it). */
    public static AppSettings getStore(Context context) {
        return getSettings(context);
    }

    /** The ad-block filter options as saved (defaults while never saved). */
    public static AdBlockSettings getAdBlockSettings(Context context) {
        return getSettings(context).getAdBlockSettings();
    }

    /** A store over its own preferences file (name), kept once per file. */
    private static SettingsStore namedStore(Context context, String name) {
        synchronized (STORES) {
            SettingsStore store = STORES.get(name);
            if (store == null) {
                store = new SettingsStore(appContextOf(context), name);
                STORES.put(name, store);
            }
            return store;
        }
    }

    /** Version checks: last seen version code and check times. */
    public static SettingsStore getVersionPrefs(Context context) {
        return namedStore(context, "version_prefs");
    }

    /** Stored passwords (kept encrypted by their callers). */
    public static SettingsStore getSecurePrefs(Context context) {
        return namedStore(context, "secure_prefs");
    }

    private static final Map<Context, ThemeStore> THEMES = new WeakHashMap<>();

    /** The custom themes (colours kept in the default preferences, with the theme setting). */
    public static ThemeStore getThemeStore(Context context) {
        Context app = appContextOf(context);
        synchronized (THEMES) {
            ThemeStore store = THEMES.get(app);
            if (store == null) {
                store = new ThemeStore(app);
                THEMES.put(app, store);
            }
            return store;
        }
    }

    /** The custom theme colour texts ("theme_custom_dark_colors" ...). */
    public static ThemeStore getThemePrefs(Context context) {
        return getThemeStore(context);
    }

    public static AppSettings getThemeColors(Context context) {
        return getSettings(context);
    }

    public static AppSettings getFilterSourceStore(Context context) {
        return getSettings(context);
    }

    /** Icons of the shortcut tiles, as JSON text by key. */
    public static SettingsStore getIconStore(Context context) {
        return namedStore(context, "shortcut_icons");
    }

    /** Makes the settings objects read again: the kept instances are dropped and made anew. */
    public static void resetSettings(Context context, boolean reload) {
        if (context != null) {
            getSettings(context, reload);
        }
        synchronized (THEMES) {
            THEMES.clear();
        }
    }

    /** Settings changed: drop the kept objects; broadcast tells the other screens and the service. */
    public static void notifySettingsChanged(Context context, boolean broadcast) {
        synchronized (SETTINGS) {
            SETTINGS.clear();
        }
        synchronized (THEMES) {
            THEMES.clear();
        }
        if (broadcast && context != null) {
            context.sendBroadcast(new android.content.Intent("idm.internet.download.manager.adm.lite:action_refresh_settings")
                    .setPackage(context.getPackageName()));
        }
    }

    /** Makes sure the settings object of the app exists. */
    public static void initSettings(Context context) {
        getSettings(context, false);
    }

    /** Turns the custom theme on (keeping light or dark) or back to the built-in one. */
    public static void setCustomThemeEnabled(Context context, boolean enabled) {
        AppSettings settings = getSettings(context);
        int theme = settings.getThemeIndex();
        if (enabled && theme < 2) {
            settings.setThemeIndex(theme == 1 ? 3 : 2);
        } else if (!enabled && theme >= 2) {
            settings.setThemeIndex(theme == 3 ? 1 : 0);
        }
    }

    /** Records that the custom theme was changed (and when), for screens to pick it up. */
    public static void setThemeUpdated(Context context, boolean updated) {
        getSettings(context).putBoolean("theme_updated", updated);
        getSettings(context).putLong("theme_updated_time", updated ? System.currentTimeMillis() : 0L);
    }

    // ---------------------------------------------------------------------------------------------
    // Theme links: https://themes.example/theme/id/<id> (group 4 is the id).
    // ---------------------------------------------------------------------------------------------

    public static final java.util.regex.Pattern THEME_URL_PATTERN =
            java.util.regex.Pattern.compile("^(https?)://(www\\.)?(themes\\.example)/theme/id/(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE);

    public static boolean isCustomThemeUri(android.net.Uri uri) {
        return uri != null && THEME_URL_PATTERN.matcher(uri.toString()).find();
    }

    /** The theme id, or 0 when the text is no positive number. */
    public static int parseThemeId(String text) {
        try {
            return Math.max(0, Integer.parseInt(text.trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Theme state
    // ---------------------------------------------------------------------------------------------

    public static boolean isDarkTheme(Context context) {
        return getSettings(context).isDarkTheme();
    }

    public static boolean isNightMode(Context context) {
        return isDarkTheme(context);
    }

    /** Whether dialogs use the dark look. */
    public static boolean getDialogTheme(Context context) {
        return isDarkTheme(context);
    }

    /** The context theme colours are resolved with (the app's). */
    public static Context getThemeRes() {
        return getAppContext();
    }

    /** The title shown: the given one, else the remembered one. */
    public static CharSequence getThemeLabel(CharSequence title, CharSequence fallback) {
        return !android.text.TextUtils.isEmpty(title) ? title : fallback;
    }

    // ---------------------------------------------------------------------------------------------
    // Colours of the current theme (the custom theme's where it sets them)
    // ---------------------------------------------------------------------------------------------

    private static int resColor(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }

    /** Body text: white on dark themes, 87% black on light ones. */
    public static int getTextColor(Context context) {
        return getThemeStore(context).colorText(isDarkTheme(context) ? 0xFFFFFFFF : 0xDE000000);
    }

    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context);
    }

    public static int getThemeTextColor(Context context) {
        return getTextColor(context);
    }

    public static int getTextColorForTheme(Context context) {
        return getTextColor(context);
    }

    public static int themeTextColor(Context context) {
        return getTextColor(context);
    }

    public static int getThemeColor(Context context) {
        return getTextColor(context);
    }

    /** Secondary text: the text colour at 54%. */
    public static int getSecondaryTextColor(Context context) {
        return withAlpha(getTextColor(context), 0x8A);
    }

    /** Disabled text: the custom disabled colour, else the text colour at 38%. */
    public static int getDisabledColor(Context context) {
        return getThemeStore(context).colorTextDisabled(withAlpha(getTextColor(context), 0x61));
    }

    public static int getNoRecordsColor(Context context) {
        return getSecondaryTextColor(context);
    }

    public static int getMutedColor(Context context) {
        return getSecondaryTextColor(context);
    }

    public static int getAccentColor(Context context) {
        return getThemeStore(context).colorAccent(resColor(context, idm.internet.download.manager.adm.lite.R.color.accent));
    }

    public static int getHighlightColor(Context context) {
        return getAccentColor(context);
    }

    public static int getLinkColor(Context context) {
        return getAccentColor(context);
    }

    public static String getAccentColorHex(Context context) {
        return toHexColor(getAccentColor(context));
    }

    public static String getNoteColor(Context context) {
        return toHexColor(getAccentColor(context));
    }

    /** Colour for "yes" and success marks. */
    public static int getYesColor(Context context) {
        return getThemeStore(context).colorSuccess(resColor(context, idm.internet.download.manager.adm.lite.R.color.successColor));
    }

    /** Colour for "no" and failure marks. */
    public static int getNoColor(Context context) {
        return getThemeStore(context).colorFailure(resColor(context, idm.internet.download.manager.adm.lite.R.color.failureColor));
    }

    // ---------------------------------------------------------------------------------------------
    // Colour arithmetic
    // ---------------------------------------------------------------------------------------------

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Perceived brightness 0..1 (ITU-R BT.601 weights). */
    private static double brightness(int color) {
        return (0.299 * android.graphics.Color.red(color) + 0.587 * android.graphics.Color.green(color)
                + 0.114 * android.graphics.Color.blue(color)) / 255.0;
    }

    public static boolean isDark(int color) {
        return brightness(color) < 0.5;
    }

    /** whenNull: the answer for no colour. */
    public static boolean isDarkColor(Integer color, boolean whenNull) {
        return color == null ? whenNull : isDark(color);
    }

    public static boolean isLightColor(Integer color, boolean whenNull) {
        return color == null ? whenNull : !isDark(color);
    }

    public static boolean isLightColor(Integer color) {
        return isLightColor(color, false);
    }

    /**
     * Scales the colour's brightness (HSV value) by factor, keeping it at least min (and at most
     * 1); alpha is kept.
     */
    public static int adjustColor(int color, float factor, float min) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(min, Math.min(1f, hsv[2] * factor));
        return android.graphics.Color.HSVToColor(android.graphics.Color.alpha(color), hsv);
    }

    public static int darken(int color, float factor, float min) {
        return adjustColor(color, Math.min(factor, 1f), min);
    }

    public static int lighten(int color, float factor, float min) {
        return adjustColor(color, Math.max(factor, 1f), min);
    }

    public static int blendColor(int color, float factor, float min) {
        return adjustColor(color, factor, min);
    }

    /**
     * Mixes the colour over the background, level tenths plus one (2: 30%, 3: 40%); with no colour
     * the one that stands out from the background (white on dark, black on light) is used.
     */
    public static int blendColor(Integer color, int background, int level) {
        int base = color != null ? color : (isDark(background) ? 0xFFFFFFFF : 0xFF000000);
        float ratio = Math.max(0f, Math.min(1f, 0.1f * (level + 1)));
        int r = Math.round(android.graphics.Color.red(base) * ratio + android.graphics.Color.red(background) * (1 - ratio));
        int g = Math.round(android.graphics.Color.green(base) * ratio + android.graphics.Color.green(background) * (1 - ratio));
        int b = Math.round(android.graphics.Color.blue(base) * ratio + android.graphics.Color.blue(background) * (1 - ratio));
        return android.graphics.Color.argb(android.graphics.Color.alpha(background) == 0 ? 0xFF : android.graphics.Color.alpha(background), r, g, b);
    }

    /** A colour from alpha (0..1) and red, green, blue (0..255). */
    public static Integer makeColor(float alpha, int red, int green, int blue) {
        return android.graphics.Color.argb(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255), red, green, blue);
    }

    /** The colour, or the app's accent colour when there is none. */
    public static int toColorInt(Integer color) {
        return color != null ? color : resColor(getAppContext(), idm.internet.download.manager.adm.lite.R.color.accent);
    }

    /** "#RRGGBB" for an opaque colour, else "#AARRGGBB". */
    public static String toHexColor(int color) {
        if ((color >>> 24) == 0xFF) {
            return String.format(java.util.Locale.ROOT, "#%06X", color & 0xFFFFFF);
        }
        return String.format(java.util.Locale.ROOT, "#%08X", color);
    }

    private static int firstColor(Integer first, Integer second, int fallback) {
        return first != null ? first : second != null ? second : fallback;
    }

    /** Text colour from a pair of theme colours: the first set one, opaque (else 87% black). */
    public static int computeEnabledColor(Integer secondary, Integer primary, int alpha) {
        return withAlpha(firstColor(secondary, primary, 0xDE000000), 0xFF);
    }

    /** The same colour at the given alpha (for summaries and disabled text). */
    public static int computeDisabledColor(Integer secondary, Integer primary, int alpha) {
        return withAlpha(firstColor(secondary, primary, 0xDE000000), alpha);
    }

    public static int getTextColor(Integer accent, Integer primary, int alpha) {
        return computeEnabledColor(accent, primary, alpha);
    }

    public static int getHintColor(Integer accent, Integer primary, int alpha) {
        return computeDisabledColor(accent, primary, alpha);
    }

    public static int getDisabledColor(Integer base, Integer accent, int alpha) {
        return computeEnabledColor(base, accent, alpha);
    }

    public static int getDisabledSummaryColor(Integer base, Integer accent, int alpha) {
        return computeDisabledColor(base, accent, alpha);
    }

    public static int resolveTextColor(Integer secondary, Integer primary, int fallback) {
        return firstColor(secondary, primary, fallback);
    }

    /** Secondary text: the resolved text colour at 54%. */
    public static int resolveSecondaryColor(Integer secondary, Integer primary, int fallback) {
        return withAlpha(firstColor(secondary, primary, fallback), 0x8A);
    }

    /** Disabled colour of a list: the secondary (else primary, else accent) colour at 38%. */
    public static int resolveColor(Integer primary, Integer accent, Integer secondary) {
        return withAlpha(firstColor(secondary, primary, accent != null ? accent : 0xDE000000), 0x61);
    }

    /** Disabled colour: the text (else base, else accent) colour at 38%. */
    public static int computeDisableColor(Integer base, Integer accent, Integer text) {
        return withAlpha(firstColor(text, base, accent != null ? accent : 0xDE000000), 0x61);
    }

    // ---------------------------------------------------------------------------------------------
    // Styled text
    // ---------------------------------------------------------------------------------------------

    public static CharSequence colorText(CharSequence text, int color) {
        android.text.SpannableString span = new android.text.SpannableString(text == null ? "" : text);
        span.setSpan(new android.text.style.ForegroundColorSpan(color), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence colorizeText(CharSequence text, int color) {
        return colorText(text, color);
    }

    public static CharSequence getColoredString(CharSequence text, int color) {
        return colorText(text, color);
    }

    public static CharSequence highlight(CharSequence text) {
        android.text.SpannableString span = new android.text.SpannableString(text == null ? "" : text);
        span.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence styleTitle(CharSequence text) {
        return highlight(text);
    }

    /** A small label in italics. */
    public static CharSequence styleLabel(CharSequence text) {
        android.text.SpannableString span = new android.text.SpannableString(text == null ? "" : text);
        span.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new android.text.style.RelativeSizeSpan(0.85f), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /** A status line under a list, in the accent colour. */
    public static CharSequence applyLabelStyle(CharSequence text) {
        return colorText(text, getAccentColor(getAppContext()));
    }

    /** Adds a declaration to a CSS declaration block ("a: b;"), separated by a space. */
    public static String appendStyle(String style, String declaration) {
        if (style == null || style.trim().length() == 0) {
            return declaration;
        }
        String trimmed = style.trim();
        return trimmed.endsWith(";") ? trimmed + " " + declaration : trimmed + "; " + declaration;
    }

    // ---------------------------------------------------------------------------------------------
    // Tinting edit fields
    // ---------------------------------------------------------------------------------------------

    /** Colours the text cursor of the field (API 29+ sets it directly, older ones keep theirs). */
    public static void setCursorColor(android.widget.TextView view, int color) {
        if (view == null) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            android.graphics.drawable.Drawable cursor = view.getTextCursorDrawable();
            if (cursor != null) {
                cursor = androidx.core.graphics.drawable.DrawableCompat.wrap(cursor.mutate());
                androidx.core.graphics.drawable.DrawableCompat.setTint(cursor, color);
                view.setTextCursorDrawable(cursor);
            }
        }
        view.setHighlightColor(withAlpha(color, 0x66));
    }

    public static void setCursorTint(android.widget.TextView view, int color) {
        setCursorColor(view, color);
    }

    public static void tintCursor(android.widget.TextView view, int color) {
        setCursorColor(view, color);
    }

    /** Text, hint (at 54%), cursor and underline in the colour; nothing while it is null. */
    public static void tintEditText(android.widget.TextView view, Integer color) {
        if (view == null || color == null) {
            return;
        }
        view.setTextColor(color);
        view.setHintTextColor(withAlpha(color, 0x8A));
        setCursorColor(view, color);
        androidx.core.view.ViewCompat.setBackgroundTintList(view, android.content.res.ColorStateList.valueOf(color));
    }

    public static void setEditTextColor(android.widget.TextView view, Integer color) {
        tintEditText(view, color);
    }

    // ---------------------------------------------------------------------------------------------
    // Network and store
    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && (info.getType() == android.net.ConnectivityManager.TYPE_WIFI
                || info.getType() == android.net.ConnectivityManager.TYPE_ETHERNET);
    }

    /** Opens the app's store page (market link, else the web page). */
    public static void openStoreLink(android.app.Activity activity, String packageName, String referrer) {
        String query = "id=" + packageName + (referrer == null || referrer.length() == 0 ? "" : "&referrer=" + referrer);
        try {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("market://details?" + query)));
        } catch (android.content.ActivityNotFoundException e) {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?" + query)));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Site settings values
    // ---------------------------------------------------------------------------------------------

    /** Adds the items of the text (separated by commas, semicolons, spaces or new lines), trimmed. */
    public static void splitInto(java.util.Set<String> target, String text) {
        if (target == null || text == null) {
            return;
        }
        for (String item : text.split("[,;\\s]+")) {
            if (item.length() > 0) {
                target.add(item);
            }
        }
    }

    /** A referer is kept beside its download link when it is set and is another address. */
    public static boolean shouldKeepReferer(String uri, String referer) {
        return referer != null && referer.trim().length() > 0 && !referer.trim().equals(uri == null ? null : uri.trim());
    }

    /** Set when the site settings table changed; the kept site settings are read again then. */
    static volatile boolean siteSettingsDirty = true;

    public static void markSiteSettingsDirty(boolean dirty) {
        siteSettingsDirty = dirty;
    }

    public static void notifySiteSettingsChanged(boolean changed) {
        if (changed) {
            markSiteSettingsDirty(true);
        }
    }

    /** Reports one site setting removed from the store: the kept settings are read again. */
    public static void deleteRecord(WebsiteSettingsInfo info) {
        notifySiteSettingsChanged(info != null);
    }

    /** The kept site settings (read from the store, indexed by domain), or null before the first read. */
    static volatile WebsiteSettingsIndex siteSettingsIndex;

    /**
     * The site settings of the store, indexed by domain. They are read again when a change marked
     * them dirty or when reload is asked. A stored "use for subdomains" choice marks the entry so
     * the index also answers for the subdomains of its domain.
     */
    public static WebsiteSettingsIndex getSiteSettingsIndex(boolean reload) {
        WebsiteSettingsIndex index = siteSettingsIndex;
        if (index == null || reload || siteSettingsDirty) {
            synchronized (DownloadUtils.class) {
                index = siteSettingsIndex;
                if (index == null || reload || siteSettingsDirty) {
                    siteSettingsDirty = false;
                    index = new WebsiteSettingsIndex(true);
                    for (WebsiteSettingsInfo info : DownloadStore.getInstance().getWebsiteSettings().values()) {
                        info.setEnabled(info.isFlag0());
                        index.add(info);
                    }
                    siteSettingsIndex = index;
                }
            }
        }
        return index;
    }

    /** Every stored site setting by its id. */
    public static Map<Long, WebsiteSettingsInfo> getAllSettings(boolean reload) {
        return getSiteSettingsIndex(reload).getInfos();
    }

    /** The settings stored for exactly this domain, or null. */
    public static WebsiteSettingsInfo findSettings(String domain) {
        if (domain == null || domain.length() == 0) {
            return null;
        }
        for (WebsiteSettingsInfo info : getSiteSettingsIndex(false).getInfos().values()) {
            if (domain.equalsIgnoreCase(info.getTitle())) {
                return info;
            }
        }
        return null;
    }

    /** The settings stored for exactly this domain, read again from the store first when reload is set. */
    public static WebsiteSettingsInfo loadSettings(String domain, boolean reload) {
        if (reload) {
            getSiteSettingsIndex(true);
        }
        return findSettings(domain);
    }

    /**
     * The settings that apply to the domain: its own, else those of a parent domain that are used
     * for subdomains, else a wildcard entry ("example.*").
     */
    public static WebsiteSettingsInfo getWebsiteSettings(String domain) {
        if (domain == null || domain.length() == 0) {
            return null;
        }
        return getSiteSettingsIndex(false).find(domain.toLowerCase(), true);
    }

    /**
     * Whether the page's site is trusted: its site settings (own, parent domain's or wildcard's)
     * turn ad blocking off for it (flag1 0, the whitelist mark).
     */
    public static boolean isTrustedSite(String url) {
        try {
            String host = DownloadUtils.getHost(url);
            if (host == null || host.length() == 0) {
                return false;
            }
            WebsiteSettingsInfo info = getWebsiteSettings(host);
            return info != null && info.getFlag1() == 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Stores the settings of one site; settings with nothing set are deleted from the store. The
     * kept settings are read again on the next lookup.
     */
    public static void saveSettings(WebsiteSettingsInfo info) throws Exception {
        DownloadStore.getInstance().saveWebsiteSettings(java.util.Collections.singletonList(info));
        markSiteSettingsDirty(true);
    }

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

    /**
     * The store referrer for openMarket from a banner's tracking parameters
     * ("utm_source=x&utm_medium=y..."): openMarket puts "utm_source=" in front itself, so a leading
     * one is dropped; null or empty gives null.
     */
    public static String toMarketSource(String tracking) {
        if (TextUtils.isEmpty(tracking)) {
            return null;
        }
        String value = tracking.trim();
        if (value.toLowerCase(Locale.US).startsWith("utm_source=")) {
            value = value.substring("utm_source=".length());
        }
        return value;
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
                Class.forName("com.arthenica.mobileffmpeg.Config", true, DownloadUtils.class.getClassLoader());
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
     * The DASH parser's track options (main track, AAC audio, one combined variant per audio
     * track): each needs FFmpeg (to convert or mux), so this is whether FFmpeg is there.
     */
    public static boolean isFeatureEnabled(boolean recheck) {
        return isFfmpegAvailable(recheck);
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
                                                      String userAgent, String defaultName, String httpVersion, String referer, boolean useCustomClient,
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
            if (!TextUtils.isEmpty(userAgent)) {
                requestHeaders.put("User-Agent", userAgent);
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
            return adBlock != null && adBlock.getDownloadResponse(false, -1, null, link, true).isBlocked();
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

    /** Writes the download's row again (DownloadStore.updateInfo; updateID as there). */
    public static void saveInfo(Context context, DownloadInfo info, boolean updateID) {
        DownloadManager.getInstance().getStore().updateInfo(info, updateID);
    }

    // ------------------------------------------------------------------ remote config (CheckAppVersion)

    /** The entries of the last remote config read (fetchMap), the banner lists left out. */
    private static final HashMap<String, String> remoteSettings = new HashMap<>();

    /** The folders the sync work writes to (filter lists, the app folder), made when missing. */
    public static void prepareEnvironment() {
        Context context = getAppContext();
        if (context != null) {
            getFilterDirectory();
            getSettings(context).getAppDirectory();
        }
    }

    /**
     * The remote config for this app version, read at most once a day ("server_check_day") from
     * the address in the "idm_pref_config_url" setting; empty when no address is set, it was read
     * today already, or the server gave no answer.
     */
    public static Map<String, String> fetchBannerConfig(Context context, int versionCode) throws Exception {
        AppSettings settings = getSettings(context);
        String url = settings.getString("idm_pref_config_url", "");
        long today = currentDayMillis();
        if (isEmpty(url) || settings.getLong("server_check_day", 0L) == today) {
            return new HashMap<>();
        }
        String text = fetchText(url + (url.indexOf('?') < 0 ? "?" : "&") + "v=" + versionCode);
        if (isEmpty(text)) {
            return new HashMap<>();
        }
        Map<String, String> map = fetchMap(context, versionCode, text);
        settings.persistLong("server_check_day", today);
        return map;
    }

    /**
     * A remote config text (a JSON object) as a map of its entries' text. Entries named srv_*
     * with a number (server versions, such as srv_1dmfv) are kept in the version store; the other
     * entries but the banner lists are kept for getDownloadRequest. Bad text throws.
     */
    public static Map<String, String> fetchMap(Context context, int versionCode, String data) {
        com.google.gson.JsonObject object = new com.google.gson.JsonParser().parse(data).getAsJsonObject();
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, com.google.gson.JsonElement> entry : object.entrySet()) {
            com.google.gson.JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) continue;
            map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        synchronized (remoteSettings) {
            remoteSettings.clear();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("srv_")) {
                    try {
                        getVersionPrefs(context).putInt(key, Integer.parseInt(entry.getValue().trim()));
                    } catch (NumberFormatException ignored) {
                    }
                } else if (!key.equals("b_i_list") && !key.equals("b_e_list") && !key.equals("b_d_list") && !key.equals("b_r_list")) {
                    remoteSettings.put(key, entry.getValue());
                }
            }
        }
        return map;
    }

    /** The settings the last remote config carried (see fetchMap); empty when none was read. */
    public static DownloadRequest getDownloadRequest(Context context) {
        synchronized (remoteSettings) {
            return new DownloadRequest(new HashMap<>(remoteSettings));
        }
    }

    /**
     * Whether the server knows a newer app version than versionCode ("srv_app_version" of the
     * remote config), so that a fetched update file is still wanted; latest gets that version.
     */
    public static boolean isAlreadyFetched(Context context, int versionCode, AtomicInteger latest) {
        int version = getVersionPrefs(context).getInt("srv_app_version", 0);
        latest.set(version);
        return version > versionCode;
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

    /** The address of MEGA's public API (a test points it at its own server). */
    public static String megaApiUrl = "https://g.api.mega.co.nz/cs";

    /**
     * The files behind the MEGA file and folder links found in links (one entry per file, each with
     * the address its encrypted data is downloaded from, its name, size and the hex AES key and IV
     * that decrypt it; files of a folder carry their path inside it as folder name). All come from
     * MEGA's public API; a link that can't be read is left out. cancelled, when set, stops before
     * the next link.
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
                org.json.JSONObject res = megaApi("[{\"a\":\"g\",\"g\":1,\"p\":\"" + m.group(1) + "\"}]", null);
                if (res == null || !res.has("g")) {
                    continue;
                }
                String name = megaName(res.optString("at"), aesKey);
                list.add(new app.download.mega.CryptoInfo(res.getString("g"), name != null ? name : m.group(1),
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
            org.json.JSONObject file = megaApi("[{\"a\":\"g\",\"g\":1,\"n\":\"" + node.optString("h") + "\"}]", handle);
            if (file == null || !file.has("g")) {
                continue;
            }
            app.download.mega.CryptoInfo entry = new app.download.mega.CryptoInfo(file.getString("g"),
                    names.get(node.optString("h")), node.optLong("s", -1), DownloadUtils.toHex(aesKey), DownloadUtils.toHex(iv));
            entry.folderName = path.toString();
            list.add(entry);
        }
    }

    /** One request to MEGA's public API; the first result object, or null for an error code. */
    private static org.json.JSONObject megaApi(String body, String folderHandle) throws Exception {
        String url = megaApiUrl + "?id=" + (System.nanoTime() & 0xffffff)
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
        stream.setFileName(TextUtils.isEmpty(defaultName) ? guessFileName(url, null, null, null) : defaultName);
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

    // ---------------------------------------------------------------------------------------
    // Strings: emptiness and equality
    // ---------------------------------------------------------------------------------------

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isEmptyString(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isEmptyCharSequence(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isEmptyValue(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNonEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True for null, "" and text of whitespace only. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isNullOrBlank(CharSequence s) {
        return isBlank(s);
    }

    /** Null-safe, case-sensitive equality of two strings; two nulls are equal. */
    public static boolean stringEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when value equals (null-safe, case-sensitive) one of the other values. */
    public static boolean stringEquals(String value, String first, String second, String... more) {
        if (stringEquals(value, first) || stringEquals(value, second)) return true;
        return more != null && equalsAny(value, more);
    }

    public static boolean areEqual(String a, String b) {
        return stringEquals(a, b);
    }

    public static boolean areStringsEqual(String a, String b) {
        return stringEquals(a, b);
    }

    public static boolean isEqual(String a, String b) {
        return stringEquals(a, b);
    }

    public static boolean isSameString(String a, String b) {
        return stringEquals(a, b);
    }

    /** Null-safe equality of the text of two char sequences (String, StringBuilder, Editable). */
    public static boolean isSameValue(CharSequence a, CharSequence b) {
        if (a == null || b == null) return a == b;
        return a.toString().equals(b.toString());
    }

    /** Search text equality: surrounding spaces and case do not matter; null equals "". */
    public static boolean isSameQuery(String a, String b) {
        return nullToEmpty(a).trim().equalsIgnoreCase(nullToEmpty(b).trim());
    }

    public static boolean isSameSearch(String a, String b) {
        return isSameQuery(a, b);
    }

    /** Null-safe, case-insensitive equality of file names. */
    public static boolean isSameName(String a, String b) {
        if (a == null || b == null) return a == b;
        return a.equalsIgnoreCase(b);
    }

    public static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    /** True when value equals any of the candidates (null-safe). */
    public static boolean equalsAny(String value, String... candidates) {
        if (candidates == null) return false;
        for (String c : candidates) {
            if (stringEquals(value, c)) return true;
        }
        return false;
    }

    public static boolean equalsAny(int value, int... candidates) {
        if (candidates == null) return false;
        for (int c : candidates) {
            if (value == c) return true;
        }
        return false;
    }

    /** Case-insensitive match of value against any candidate. */
    public static boolean isEqualToAny(String value, String[] candidates) {
        if (value == null || candidates == null) return false;
        for (String c : candidates) {
            if (value.equalsIgnoreCase(c)) return true;
        }
        return false;
    }

    /** True when value equals, ignoring case, one of the candidates. */
    public static boolean matchesAny(String value, String... candidates) {
        return isEqualToAny(value, candidates);
    }

    public static boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null) return false;
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** True when text contains, ignoring case, any of the non-empty parts. */
    public static boolean containsAny(String text, String... parts) {
        if (text == null || parts == null) return false;
        for (String p : parts) {
            if (!isEmpty(p) && containsIgnoreCase(text, p)) return true;
        }
        return false;
    }

    /** True when text ends, ignoring case, with any of the suffixes. */
    public static boolean endsWithAny(String text, String... suffixes) {
        if (text == null || suffixes == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String s : suffixes) {
            if (s != null && lower.endsWith(s.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** True when text ends with suffix, ignoring case. */
    public static boolean hasSuffix(String text, String suffix) {
        return text != null && suffix != null && text.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT));
    }

    public static int countChar(String text, char c) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) n++;
        }
        return n;
    }

    public static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** True for a non-empty text of decimal digits, with an optional leading minus sign. */
    public static boolean isInteger(String s) {
        if (isEmpty(s)) return false;
        int i = s.charAt(0) == '-' ? 1 : 0;
        if (i == s.length()) return false;
        for (; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isNumeric(String s) {
        return isInteger(s);
    }

    // ---------------------------------------------------------------------------------------
    // Strings: defaults
    // ---------------------------------------------------------------------------------------

    /** value when it is not empty, else fallback. */
    public static String orDefault(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }

    public static String valueOrDefault(String value, String fallback) {
        return orDefault(value, fallback);
    }

    public static String defaultIfEmpty(String value, String fallback) {
        return orDefault(value, fallback);
    }

    public static String withFallback(String value, String fallback) {
        return orDefault(value, fallback);
    }

    public static CharSequence orDefaultValue(CharSequence value, CharSequence fallback) {
        return isEmpty(value) ? fallback : value;
    }

    public static String defaultIfBlank(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    /** The first value that is not empty, or "" when none is. */
    public static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (!isEmpty(v)) return v;
        }
        return "";
    }

    /** a when not null, else b. */
    public static <T> T firstNonNull(T a, T b) {
        return a != null ? a : b;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String safeToString(CharSequence s) {
        return s == null ? "" : s.toString();
    }

    public static CharSequence getTitleOrDefault(CharSequence title, CharSequence fallback) {
        return isEmpty(title) ? fallback : title;
    }

    public static CharSequence getHintOrDefault(CharSequence hint, CharSequence fallback) {
        return isEmpty(hint) ? fallback : hint;
    }

    public static CharSequence getSummaryOrDefault(CharSequence summary, CharSequence fallback) {
        return isEmpty(summary) ? fallback : summary;
    }

    // ---------------------------------------------------------------------------------------
    // Strings: trimming, prefixes and suffixes
    // ---------------------------------------------------------------------------------------

    /** Removes every trailing repetition of suffix: trimEnd("a//", "/") gives "a". */
    public static String trimEnd(String text, String suffix) {
        if (text == null || isEmpty(suffix)) return text;
        while (text.endsWith(suffix)) {
            text = text.substring(0, text.length() - suffix.length());
        }
        return text;
    }

    /** Removes every leading repetition of prefix (trimLeading's rule). */
    public static String trimStart(String text, String prefix) {
        return trimLeading(text, prefix);
    }

    public static String trimSuffix(String text, String suffix) {
        return trimEnd(text, suffix);
    }

    public static String stripSuffix(String text, String suffix) {
        return trimEnd(text, suffix);
    }

    public static String stripTrailing(String text, String suffix) {
        return trimEnd(text, suffix);
    }

    public static String trimTrailing(String text, String suffix) {
        return trimEnd(text, suffix);
    }

    public static String trimSlashesEnd(String text, String slash) {
        return trimEnd(text, slash);
    }

    public static String stripTrailingDots(String text, String dot) {
        return trimEnd(text, dot);
    }

    /** Removes leading and trailing repetitions of the separator: "//a/b/" gives "a/b". */
    public static String trimSlashes(String text, String slash) {
        return trimStart(trimEnd(text, slash), slash);
    }

    /** Adds suffix unless text already ends with it. */
    public static String withSuffix(String text, String suffix) {
        if (text == null) return null;
        return suffix == null || text.endsWith(suffix) ? text : text + suffix;
    }

    /** Adds suffix unless text already ends with it, ignoring case: ("a.MP4", ".mp4") stays. */
    public static String appendSuffix(String text, String suffix) {
        if (text == null || suffix == null) return text;
        return hasSuffix(text, suffix) ? text : text + suffix;
    }

    public static String appendSeparator(String text, String separator) {
        return withSuffix(text == null ? null : text.trim(), separator);
    }

    /** The part of text before the first separator, or all of text when it has none. */
    public static String substringBefore(String text, String separator) {
        if (text == null || isEmpty(separator)) return text;
        int i = text.indexOf(separator);
        return i < 0 ? text : text.substring(0, i);
    }

    public static String replaceLineBreaks(String text) {
        return text == null ? null : text.replaceAll("\\r\\n|\\r|\\n", " ");
    }

    /** text with every line break (\r\n, \r or \n) replaced by with. */
    public static String replaceLineBreaks(String text, String with) {
        return text == null ? null : text.replaceAll("\\r\\n|\\r|\\n", java.util.regex.Matcher.quoteReplacement(with));
    }

    // ---------------------------------------------------------------------------------------
    // Parsing numbers
    // ---------------------------------------------------------------------------------------

    /** Parses a whole number from text (surrounding spaces ignored); fallback when it can't. */
    public static int parseInt(CharSequence text, int fallback) {
        if (text == null) return fallback;
        try {
            return Integer.parseInt(text.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static int parseInt(CharSequence text) {
        return parseInt(text, 0);
    }

    public static long parseLong(CharSequence text, long fallback) {
        if (text == null) return fallback;
        try {
            return Long.parseLong(text.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static long parseLong(CharSequence text) {
        return parseLong(text, 0L);
    }

    public static double parseDouble(CharSequence text, double fallback) {
        if (text == null) return fallback;
        try {
            double d = Double.parseDouble(text.toString().trim());
            return Double.isNaN(d) ? fallback : d;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static double parseDouble(CharSequence text) {
        return parseDouble(text, 0d);
    }

    public static int parseIntOrDefault(CharSequence text, int fallback) {
        return parseInt(text, fallback);
    }

    /** A spinner's tag (an Integer, or a number as text) as an int; fallback when it is neither. */
    public static int parseIntOrDefault(Object value, int fallback) {
        return toInt(value, fallback);
    }

    public static int parseIntOr(CharSequence text, int fallback) {
        return parseInt(text, fallback);
    }

    public static int parseIntSafe(CharSequence text) {
        return parseInt(text, 0);
    }

    public static int parseIntValue(CharSequence text) {
        return parseInt(text, 0);
    }

    public static long parseLongOrDefault(CharSequence text, long fallback) {
        return parseLong(text, fallback);
    }

    /** A typed number, at least min; min when the text is no number. Long, so a long entry can't wrap. */
    public static long parseClamped(CharSequence text, int min) {
        return Math.max(parseLong(text, min), (long) min);
    }

    /** Number of a value that may be an Integer/Number, or text holding a number; else fallback. */
    public static int toInt(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof CharSequence) return parseInt((CharSequence) value, fallback);
        return fallback;
    }

    public static int toInt(String value) {
        return parseInt(value, 0);
    }

    public static int toIntOr(Object value, int fallback) {
        return toInt(value, fallback);
    }

    public static int parseCategory(Object value, int fallback) {
        return toInt(value, fallback);
    }

    public static int getSpinnerValue(Object value, int fallback) {
        return toInt(value, fallback);
    }

    public static long toLong(String value) {
        return parseLong(value, 0L);
    }

    public static double toDouble(String value) {
        return parseDouble(value, 0d);
    }

    /** Numeric id from text such as a file name "12.json" or "12": the leading digits; -1 when none. */
    public static int parseId(String text) {
        if (text == null) return -1;
        String t = text.trim();
        int end = 0;
        while (end < t.length() && Character.isDigit(t.charAt(end))) end++;
        return end == 0 ? -1 : parseInt(t.substring(0, end), -1);
    }

    /** "0,1,3" to {0, 1, 3}; parts that are no number are skipped; empty text gives an empty array. */
    public static Integer[] parseIntArray(String text) {
        List<Integer> out = new ArrayList<>();
        if (!isBlank(text)) {
            for (String part : text.split(",")) {
                try {
                    out.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out.toArray(new Integer[0]);
    }

    /** "1,2,3" to a list of longs; null for empty text; a part that is no number counts as 0. */
    public static List<Long> parseLongs(String text) {
        if (isBlank(text)) return null;
        String[] parts = text.split(",");
        List<Long> out = new ArrayList<>(parts.length);
        for (String part : parts) out.add(parseLong(part, 0L));
        return out;
    }

    /** "1,2,3" to a long array; null for empty text; a part that is no number counts as 0. */
    public static long[] parseProgress(String text) {
        List<Long> list = parseLongs(text);
        if (list == null) return null;
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Numbers
    // ---------------------------------------------------------------------------------------

    private static final Random RANDOM = new Random();

    /** A random number from min up to max, both included. */
    public static int randomInt(int min, int max) {
        if (max <= min) return min;
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static int randomPort(int min, int max) {
        return randomInt(min, max);
    }

    /** value rounded half up to the given number of decimals. */
    public static double roundTo(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return new java.math.BigDecimal(Double.toString(value)).setScale(Math.max(0, decimals), java.math.RoundingMode.HALF_UP).doubleValue();
    }

    private static DecimalFormat decimalFormat(int decimals) {
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) pattern.append('#');
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(java.math.RoundingMode.HALF_UP);
        return format;
    }

    /** A percentage with up to the given decimals and no trailing zeros: (12.345, 1) gives "12.3". */
    public static String formatPercent(float percent, int decimals) {
        return decimalFormat(decimals).format(percent);
    }

    /**
     * A size entered in the grabber's filter fields, for putting back in them: whole numbers
     * without decimals ("12"), others with up to two ("1.5"); with grouping false no separators.
     */
    public static String formatDecimal(double value, boolean plain) {
        DecimalFormat format = decimalFormat(2);
        format.setGroupingUsed(!plain);
        return format.format(value);
    }

    // ---------------------------------------------------------------------------------------
    // Sizes and speeds
    // ---------------------------------------------------------------------------------------

    private static final String UNITS = "KMGTPE";

    /**
     * A count with unit letters (K, M, G ...) before suffix and exactly decimals digits: step 1000
     * with si, else 1024. A value that rounds up to a whole next unit is shown in that unit.
     */
    private static String formatUnits(boolean si, long count, int decimals, String suffix) {
        if (count < 0L) count = 0L;
        int unit = si ? 1000 : 1024;
        String pattern = "%." + Math.max(0, decimals) + "f";
        double value = count;
        int exp = 0;
        while (value >= unit && exp < UNITS.length()) {
            value /= unit;
            exp++;
        }
        if (exp > 0 && exp < UNITS.length() && Double.parseDouble(String.format(Locale.US, pattern, value)) >= unit) {
            value /= unit;
            exp++;
        }
        if (exp == 0) return count + " " + suffix;
        return String.format(Locale.US, pattern, value) + " " + UNITS.charAt(exp - 1) + suffix;
    }

    /**
     * A byte count with two decimals at most, as in the "done/total" progress text. The flag and
     * the units are formatSize's (speed: whole B and KB).
     */
    public static String formatBytes(boolean speed, long bytes) {
        return formatSize(speed, bytes, 2);
    }

    /** A rate in bytes per second, without the "/s" that callers add (formatSize's rule). */
    public static String formatSpeed(boolean speed, long bytesPerSecond, int decimals) {
        return formatSize(speed, bytesPerSecond, decimals);
    }

    public static String formatRate(boolean speed, long bytesPerSecond, int decimals) {
        return formatSpeed(speed, bytesPerSecond, decimals);
    }

    public static String formatSpeedValue(boolean speed, long bytesPerSecond) {
        return formatSpeed(speed, bytesPerSecond, 2);
    }

    /**
     * A media bit rate: as formatSize, but counted in bits ("b"); unit, when given, replaces the
     * chosen unit letters. bits false means the value is in bytes and is shown as bits.
     */
    public static String formatBitrate(boolean si, long value, int decimals, String unit, boolean bits) {
        long count = bits ? value : value * 8L;
        String text = formatUnits(si, count, decimals, "b");
        if (!isEmpty(unit)) {
            int end = text.length();
            while (end > 0 && !Character.isDigit(text.charAt(end - 1))) end--;
            text = text.substring(0, end) + unit;
        }
        return text;
    }

    /** Download limits are KiB/s from 8 up to (not including) 10240; upload limits from 1. */
    private static final int SPEED_UNLIMITED = 10240;

    /**
     * Speed seek bar position to a limit in KiB/s: download steps of 8 KiB/s from 8 (position 0),
     * upload steps of 1 KiB/s from 1. The last position (1279 for download, 10239 for upload)
     * gives 10240, which counts as no limit.
     */
    public static int progressToSpeed(int progress, boolean upload) {
        if (progress < 0) progress = 0;
        int speed = upload ? progress + 1 : (progress + 1) * 8;
        return Math.min(speed, SPEED_UNLIMITED);
    }

    /** A limit in KiB/s to its speed seek bar position; no limit (0, or 10240 and more) is the last position. */
    public static int speedToProgress(int speed, boolean upload) {
        int min = upload ? 1 : 8;
        if (speed < min || speed >= SPEED_UNLIMITED) speed = SPEED_UNLIMITED;
        return upload ? speed - 1 : speed / 8 - 1;
    }

    public static int toSpeedLimit(int progress, boolean upload) {
        return progressToSpeed(progress, upload);
    }

    public static int toLimit(int progress, boolean upload) {
        return progressToSpeed(progress, upload);
    }

    public static int toProgress(int speed, boolean upload) {
        return speedToProgress(speed, upload);
    }

    public static int computeProgress(int speed, boolean upload) {
        return speedToProgress(speed, upload);
    }

    public static int getProgressValue(int speed, boolean upload) {
        return speedToProgress(speed, upload);
    }

    public static int calculatePercent(int speed, boolean upload) {
        return speedToProgress(speed, upload);
    }

    /** A speed seek bar position as text, such as "512 KB/s". */
    public static String formatSpeed(android.content.Context context, int progress, boolean upload) {
        return formatSize(true, progressToSpeed(progress, upload) * 1024L, 2) + "/s";
    }

    public static String formatSpeedLimit(android.content.Context context, int progress, boolean upload) {
        return formatSpeed(context, progress, upload);
    }

    /**
     * Speed preferences (SeekPreference with isKbps) store a position. Linear ones hold the KiB/s
     * figure itself (0 = no limit); the others use the speed seek bar steps.
     */
    public static int valueToKbps(int value, boolean linear) {
        if (linear) return Math.max(0, value);
        return progressToSpeed(value, false);
    }

    /** A typed KiB/s figure to the position that valueToKbps turns back into it. */
    public static int valueFromKbps(int kbps, boolean linear) {
        if (linear) return Math.max(0, kbps);
        return speedToProgress(kbps, false);
    }

    /** The KiB/s figure of a speed preference as text: "∞" when it sets no limit. */
    public static String formatKbps(android.content.Context context, int value, boolean linear) {
        int kbps = valueToKbps(value, linear);
        if (kbps <= 0 || (!linear && kbps >= SPEED_UNLIMITED)) return "\u221e";
        return formatSize(true, kbps * 1024L, 2) + "/s";
    }

    // ---------------------------------------------------------------------------------------
    // Gson
    // ---------------------------------------------------------------------------------------

    private static volatile Gson gson;

    /** One shared Gson for all fields (DownloadInfo, themes, headers, maps); null values left out. */
    public static Gson getGson() {
        if (gson == null) {
            synchronized (DownloadUtils.class) {
                if (gson == null) gson = new GsonBuilder().disableHtmlEscaping().create();
            }
        }
        return gson;
    }

    /** Thread progress fractions as stored in the thread_percents column: "0.5,1.0,0.25". */
    public static String serialize(Collection<Float> values) {
        return joinFloats(values);
    }

    /** A list of floats as "1.0,2.5". */
    public static String joinFloats(Collection<Float> values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (Float f : values) {
                if (sb.length() > 0) sb.append(',');
                sb.append(f);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Dates and calendars
    // ---------------------------------------------------------------------------------------

    /** Time stamp used in export file names (FILE_DATE_FORMAT, under the name some exports use). */
    public static final SimpleDateFormat dateFormat = FILE_DATE_FORMAT;

    /** Set to the time the user chose to exit; the service kills the process 3 s after it. */
    public static final java.util.concurrent.atomic.AtomicLong exitTime = new java.util.concurrent.atomic.AtomicLong(0L);

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static Calendar toCalendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public static Calendar getCalendar(long millis) {
        return toCalendar(millis);
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    /** Midnight at the start of the given day (month 0-based, as date pickers give it). */
    public static Calendar createCalendar(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Start of the calendar's day with startOfDay, else its last millisecond. */
    public static long getMillis(Calendar calendar, boolean startOfDay) {
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (!startOfDay) {
            c.add(Calendar.DAY_OF_YEAR, 1);
            return c.getTimeInMillis() - 1L;
        }
        return c.getTimeInMillis();
    }

    /** Midnight at the start of the day of millis. */
    public static long dayMillis(long millis) {
        return getMillis(toCalendar(millis), true);
    }

    public static long currentDayMillis() {
        return dayMillis(System.currentTimeMillis());
    }

    /** The device's date-and-time format (short date, short time). */
    public static java.text.DateFormat getDateFormat(android.content.Context context) {
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
    }

    /** A date with time ("yyyy-MM-dd HH:mm"), or without (withTime false); "-" for no date (0 or less). */
    public static String formatDate(long millis, boolean withTime) {
        if (millis <= 0L) return "-";
        return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    /** True when type is one of the allowed interval types (H, D, W). */
    public static boolean isValidIntervalType(String type, String... allowed) {
        return type != null && equalsAny(type, allowed);
    }

    /** Minutes after midnight as "HH:mm": 870 gives "14:30". */
    public static String formatTime(int minutesOfDay) {
        int m = ((minutesOfDay % 1440) + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    /** A duration in seconds as "1d 2h", "1h 5m", "3m 20s" or "45s". */
    public static String formatTime(double seconds) {
        return formatDuration(seconds);
    }

    private static String formatDuration(double seconds) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0) return "\u221e";
        long s = (long) Math.ceil(seconds);
        long d = s / 86400L, h = (s % 86400L) / 3600L, m = (s % 3600L) / 60L, sec = s % 60L;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + sec + "s";
        return sec + "s";
    }

    /** Time left in seconds, as formatTime(double). */
    public static String formatRemaining(double seconds) {
        return formatDuration(seconds);
    }

    /** Elapsed seconds as "m:ss", or "h:mm:ss" with withHours or from an hour on (formatDuration). */
    public static String formatElapsed(double seconds, boolean withHours) {
        return formatDuration(Double.isNaN(seconds) ? 0d : seconds, withHours, false);
    }

    // ---------------------------------------------------------------------------------------
    // Text for screens
    // ---------------------------------------------------------------------------------------

    /** A string resource filled with args; args that carry styling (spans) keep it. */
    public static CharSequence getFormattedString(android.content.Context context, int resId, Object... args) {
        String template = context.getString(resId);
        boolean styled = false;
        if (args != null) {
            for (Object a : args) {
                if (a instanceof android.text.Spanned) styled = true;
            }
        }
        if (!styled) return String.format(template, args);
        // Spanned args: every %s / %n$s is replaced by the arg itself, keeping its spans.
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%(\\d+\\$)?s").matcher(template);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            int index = m.group(1) != null ? Integer.parseInt(m.group(1).substring(0, m.group(1).length() - 1)) - 1 : next++;
            if (args != null && index < args.length && args[index] != null) {
                Object a = args[index];
                out.append(a instanceof CharSequence ? (CharSequence) a : String.valueOf(a));
            }
            last = m.end();
        }
        out.append(template, last, template.length());
        return out;
    }

    public static CharSequence formatString(android.content.Context context, int resId, Object... args) {
        return getFormattedString(context, resId, args);
    }

    /** A string resource whose arguments (string resources too) are shown in bold. */
    public static CharSequence makeBoldString(android.content.Context context, int mainResId, int... argResIds) {
        Object[] args = new Object[argResIds == null ? 0 : argResIds.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = bold(context.getString(argResIds[i]));
        }
        return getFormattedString(context, mainResId, args);
    }

    private static CharSequence bold(CharSequence text) {
        android.text.SpannableString span = new android.text.SpannableString(text == null ? "" : text);
        span.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /** Text of a string resource that holds HTML markup, rendered. */
    public static CharSequence formatHtml(String html) {
        if (html == null) return "";
        return android.text.Html.fromHtml(html);
    }

    /** A hint note under a label: rendered HTML in italics. */
    public static CharSequence formatHint(String text) {
        android.text.SpannableString span = new android.text.SpannableString(formatHtml(text));
        span.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * A label shown inside parentheses after a title: its first letter lower-cased unless the
     * label starts with an acronym ("Dynamic" gives "dynamic", "HTTP only" stays).
     */
    public static String formatLabel(String label) {
        if (isEmpty(label)) return label;
        if (label.length() > 1 && Character.isUpperCase(label.charAt(1))) return label;
        return Character.toLowerCase(label.charAt(0)) + label.substring(1);
    }

    public static String normalizeLabel(String label) {
        return formatLabel(label);
    }

    /** The grabber's recursion level, in bold. */
    public static CharSequence formatLevel(String level) {
        return bold(level);
    }

    /** A file name in a dialog's text, in bold. */
    public static CharSequence formatName(String name) {
        return bold(name == null ? "" : name);
    }

    public static CharSequence toDisplayName(String name) {
        return formatName(name);
    }

    /** "Save as" label followed by a note in the given colour. */
    public static CharSequence formatSaveAs(String label, String note, int color) {
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder(label == null ? "" : label);
        int start = out.length();
        out.append(note == null ? "" : note);
        out.setSpan(new android.text.style.ForegroundColorSpan(color), start, out.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    /** An exception's message for a log line, else its toString. */
    public static String formatError(String message, String fallback) {
        return isEmpty(message) ? fallback : message;
    }

    /** "1.5MB/3.0MB (50%)"; without the percentage while the total is unknown. */
    public static String formatProgressBytes(android.content.Context context, long done, long total) {
        return formatProgress(context, done, total, 2);
    }

    public static String formatProgress(android.content.Context context, long done, long total, int decimals) {
        if (total <= 0L) return formatSize(false, done, decimals);
        long percent = Math.min(100L, Math.max(0L, done * 100L / total));
        return formatSize(false, Math.min(done, total), decimals) + "/" + formatSize(false, total, decimals) + " (" + percent + "%)";
    }

    /**
     * The notification's progress of all running downloads: the percentage, then the bytes done
     * of the known total when there is one ("45% (1.5MB/3.0MB)").
     */
    public static String formatProgress(android.content.Context context, float percent, long done, long totalSize,
                                        int activeCount, long estimateSum, long speedSum) {
        String text = formatPercent(Math.max(0f, Math.min(100f, percent)), 0) + "%";
        if (totalSize > 0L) {
            text += " (" + formatSize(false, Math.min(done, totalSize), 1) + "/" + formatSize(false, totalSize, 1) + ")";
        }
        return text;
    }

    /** A subscriber id for showing: spaces removed; "" for none. */
    public static String formatSubscriberId(String id) {
        return id == null ? "" : id.replaceAll("\\s+", "");
    }

    public static String formatSubscriberIdOrDefault(String id, String fallback) {
        String s = formatSubscriberId(id);
        return isEmpty(s) ? fallback : s;
    }

    public static boolean isSameSubscriberId(String a, CharSequence b) {
        return formatSubscriberId(a).equals(formatSubscriberId(b == null ? null : b.toString()));
    }

    // ---------------------------------------------------------------------------------------
    // SQL "in" clauses (values are bound through the placeholders)
    // ---------------------------------------------------------------------------------------

    /** "column in (?,?,?)" with count placeholders. */
    public static String buildInClause(String column, int count) {
        StringBuilder sb = new StringBuilder(column).append(" in (");
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.append(')').toString();
    }

    public static String whereIn(String column, int count) {
        return buildInClause(column, count);
    }

    public static String createInClause(String column, int count) {
        return buildInClause(column, count);
    }

    public static String makeInClause(String column, int count) {
        return buildInClause(column, count);
    }

    public static String buildWhereIn(String column, int count) {
        return buildInClause(column, count);
    }

    // ---------------------------------------------------------------------------------------
    // Ids, hex, constants
    // ---------------------------------------------------------------------------------------

    /** Row key of the first built-in filter source (the others are "UUID2" ... "UUID26"). */
    public static final String DEFAULT_UUID = "UUID1";

    /** Record key of the built-in filter list ("1DM filters", the first seeded filter source). */
    public static final String SOURCE_1DMFV = DEFAULT_UUID;

    /** The "Accept" header value that takes any content type. */
    public static final String ACCEPT_ALL = "*/*";

    /** Same request argument as ACCEPT_ALL, under the name JSInterface uses. */
    public static final String DEFAULT_RETRY = ACCEPT_ALL;

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** Set while an ffmpeg conversion runs; only one conversion runs at a time. */
    public static final AtomicBoolean converting = new AtomicBoolean(false);

    private static final java.util.concurrent.atomic.AtomicInteger ID_COUNTER = new java.util.concurrent.atomic.AtomicInteger(RANDOM_SEED());

    private static int RANDOM_SEED() {
        return new Random().nextInt(1 << 20);
    }

    /** A new id, different from every id given out before in this process. */
    public static int generateId() {
        return ID_COUNTER.incrementAndGet();
    }

    /** Lower-case hex of the bytes, two digits each. */
    public static String toHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return sb.toString();
    }

    /** A colour as "#AARRGGBB". */
    public static String toHexString(int color) {
        return String.format(Locale.US, "#%08X", color);
    }

    /** Case-insensitive uuid equality; null never matches. */
    public static boolean uuidMatches(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    public static void logError(String message, String tag) {
        android.util.Log.e(isEmpty(tag) ? "DownloadUtils" : tag, message == null ? "" : message);
    }

    /** The device's ABIs, best first, as "arm64-v8a, armeabi-v7a". */
    public static String getCpuType() {
        String[] abis = android.os.Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) return android.os.Build.CPU_ABI;
        return android.text.TextUtils.join(", ", abis);
    }

    // ---------------------------------------------------------------------------------------
    // Android odds and ends
    // ---------------------------------------------------------------------------------------

    /** dp to whole pixels with the system display density. */
    public static int dpToPx(float dp) {
        return AppUtils.dpToPx(dp);
    }

    public static int dpToPx(android.content.Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPixels(float dp) {
        return dpToPx(dp);
    }

    public static int toPixels(float dp) {
        return dpToPx(dp);
    }

    public static android.util.DisplayMetrics getDisplayMetrics(android.content.Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** The bitmap scaled to fit in width x height, keeping its aspect ratio. */
    public static android.graphics.Bitmap scaleBitmap(android.graphics.Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) return bitmap;
        return android.graphics.Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** Moves focus to a field in error, selecting its text and showing the keyboard. */
    public static void focusField(android.widget.EditText field) {
        if (field == null) return;
        field.requestFocus();
        field.setSelection(field.getText() == null ? 0 : field.getText().length());
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                field.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(field, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    public static void focusView(android.widget.TextView view) {
        if (view instanceof android.widget.EditText) {
            focusField((android.widget.EditText) view);
        } else if (view != null) {
            view.requestFocus();
        }
    }

    /** The view a snackbar goes on: the dialog's view while it is on screen, else fallback. */
    public static android.view.View getParentView(android.view.View dialogView, android.view.View fallback) {
        return dialogView != null && dialogView.isAttachedToWindow() ? dialogView : fallback;
    }

    public static boolean isPackageInstalled(android.content.Context context, String packageName) {
        if (context == null || isEmpty(packageName)) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isAppInstalled(android.content.Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean canDrawOverlays(android.content.Context context) {
        return android.os.Build.VERSION.SDK_INT < 23 || android.provider.Settings.canDrawOverlays(context);
    }

    public static boolean canInstallPackages(android.content.Context context) {
        return android.os.Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    /** PendingIntent flags with FLAG_IMMUTABLE added where Android 6+ allows it (12+ needs it). */
    public static int getFlags(int flags) {
        return android.os.Build.VERSION.SDK_INT >= 23 ? flags | android.app.PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static int pendingFlags(int flags) {
        return getFlags(flags);
    }

    /** Vibrates for the given milliseconds (the app's alert on added or failed links). */
    @SuppressWarnings("deprecation")
    public static void vibrate(android.content.Context context, long millis) {
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(android.content.Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator() || millis <= 0L) return;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(millis, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(millis);
            }
        } catch (Throwable ignored) {
        }
    }

    private static android.os.PowerManager.WakeLock wakeLock;

    /**
     * Holds a partial wake lock for the given minutes so the CPU keeps running for downloads;
     * each call renews the time. 0 or less releases it.
     */
    public static synchronized void applyWakeLock(android.content.Context context, int minutes) {
        try {
            if (wakeLock == null) {
                android.os.PowerManager pm = (android.os.PowerManager) context.getApplicationContext().getSystemService(android.content.Context.POWER_SERVICE);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "download:wake");
                wakeLock.setReferenceCounted(false);
            }
            if (minutes > 0) {
                wakeLock.acquire(minutes * 60000L);
            } else if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------
    // Download states and error codes
    // ---------------------------------------------------------------------------------------

    /** States of a download that is queued, connecting, running, merging or converting. */
    private static final int[] ACTIVE_STATES = {101, 102, 103, 104, 111, 116, 131, 133, 134, 135, 136, 137,
            144, 149, 150, 151, 152, 153, 158, 160, 170};

    /** Storage errors (no space, file can't be written, 2 GB limit): retrying can't help. */
    private static final int[] STORAGE_ERRORS = {118, 132, 145, 154, 155, 156, 171};

    public static boolean isActiveStatus(int status) {
        return equalsAny(status, ACTIVE_STATES);
    }

    /** An error that ends the download at once: every thread stops and no retry is made. */
    public static boolean isFatalError(int code) {
        return equalsAny(code, STORAGE_ERRORS);
    }

    public static boolean isFatalCode(int code, boolean storage) {
        return isFatalError(code);
    }

    /** An error after which an automatic retry may be made: any error that isn't fatal. */
    public static boolean isRetryableCode(int code) {
        return code > 0 && !isFatalError(code);
    }

    public static boolean isRetryable(int code) {
        return isRetryableCode(code);
    }

    /** Storage errors park the download (state 145) until it can go on. */
    public static boolean isTransientError(int code, boolean parkOnStorage) {
        return parkOnStorage && isFatalError(code);
    }

    /** True when code is one of the listed codes. */
    public static boolean isRetryableError(int code, int... codes) {
        return equalsAny(code, codes);
    }

    public static boolean matchesState(int state, int... states) {
        return equalsAny(state, states);
    }

    public static boolean isRestartRequired(Boolean needsRestart) {
        return isTrue(needsRestart);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP replies and content types
    // ---------------------------------------------------------------------------------------

    /** Total of a Content-Range header value; the range's own length when the total is "*"; -1 when none. */
    static long parseContentRangeTotal(String contentRange) {
        if (isBlank(contentRange)) return -1L;
        String value = contentRange.trim();
        int slash = value.lastIndexOf('/');
        if (slash < 0) return -1L;
        long total = parseLong(value.substring(slash + 1), -1L);
        if (total >= 0L) return total;
        String range = value.substring(0, slash).replaceFirst("(?i)^bytes", "").trim();
        int dash = range.indexOf('-');
        if (dash <= 0) return -1L;
        long start = parseLong(range.substring(0, dash), -1L);
        long end = parseLong(range.substring(dash + 1), -1L);
        return start >= 0L && end >= start ? end - start + 1L : -1L;
    }

    /** A Content-Type value in lower case and trimmed; "" for none. */
    public static String getContentType(String contentType) {
        return contentType == null ? "" : contentType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The type of a reply from its Content-Type, lower case ("" when none). The Content-Encoding
     * (gzip, deflate) only wraps the body, which openStream unwraps, so the type stands as sent.
     */
    public static String parseContentType(String contentType, String contentEncoding) {
        return getContentType(contentType);
    }

    /**
     * The length of the whole file behind a reply: for a partial (206) reply the total after "/"
     * in Content-Range ("bytes 0-99/1000" gives 1000; with "*" the length of the range), else
     * Content-Length. -1 when unknown.
     */
    public static long getContentLength(HttpConnection connection, boolean partial) {
        if (connection == null) return -1L;
        if (partial) {
            long total = parseContentRangeTotal(connection.getHeader("Content-Range"));
            if (total >= 0L) return total;
        }
        return parseLong(connection.getHeader("Content-Length"), -1L);
    }

    public static long parseContentLength(HttpConnection connection, boolean partial) {
        return getContentLength(connection, partial);
    }

    /** The reply's Content-Type in lower case ("" when none). */
    public static String getContentType(HttpConnection connection, boolean partial) {
        return connection == null ? "" : getContentType(connection.getHeader("Content-Type"));
    }

    /** The charset named in the reply's Content-Type ("utf-8"), or "" when it names none. */
    public static String getCharset(HttpConnection connection, boolean partial) {
        String type = getContentType(connection, partial);
        for (String part : type.split(";")) {
            String p = part.trim();
            if (p.startsWith("charset=")) return p.substring(8).replace("\"", "").trim();
        }
        return "";
    }

    private static String baseType(String contentType) {
        String t = getContentType(contentType);
        int semi = t.indexOf(';');
        return semi >= 0 ? t.substring(0, semi).trim() : t;
    }

    /** Same media type, ignoring case and parameters ("video/mp4; codecs=x" matches "video/mp4"). */
    public static boolean matchesContentType(String a, String b) {
        if (isEmpty(a) || isEmpty(b)) return false;
        return baseType(a).equals(baseType(b));
    }

    public static boolean isJsonType(String contentType) {
        String t = baseType(contentType);
        return t.equals("application/json") || t.endsWith("+json") || t.equals("text/json");
    }

    /** An HLS playlist type (application/vnd.apple.mpegurl, application/x-mpegurl, audio/mpegurl ...). */
    public static boolean isPlaylistType(String contentType) {
        String t = baseType(contentType);
        return t.endsWith("mpegurl");
    }

    /** A DASH manifest type (application/dash+xml). */
    public static boolean isManifestType(String contentType) {
        return baseType(contentType).equals("application/dash+xml");
    }

    /** A web page type: text/html or application/xhtml+xml. */
    public static boolean isWebPage(String mimeType) {
        String t = baseType(mimeType);
        return t.equals("text/html") || t.equals("application/xhtml+xml");
    }

    // ---------------------------------------------------------------------------------------
    // Remembered per-site choices (for this run of the app)
    // ---------------------------------------------------------------------------------------

    private static final Map<String, Integer> SSL_CHOICES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, Integer> CAMERA_STATES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, Integer> MICROPHONE_STATES = new java.util.concurrent.ConcurrentHashMap<>();

    private static String siteKey(String host) {
        return host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
    }

    /** Remembers for a host: 2 always proceed past SSL errors, 1 always cancel. */
    public static void rememberSslChoice(String host, int choice) {
        SSL_CHOICES.put(siteKey(host), choice);
    }

    /** The remembered SSL choice of a host (2 proceed, 1 cancel), 0 when none. */
    public static int getSslPolicy(String host) {
        Integer v = SSL_CHOICES.get(siteKey(host));
        return v == null ? 0 : v;
    }

    /** Remembers camera access for a site: 2 allow, 1 block. */
    public static void setCameraState(String origin, int state) {
        CAMERA_STATES.put(siteKey(origin), state);
    }

    public static int getCameraState(String origin) {
        Integer v = CAMERA_STATES.get(siteKey(origin));
        return v == null ? 0 : v;
    }

    public static void setMicrophoneState(String origin, int state) {
        MICROPHONE_STATES.put(siteKey(origin), state);
    }

    public static int getMicrophoneState(String origin) {
        Integer v = MICROPHONE_STATES.get(siteKey(origin));
        return v == null ? 0 : v;
    }

    // ---------------------------------------------------------------------------------------
    // App start and the grabber
    // ---------------------------------------------------------------------------------------

    /** Set once the app-wide start work is done; DownloadService waits for it. */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static final AtomicBoolean grabberStarting = new AtomicBoolean(false);

    /**
     * Claims the grabber for a page: true for the first caller, false while another grabber start
     * is in progress (until releaseGrabber, or until the grabber screen opens).
     */
    public static boolean isGrabberEnabled() {
        return grabberStarting.compareAndSet(false, true);
    }

    public static void releaseGrabber() {
        grabberStarting.set(false);
    }

    /**
     * True when the 6 bytes are a GIF signature ("GIF87a" or "GIF89a"), an image header put in
     * front of a media segment.
     */
    public static boolean isHeaderPrefix(byte[] first) {
        return startsWithBytes(first, 0, new byte[]{'G', 'I', 'F', '8', '7', 'a'})
                || startsWithBytes(first, 0, new byte[]{'G', 'I', 'F', '8', '9', 'a'});
    }

    /**
     * True when the 6 + 2 bytes form the 8-byte PNG signature.
     */
    public static boolean isHeaderPrefix8(byte[] first, byte[] second) {
        byte[] bytes = joinBytes(first, second);
        return startsWithBytes(bytes, 0, new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
    }

    /**
     * True when the 6 + 2 + 4 bytes form a 12-byte image header: a JPEG/JFIF start or a WebP
     * RIFF header.
     */
    public static boolean isHeaderPrefix12(byte[] first, byte[] second, byte[] third) {
        byte[] bytes = joinBytes(joinBytes(first, second), third);
        return startsWithBytes(bytes, 0, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0x00, 0x10, 'J', 'F', 'I', 'F', 0x00})
                || startsWithBytes(bytes, 0, new byte[]{'R', 'I', 'F', 'F'}) && startsWithBytes(bytes, 8, new byte[]{'W', 'E', 'B', 'P'});
    }

    private static boolean startsWithBytes(byte[] bytes, int offset, byte[] prefix) {
        if (bytes == null || bytes.length < offset + prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[offset + i] != prefix[i]) return false;
        }
        return true;
    }

    private static byte[] joinBytes(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * Whether the paid version lifts the per-host connection limits. No purchase can be checked
     * in this build, so it answers "not paid".
     */
    public static boolean isUnrestricted() {
        return false;
    }

    /** Called by the grabber screen when it opens: a new grabber may be started from now on. */
    public static void initialize() {
        grabberStarting.set(false);
    }

    /** The stored form of thread progress fractions (see serialize). */
    public static String encodePercents(Collection<Float> values) {
        return joinFloats(values);
    }

    /** "0.5,1.0" back to {0: 0.5, 1: 1.0}; null for empty text; a part that is no number counts as 0. */
    public static java.util.TreeMap<Integer, Float> decodePercents(String text) {
        if (isBlank(text)) return null;
        java.util.TreeMap<Integer, Float> map = new java.util.TreeMap<>();
        String[] parts = text.split(",");
        for (int i = 0; i < parts.length; i++) {
            map.put(i, (float) parseDouble(parts[i], 0d));
        }
        return map;
    }

    /** Key/value pairs ("key", k, "iv", v) as a JSON object text; null values left out. */
    public static String buildParams(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        if (keysAndValues != null) {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) map.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return getGson().toJson(map);
    }

    public static String createParams(String... keysAndValues) {
        return buildParams(keysAndValues);
    }

    /** Percent-decoded text (UTF-8; "+" stays a plus); the text itself when it isn't valid. */
    public static String decode(String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        try {
            return java.net.URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (Throwable e) {
            return text;
        }
    }

    /** Storage folders (document trees) looked up before, by path. */
    public static final Map<String, androidx.documentfile.provider.DocumentFile> cache = new java.util.concurrent.ConcurrentHashMap<>();

    /** Starts the app's shared parts (component, bus, app context) when no screen did, and marks the app ready. */
    public static void initializeApp(android.content.Context context) {
        acr.browser.lightning.app.BrowserApp.initApp(null, context.getApplicationContext());
        initialized.set(true);
    }

    public static void initialize(android.content.Context context, boolean fromService) {
        initializeApp(context);
    }

    // ---------------------------------------------------------------------------------------
    // File names
    // ---------------------------------------------------------------------------------------

    /**
     * A name that can be used as a file name (sanitizeFileName's rule: characters that file
     * systems refuse become "_", trailing dots and spaces go, long names are cut before the
     * extension); "" for none.
     */
    public static String sanitizeName(CharSequence name) {
        return name == null ? "" : sanitizeFileName(name.toString());
    }

    public static String normalizeName(CharSequence name) {
        return sanitizeName(name);
    }

    /** The file name a link points at: its last path segment, decoded and sanitised; "" for none. */
    public static String resolveName(String link) {
        if (isBlank(link)) return "";
        String path = link.trim();
        int cut = path.length();
        int q = path.indexOf('?');
        if (q >= 0) cut = q;
        int h = path.indexOf('#');
        if (h >= 0 && h < cut) cut = h;
        path = path.substring(0, cut);
        path = trimEnd(path, "/");
        int slash = path.lastIndexOf('/');
        String last = slash >= 0 ? path.substring(slash + 1) : path;
        if (last.contains(":") && slash < 0) return "";
        return sanitizeName(decode(last));
    }

    /** value, or fallback when value is empty (the user agent of the options dialog). */
    public static String resolveName(String value, String fallback) {
        return orDefault(value, fallback);
    }

    /** The name part of a path: what follows the last "/". */
    public static String getNameOnly(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** A media title from a display name: without its extension ("Beep.ogg" gives "Beep"). */
    public static String cleanDisplayName(String displayName) {
        if (displayName == null) return "";
        int dot = displayName.lastIndexOf('.');
        return dot > 0 ? displayName.substring(0, dot) : displayName;
    }

    /** suffix put before the extension: ("video.mp4", "_1") gives "video_1.mp4". */
    public static String getNameWithSuffix(String fileName, String suffix) {
        if (fileName == null || isEmpty(suffix)) return fileName;
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) + suffix + fileName.substring(dot) : fileName + suffix;
    }

    /** name with an extension added: ("a.mp4", "tmp") and ("a.mp4", ".tmp") give "a.mp4.tmp". */
    public static String joinNames(String name, String ext) {
        if (isEmpty(ext)) return name;
        return name + (ext.startsWith(".") ? ext : "." + ext);
    }

    /**
     * The name to keep for a file whose content encoding could not be undone: the compressed
     * file's extension added (".gz" for gzip, ".zz" for deflate); name itself otherwise.
     */
    public static String getAltName(String encoding, String name) {
        if (name == null || encoding == null) return name;
        String e = encoding.trim().toLowerCase(Locale.ROOT);
        if (e.contains("gzip")) return appendSuffix(name, ".gz");
        if (e.contains("deflate")) return appendSuffix(name, ".zz");
        return name;
    }

    /** Torrent data of a hash lives under root/hash. */
    public static String getBaseName(String root, String hash) {
        return new java.io.File(root, hash == null ? "" : hash).getPath();
    }

    public static String getBaseName(java.io.File root, String hash) {
        return new java.io.File(root, hash == null ? "" : hash).getPath();
    }

    /** True when a link names the given file: the link, decoded, contains the name (ignoring case). */
    public static boolean nameMatches(String link, String name) {
        if (isEmpty(link) || isEmpty(name)) return false;
        return containsIgnoreCase(decode(link), name) || containsIgnoreCase(link, name);
    }

    /** True when the FolderPicker file may be imported as a list (text file). */
    public static boolean matchesA(String path) {
        return hasSuffix(path, ".txt");
    }

    /** True for an IP filter file (eMule .dat, PeerGuardian .p2p, or text). */
    public static boolean matchesB(String path) {
        return endsWithAny(path, ".dat", ".p2p", ".txt");
    }

    /** True for a hosts file: a text file, or one named "hosts". */
    public static boolean matchesC(String path) {
        return hasSuffix(path, ".txt") || "hosts".equalsIgnoreCase(getNameOnly(path));
    }

    // ---------------------------------------------------------------------------------------
    // Comparing and collections
    // ---------------------------------------------------------------------------------------

    /** The same link (isSameUrl), or the same text for values that are no links. */
    public static boolean isSameResource(String a, String b) {
        return stringEquals(a, b) || (a != null && b != null && isSameUrl(a, b));
    }

    /** The link of a download is still the one it was added from (isSameUrl). */
    public static boolean isSameEtag(String url, String lastUrl) {
        return isSameResource(url, lastUrl);
    }

    /** The same source link (isSameUrl). */
    public static boolean isSameSource(String url, String otherUrl) {
        return isSameResource(url, otherUrl);
    }

    /** Same text once surrounding spaces and line-end styles are set aside. */
    public static boolean isSameContent(String a, String b) {
        if (a == null || b == null) return a == b;
        return a.replace("\r\n", "\n").trim().equals(b.replace("\r\n", "\n").trim());
    }

    public static boolean matchMpdIdentifier(String a, String b) {
        return !isEmpty(a) && a.equals(b);
    }

    /** Order of display names in the user's language, case and accents ranking last. */
    public static int compareStrings(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        java.text.Collator collator = java.text.Collator.getInstance();
        collator.setStrength(java.text.Collator.SECONDARY);
        return collator.compare(a, b);
    }

    /** Plain case-insensitive order, used when the natural name order fails. */
    public static int compareFallback(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }

    /** A selected position given as text ("2"); -1 when it is no number. */
    public static int findIndex(String selection) {
        return parseInt(selection, -1);
    }

    public static LinkedHashMap<CharSequence, CharSequence> mapOf(CharSequence key, CharSequence value) {
        LinkedHashMap<CharSequence, CharSequence> map = new LinkedHashMap<>(2);
        map.put(key, value);
        return map;
    }

    public static LinkedHashMap<CharSequence, CharSequence> mapOfTwo(CharSequence key1, CharSequence value1, CharSequence key2, CharSequence value2) {
        LinkedHashMap<CharSequence, CharSequence> map = mapOf(key1, value1);
        map.put(key2, value2);
        return map;
    }

    /** A new list of the first list's items followed by the second's. */
    public static <T> List<T> mergeLists(List<? extends T> first, List<? extends T> second) {
        List<T> out = new ArrayList<>((first == null ? 0 : first.size()) + (second == null ? 0 : second.size()));
        if (first != null) out.addAll(first);
        if (second != null) out.addAll(second);
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Pages and sites
    // ---------------------------------------------------------------------------------------

    /** Lower-case host of a link, without "user@" and port; "" when it has none. */
    private static String hostOf(String url) {
        if (isBlank(url)) return "";
        String u = url.trim();
        int scheme = u.indexOf("://");
        if (scheme >= 0) u = u.substring(scheme + 3);
        else if (u.startsWith("//")) u = u.substring(2);
        int end = u.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = u.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        u = u.substring(0, end);
        int at = u.lastIndexOf('@');
        if (at >= 0) u = u.substring(at + 1);
        if (u.startsWith("[")) {
            int close = u.indexOf(']');
            return close > 0 ? u.substring(0, close + 1).toLowerCase(Locale.ROOT) : u.toLowerCase(Locale.ROOT);
        }
        int colon = u.indexOf(':');
        if (colon >= 0) u = u.substring(0, colon);
        return u.toLowerCase(Locale.ROOT);
    }

    /** Path, query and fragment of a link (from the first "/" after the host); "" when none. */
    private static String pathOf(String url) {
        if (isBlank(url)) return "";
        String u = url.trim();
        int scheme = u.indexOf("://");
        int from = scheme >= 0 ? scheme + 3 : 0;
        int slash = u.indexOf('/', from);
        return slash >= 0 ? u.substring(slash) : "";
    }

    /** True when host is domain or one of its subdomains. */
    private static boolean isHostOf(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public static String stripWww(String domain) {
        if (domain == null) return null;
        return domain.regionMatches(true, 0, "www.", 0, 4) ? domain.substring(4) : domain;
    }

    private static boolean isMegaHost(String host) {
        return isHostOf(host, "mega.nz") || isHostOf(host, "mega.co.nz") || isHostOf(host, "mega.io");
    }

    private static boolean isTwitterHost(String host) {
        return isHostOf(host, "twitter.com") || isHostOf(host, "x.com");
    }

    private static boolean isRedditHost(String host) {
        return isHostOf(host, "reddit.com") || host.equals("redd.it");
    }

    private static boolean isPinterestHost(String host) {
        return host.equals("pin.it") || host.matches("(.+\\.)?pinterest(\\.[a-z]{2,3}){1,2}");
    }

    /** A tweet: a twitter.com or x.com link to a status. */
    public static boolean isTwitter(String url) {
        return isTwitterHost(hostOf(url)) && pathOf(url).contains("/status/");
    }

    /** A Reddit post: a reddit.com link to comments or a share link, or a redd.it short link. */
    public static boolean isReddit(String url) {
        String host = hostOf(url);
        if (host.equals("redd.it")) return pathOf(url).length() > 1;
        String path = pathOf(url);
        return isRedditHost(host) && (path.contains("/comments/") || path.contains("/s/"));
    }

    /** A Tumblr post: a tumblr.com link with a post id. */
    public static boolean isTumblr(String url) {
        String host = hostOf(url);
        return isHostOf(host, "tumblr.com") && pathOf(url).matches("(?s).*/\\d{6,}.*");
    }

    /** A Pinterest pin, or a pin.it short link. */
    public static boolean isPinterest(String url) {
        String host = hostOf(url);
        if (host.equals("pin.it")) return pathOf(url).length() > 1;
        return isPinterestHost(host) && pathOf(url).contains("/pin/");
    }

    /** A TikTok video, or a vm./vt.tiktok.com short link. */
    public static boolean isTikTok(String url) {
        String host = hostOf(url);
        if (!isHostOf(host, "tiktok.com")) return false;
        return host.startsWith("vm.") || host.startsWith("vt.") || pathOf(url).contains("/video/");
    }

    /** An image shared from the Google app: images.app.goo.gl links, or Google "imgres" links. */
    public static boolean isGoogleAppImage(String url) {
        String host = hostOf(url);
        if (host.equals("images.app.goo.gl")) return pathOf(url).length() > 1;
        return host.matches("(www\\.)?google(\\.[a-z]{2,3}){1,2}") && pathOf(url).startsWith("/imgres") && url.contains("imgurl=");
    }

    public static boolean isGoogleImage(String url) {
        return isGoogleAppImage(url);
    }

    /** Which supported site a link belongs to (by host); NONE for others. */
    public static SocialMediaSite getSiteType(String url) {
        String host = hostOf(url);
        if (host.isEmpty()) return SocialMediaSite.NONE;
        if (isMegaHost(host)) {
            String path = pathOf(url);
            if (path.contains("/folder/") || path.contains("#F!")) return SocialMediaSite.MEGA_FOLDER;
            if (path.contains("/file/") || path.contains("#!")) return SocialMediaSite.MEGA_FILE;
            return SocialMediaSite.MEGA;
        }
        if (isHostOf(host, "tumblr.com")) return SocialMediaSite.TUMBLR;
        if (isRedditHost(host)) return SocialMediaSite.REDDIT;
        if (isTwitterHost(host)) return SocialMediaSite.TWITTER;
        if (isPinterestHost(host)) return SocialMediaSite.PINTEREST;
        if (isHostOf(host, "tiktok.com")) return SocialMediaSite.TIKTOK;
        if (isGoogleAppImage(url)) return SocialMediaSite.GOOGLE_APP_IMAGE;
        return SocialMediaSite.NONE;
    }

    public static boolean isSupportedSite(String url) {
        return getSiteType(url) != SocialMediaSite.NONE;
    }

    public static boolean isAboutBlank(String url) {
        return url != null && url.trim().equalsIgnoreCase("about:blank");
    }

    /** No page: empty, or an about: page. */
    public static boolean isBlankPage(String url) {
        return isBlank(url) || url.trim().regionMatches(true, 0, "about:", 0, 6);
    }

    /** An embedded player page, such as ".../embed/ID". */
    public static boolean isEmbedPage(String url) {
        String path = pathOf(url).toLowerCase(Locale.ROOT);
        return path.contains("/embed/") || path.contains("/embed?") || path.endsWith("/embed");
    }

    /** A video player page: a "player." host or a "/player" path. */
    public static boolean isPlayerPage(String url) {
        return hostOf(url).startsWith("player.") || pathOf(url).toLowerCase(Locale.ROOT).contains("/player");
    }

    private static String withoutFragment(String url) {
        if (url == null) return "";
        int hash = url.indexOf('#');
        return trimEnd(hash >= 0 ? url.substring(0, hash) : url, "/");
    }

    /** The request is for the page itself (same link once "#..." and a trailing "/" are dropped). */
    public static boolean isMainDocument(String pageUrl, String url) {
        return !isEmpty(pageUrl) && !isEmpty(url) && withoutFragment(pageUrl).equalsIgnoreCase(withoutFragment(url));
    }

    public static boolean isPageMatch(String pageUrl, String link) {
        return isMainDocument(pageUrl, link);
    }

    /** Schemes the WebView handles itself (data:, blob:, javascript:, content:, view-source:). */
    public static boolean isCustomScheme(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("data:") || u.startsWith("blob:") || u.startsWith("javascript:")
                || u.startsWith("content:") || u.startsWith("view-source:");
    }

    /** "scheme://host[:port]" of a link; "" when it has no host. */
    private static String originOf(String url) {
        if (isBlank(url)) return "";
        String u = url.trim();
        int scheme = u.indexOf("://");
        if (scheme < 0) return "";
        int end = u.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = u.indexOf(c, scheme + 3);
            if (i >= 0 && i < end) end = i;
        }
        return u.substring(0, end).toLowerCase(Locale.ROOT);
    }

    /** The page a request comes from: the referrer when there is one, else the request's own origin. */
    public static String getOrigin(String referer, String url) {
        return !isBlank(referer) ? referer : originOf(url);
    }

    public static String resolveOrigin(String currentUrl, String initialUrl) {
        return !isBlank(currentUrl) ? currentUrl : initialUrl;
    }

    /** A referrer that can't be sent: empty, or no http(s) link. */
    public static boolean isInvalidReferer(String url) {
        if (isBlank(url)) return true;
        String u = url.trim().toLowerCase(Locale.ROOT);
        return !(u.startsWith("http://") || u.startsWith("https://"));
    }


    // ---------------------------------------------------------------------------------------
    // Settings objects under other names, device id, dependencies
    // ---------------------------------------------------------------------------------------

    /** The settings that hold the custom colours (text, accent, base, icon, background, alpha). */
    public static AppSettings getAppearance(android.content.Context context) {
        return getSettings(context);
    }

    public static AppSettings from(android.content.Context context) {
        return getSettings(context);
    }

    /** The settings that hold the defaults of a new download (threads, referrer, retries, user agent, speed). */
    public static AppSettings getDefaults(android.content.Context context, boolean reload) {
        return getSettings(context, reload);
    }

    /** The device's Android id, sent to the theme server to tell devices apart; "" when unknown. */
    public static String getDeviceId(android.content.Context context) {
        try {
            String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * An app-wide object looked up by key: the application context for getContextKey(), else the
     * system service of that name; null when there is none.
     */
    public static Object getDependency(android.content.Context context, String key) {
        if (context == null || key == null) return null;
        if (key.equals(getContextKey())) {
            android.content.Context app = context.getApplicationContext();
            return app != null ? app : context;
        }
        return context.getSystemService(key);
    }

    // ---------------------------------------------------------------------------------------
    // Encrypted streams
    // ---------------------------------------------------------------------------------------

    /** The AES-128 keys of HLS parts, by the link they were read from (each is fetched once). */
    private static final Map<String, byte[]> hlsKeys = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The AES-128 (CBC) decrypting cipher of an HLS part: its key is read from the key link (once
     * per link), its IV is the part's IV in hex, else its media sequence number.
     */
    public static javax.crypto.Cipher createCipher(String keyUrl, String ivHex, long sequence) throws java.security.GeneralSecurityException {
        byte[] key = hlsKeys.get(keyUrl);
        if (key == null) {
            key = downloadBytes(keyUrl, null, null, null, false, null, null, 64, null);
            if (key == null || key.length != 16) {
                throw new java.security.InvalidKeyException("No AES-128 key at " + keyUrl);
            }
            hlsKeys.put(keyUrl, key);
        }
        byte[] iv = new byte[16];
        if (isEmpty(ivHex)) {
            java.nio.ByteBuffer.wrap(iv).putLong(8, sequence);
        } else {
            byte[] given = hexToBytes(ivHex);
            System.arraycopy(given, 0, iv, 16 - Math.min(16, given.length), Math.min(16, given.length));
        }
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.IvParameterSpec(iv));
        return cipher;
    }

    // ---------------------------------------------------------------------------------------
    // Ranges, sources, records
    // ---------------------------------------------------------------------------------------

    /** Two stream parts use the same key (both none, or equal). */
    public static boolean isSameRange(String key, String otherKey) {
        return isEmpty(key) ? isEmpty(otherKey) : key.equals(otherKey);
    }

    /** The link a part is fetched from: the resolved link when there is one, else its own link. */
    public static String getRange(String resolvedUrl, String url) {
        return orDefault(resolvedUrl, url);
    }

    /** A download from the device itself (file:, content: or a path), not from the network. */
    public static boolean isLocalSource(String url, String referer) {
        if (isBlank(url)) return false;
        String u = url.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("file:") || u.startsWith("content:") || u.startsWith("/");
    }

    /** The whole text matches the pattern; false for null text. */
    public static boolean matchesPattern(String text, java.util.regex.Pattern pattern) {
        return text != null && pattern != null && pattern.matcher(text).matches();
    }

    /** Moves the filter database's version on (the manual filters were written at that time). */
    public static void saveTimestamp(long time) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit()
                .putLong("filters_version", time).apply();
    }

    /** Remembers when a screen of the app was last started. */
    public static void recordStartTime(long time) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit()
                .putLong("last_start_time", time).apply();
    }

    /** Settings were changed from outside (a pushed update): the kept settings are read again. */
    public static void markChanged(android.content.Context context, boolean changed) {
        if (changed) getSettings(context, true);
    }

    // ---------------------------------------------------------------------------------------
    // Media capture in the browser
    // ---------------------------------------------------------------------------------------

    /**
     * Whether a response the page loaded is media worth offering: audio or video always, images
     * only with allowImage, subtitles only with allowSubtitles (type from the name, else the
     * content type). A known length of 0 means an empty reply and is never offered.
     */
    public static boolean isCapturable(String fileName, String contentType, boolean allowImage, boolean allowSubtitles, long length) {
        if (length == 0L) return false;
        return isCapturableType(getFileType(fileName, contentType), allowImage, allowSubtitles);
    }

    /** As above, with a second content type (one guessed from the page) tried when the first gives no media. */
    public static boolean isCapturable(String fileName, String contentType, boolean allowImage, boolean allowSubtitles, String otherType) {
        return isCapturableType(getFileType(fileName, contentType), allowImage, allowSubtitles)
                || (!isEmpty(otherType) && isCapturableType(getFileType(null, otherType), allowImage, allowSubtitles));
    }

    private static boolean isCapturableType(int type, boolean allowImage, boolean allowSubtitles) {
        return type == 3 || type == 4 || (allowImage && type == 5) || (allowSubtitles && type == 9);
    }

    // ---------------------------------------------------------------------------------------
    // Captured links: a link as its root and its query parameters
    // ---------------------------------------------------------------------------------------

    /**
     * Splits a link into its root (the link without query and "#..."), written into rootUrl, and
     * its query parameters: name to the values it has, in order. "a?x=1&x=2&y" gives root "a" and
     * {x=[1, 2], y=[""]}. Names and values are percent-decoded.
     */
    public static Map<String, LinkedHashSet<String>> parseResource(String url, StringBuilder rootUrl) {
        Map<String, LinkedHashSet<String>> params = new LinkedHashMap<>();
        String u = url == null ? "" : url;
        int hash = u.indexOf('#');
        if (hash >= 0) u = u.substring(0, hash);
        int q = u.indexOf('?');
        String root = q >= 0 ? u.substring(0, q) : u;
        if (rootUrl != null) {
            rootUrl.setLength(0);
            rootUrl.append(root);
        }
        if (q >= 0) {
            for (String pair : u.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = decode(eq >= 0 ? pair.substring(0, eq) : pair);
                String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
                LinkedHashSet<String> values = params.get(name);
                if (values == null) {
                    values = new LinkedHashSet<>();
                    params.put(name, values);
                }
                values.add(value);
            }
        }
        return params;
    }

    /** True when one of the stored parameter maps has the same parameters and values as resources. */
    public static boolean containsResource(Collection<Map<String, LinkedHashSet<String>>> stored, Map<String, LinkedHashSet<String>> resources) {
        if (stored == null || resources == null) return false;
        for (Map<String, LinkedHashSet<String>> map : stored) {
            if (resources.equals(map)) return true;
        }
        return false;
    }

    /** Whether the device has a network connection now. */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return false;
        }
    }

    /** A Vimeo video id: the path part when it is all digits, as a number; fallback otherwise. */
    public static int indexOfVimeoId(String pathPart, int fallback) {
        if (isEmpty(pathPart)) return fallback;
        for (int i = 0; i < pathPart.length(); i++) {
            if (!Character.isDigit(pathPart.charAt(i))) return fallback;
        }
        long id = parseLong(pathPart, fallback);
        return id > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) id;
    }

    // ---------------------------------------------------------------------------------------
    // Data usage counters (DeviceConfig: type M reads mobile, W reads Wi-Fi, B both)
    // ---------------------------------------------------------------------------------------

    /**
     * Reads the device's mobile data counters (bytes received and sent since boot) into received
     * and sent. DeviceConfig keeps the first reading of a period as its base and later ones as the
     * current totals, so usage is their difference. False when the counters can't be read; the
     * caller then resets the monitor and tries again on its next refresh.
     */
    public static boolean isWithinMonth(long periodStart, java.util.concurrent.atomic.AtomicLong received, java.util.concurrent.atomic.AtomicLong sent) {
        long rx = android.net.TrafficStats.getMobileRxBytes();
        long tx = android.net.TrafficStats.getMobileTxBytes();
        if (rx == android.net.TrafficStats.UNSUPPORTED || tx == android.net.TrafficStats.UNSUPPORTED) return false;
        received.set(rx);
        sent.set(tx);
        return true;
    }

    /** As isWithinMonth, for Wi-Fi: all traffic less mobile traffic. */
    public static boolean isWithinWeek(long periodStart, java.util.concurrent.atomic.AtomicLong received, java.util.concurrent.atomic.AtomicLong sent) {
        long totalRx = android.net.TrafficStats.getTotalRxBytes();
        long totalTx = android.net.TrafficStats.getTotalTxBytes();
        if (totalRx == android.net.TrafficStats.UNSUPPORTED || totalTx == android.net.TrafficStats.UNSUPPORTED) return false;
        long mobileRx = Math.max(0L, android.net.TrafficStats.getMobileRxBytes());
        long mobileTx = Math.max(0L, android.net.TrafficStats.getMobileTxBytes());
        received.set(Math.max(0L, totalRx - mobileRx));
        sent.set(Math.max(0L, totalTx - mobileTx));
        return true;
    }

    /** Page scripts by domain, as the database holds them (loaded on first use). */
    private static volatile Map<String, List<ScriptRule>> scriptRules;

    /** Drops the cached page scripts; with reload the database is read again at once. */
    public static void refreshScriptCache(boolean reload) {
        scriptRules = reload ? DownloadStore.getInstance(getContext()).getScriptRulesByDomain() : null;
    }

    /** The page scripts stored for a domain (empty when none). */
    public static List<ScriptRule> getScriptRules(String domain) {
        Map<String, List<ScriptRule>> rules = scriptRules;
        if (rules == null) {
            refreshScriptCache(true);
            rules = scriptRules;
        }
        List<ScriptRule> list = rules == null || domain == null ? null : rules.get(domain);
        return list == null ? new ArrayList<ScriptRule>() : list;
    }
}
