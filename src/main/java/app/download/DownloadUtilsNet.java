package app.download;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.frostwire.jlibtorrent.Priority;

/** Part of DownloadUtils (files, storage, URLs, network, HTTP, crypto); merged into DownloadUtils.java at the end. */
public class DownloadUtilsNet {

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

    public static String firstNotEmpty(String... values) {
        return DownloadUtils.firstNonEmpty(values);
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

    public static boolean isInvalidUrl(String url) {
        return !isValidUrl(url);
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

    public static boolean isHtmlLinksPage(String url) {
        String ext = getExtension(cleanUrl(url, false), true);
        return ext.equals(".html") || ext.equals(".htm") || ext.equals(".xhtml");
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
        return TextUtils.isEmpty(host) ? referer : url;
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
     * The AES key: SHA-256 of the application id and a fixed salt, first 16 bytes. It is the
     * same on every start, so stored passwords can be read back.
     */
    private static SecretKeySpec cipherKey() throws Exception {
        SecretKeySpec key = sCipherKey;
        if (key == null) {
            Context context = getAppContext();
            String id = context != null ? context.getPackageName() : APP_ID;
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest((id + "/stored-credentials/v1").getBytes("UTF-8"));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            sCipherKey = key;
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
                    synchronized (DownloadUtilsNet.class) {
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

    /** The download folders of the settings: phone storage, card, and the saved list. */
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

        /** The folder at a position of the folder list: 0 phone storage, 1 card, then the granted folders. */
        public String getPathAt(Context context, int position) {
            if (position <= 0) {
                return getInternalPath(true);
            }
            if (position == 1) {
                return getExternalPath(true);
            }
            List<String> granted = new ArrayList<>();
            for (String folder : DownloadUtils.getSettings(context).getSafList().split(",")) {
                if (folder.trim().length() > 0) {
                    granted.add(folder.trim());
                }
            }
            int index = position - 2;
            return index < granted.size() ? granted.get(index) : getInternalPath(true);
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
     * The alert when a download completes: 1 plays the notification sound, 2 vibrates, 3 does
     * both; 0 does nothing.
     */
    public static void triggerCompletionAlert(Context context, int alert) {
        try {
            if ((alert & 1) != 0) {
                android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(context,
                        android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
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
}
