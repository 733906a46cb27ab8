package app.download;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Static helpers used all over the app. This part holds strings, formatting, parsing, numbers,
 * dates, collections, gson and calendars; the other groups stand in the classes it extends.
 */
public class DownloadUtils extends DownloadUtilsUi {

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

    /** The first value that is not empty, or null. */
    public static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (!isEmpty(v)) return v;
        }
        return null;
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

    /**
     * An AES/CTR decrypting cipher for a stream whose key and IV are given in hex, positioned at
     * the given byte offset of the stream: the counter is advanced by offset / 16 blocks and the
     * first offset % 16 key-stream bytes are used up, so update() can be fed the bytes from offset
     * on. A missing IV counts as zero.
     */
    public static javax.crypto.Cipher createCipher(String keyHex, String ivHex, long offset) throws java.security.GeneralSecurityException {
        byte[] key = hexToBytes(keyHex);
        byte[] iv = hexToBytes(isEmpty(ivHex) ? "00000000000000000000000000000000" : ivHex);
        byte[] counter = new byte[16];
        System.arraycopy(iv, 0, counter, 16 - Math.min(16, iv.length), Math.min(16, iv.length));
        long blocks = Math.max(0L, offset) / 16L;
        // 128-bit big-endian addition of the block count to the counter
        int carry = 0;
        for (int i = 15; i >= 0; i--) {
            int add = (int) (blocks & 0xff);
            blocks >>>= 8;
            int sum = (counter[i] & 0xff) + add + carry;
            counter[i] = (byte) sum;
            carry = sum >> 8;
        }
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.IvParameterSpec(counter));
        int skip = (int) (Math.max(0L, offset) % 16L);
        if (skip > 0) cipher.update(new byte[skip]);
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
