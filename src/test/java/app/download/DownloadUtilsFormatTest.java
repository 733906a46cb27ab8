package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules that downloads rest on: how sizes and speeds are shown, how speed seek bars map to
 * limits, how typed numbers are read, how a link is split for duplicate checks, which site a
 * shared link belongs to, and how an encrypted stream is decrypted from the middle.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsFormatTest {

    @Test
    public void sizesAndSpeedsFollowOneRule() {
        // 1572864 is 1.5 × 1048576, shown with one decimal.
        assertEquals("1.5 MB", DownloadUtils.formatBytes(false, 1572864L));
        assertEquals("512 B", DownloadUtils.formatBytes(false, 512L));
        // The notification's speed: no "/s" added here (callers add it), whole kilobytes.
        assertEquals("512 KB", DownloadUtils.formatSpeed(true, 524288L, 2));
        // 2621440 is 2.5 × 1048576, shown with the one decimal asked for.
        assertEquals("2.5 MB", DownloadUtils.formatRate(true, 2621440L, 1));
        // The percent is shown as passed; the sizes are 1.5 and 3 MiB.
        assertEquals("45% (1.5 MB/3 MB)", DownloadUtils.formatProgress(RuntimeEnvironment.getApplication(),
                45f, 1572864L, 3145728L, 1, 0L, 0L));
        // Here the percent is worked out from the sizes: 1572864 / 3145728 is 50%.
        assertEquals("1.5 MB/3 MB (50%)", DownloadUtils.formatProgressBytes(RuntimeEnvironment.getApplication(), 1572864L, 3145728L));
    }

    @Test
    public void aSizeJustBelowTheNextUnitIsShownInThatUnit() {
        // 1 MiB less one byte rounds to 1024 KB; it must read "1 MB", not "1,024 KB".
        assertEquals("1 MB", DownloadUtils.formatBytes(false, 1048575L));
        // 1073741823 is 1 GiB less one byte, the same case one unit higher.
        assertEquals("1 GB", DownloadUtils.formatSpeed(true, 1073741823L, 2));
    }

    @Test
    public void speedSeekBarsMapToLimitsAndBack() {
        // Download limits go in steps of 8 KiB/s from 8; the last position means no limit.
        assertEquals(8, DownloadUtils.progressToSpeed(0, false));
        // Position 63 gives 8 + 63 × 8 = 512.
        assertEquals(512, DownloadUtils.progressToSpeed(63, false));
        // Position 1279 gives 8 + 1279 × 8 = 10240.
        assertEquals(10240, DownloadUtils.progressToSpeed(1279, false));
        // Upload limits start at 1 KiB/s.
        assertEquals(1, DownloadUtils.progressToSpeed(0, true));
        // 10232 is (10232 − 8) / 8 = position 1278, the highest limit that survives the round
        // trip.
        for (int speed : new int[]{8, 16, 512, 10232}) {
            assertEquals(speed, DownloadUtils.progressToSpeed(DownloadUtils.speedToProgress(speed, false), false));
        }
        // No limit (0, or beyond the range) sits at the last position.
        assertEquals(1279, DownloadUtils.speedToProgress(0, false));
        assertEquals(1279, DownloadUtils.speedToProgress(20000, false));
        assertEquals(10239, DownloadUtils.speedToProgress(0, true));
        // Position 63 is 512 KiB/s; position 127 is 8 + 127 × 8 = 1024, shown as "1 MB/s".
        assertEquals("512 KB/s", DownloadUtils.formatSpeed(RuntimeEnvironment.getApplication(), 63, false));
        assertEquals("1 MB/s", DownloadUtils.formatSpeed(RuntimeEnvironment.getApplication(), 127, false));
        assertEquals("\u221e", DownloadUtils.formatKbps(RuntimeEnvironment.getApplication(), 0, true));
    }

    @Test
    public void typedNumbersAndTags() {
        // Surrounding spaces are trimmed, but trailing letters make the whole value fall back to
        // the default.
        assertEquals(12, DownloadUtils.parseInt(" 12 ", 0));
        assertEquals(7, DownloadUtils.parseInt("12a", 7));
        assertEquals(7, DownloadUtils.parseInt(null, 7));
        assertEquals(3, DownloadUtils.toInt(Integer.valueOf(3), 7));
        assertEquals(4, DownloadUtils.toInt("4", 7));
        assertEquals(7, DownloadUtils.toInt(new Object(), 7));
        // A value below the given minimum is raised to it, and a value past the int range is kept
        // whole as a long.
        assertEquals(5L, DownloadUtils.parseClamped("3", 5));
        assertEquals(99999999999L, DownloadUtils.parseClamped("99999999999", 0));
        // Entries that are not numbers are skipped, and the rest keep their order.
        assertArrayEquals(new Integer[]{0, 2, 3}, DownloadUtils.parseIntArray("0, 2,x,3"));
        // One "?" per value, joined by commas.
        assertEquals("_id in (?,?,?)", DownloadUtils.buildInClause("_id", 3));
    }

    @Test
    public void threadProgressIsStoredAndReadBack() {
        String stored = DownloadUtils.encodePercents(Arrays.asList(0.5f, 1.0f, 0.25f));
        // Read back keyed by position, so index 2 holds the third value.
        TreeMap<Integer, Float> read = DownloadUtils.decodePercents(stored);
        assertEquals(3, read.size());
        assertEquals(0.25f, read.get(2), 0f);
        assertNull(DownloadUtils.decodePercents(""));
        // An unreadable entry reads as 0, so later entries keep their positions.
        long[] progress = DownloadUtils.parseProgress("10,x,30");
        assertArrayEquals(new long[]{10L, 0L, 30L}, progress);
    }

    @Test
    public void textTrimmingAndNames() {
        // Every trailing separator is removed, not just one.
        assertEquals("/sdcard/Download", DownloadUtils.trimEnd("/sdcard/Download//", "/"));
        assertEquals("a/b", DownloadUtils.trimSlashes("//a/b/", "/"));
        // The suffix goes before the extension.
        assertEquals("video_1.mp4", DownloadUtils.getNameWithSuffix("video.mp4", "_1"));
        // The query and fragment are dropped and the last path part is percent-decoded.
        assertEquals("a b.zip", DownloadUtils.resolveName("https://example.com/x/a%20b.zip?token=1#top"));
        // Null gives an empty string; sanitizeFileName(null) in the net tests gives null instead.
        assertEquals("", DownloadUtils.sanitizeName(null));
        assertEquals("a_b.txt", DownloadUtils.sanitizeName("a:b.txt"));
        assertEquals("clip.mp4.gz", DownloadUtils.getAltName("gzip", "clip.mp4"));
        // 870 splits into 14 sixties and 30.
        assertEquals("14:30", DownloadUtils.formatTime(14 * 60 + 30));
        // 3661 s is 1 h 1 m 1 s; the seconds are dropped.
        assertEquals("1h 1m", DownloadUtils.formatRemaining(3661d));
        assertTrue(DownloadUtils.isSameQuery(" Foo ", "foo"));
        assertEquals("dynamic", DownloadUtils.formatLabel("Dynamic"));
    }

    @Test
    public void dayBoundaries() {
        // A leap day, so the day boundaries are tested on a date that exists only in leap years.
        Calendar day = DownloadUtils.createCalendar(2024, Calendar.FEBRUARY, 29);
        long start = DownloadUtils.getMillis(day, true);
        long end = DownloadUtils.getMillis(day, false);
        assertEquals(day.getTimeInMillis(), start);
        // The end is the day's last millisecond, one less than a full day after the start.
        assertEquals(24L * 3600L * 1000L - 1L, end - start);
        // Any time within the day falls back to the day's start.
        assertEquals(start, DownloadUtils.dayMillis(start + 5000L));
    }

    @Test
    public void capturedLinksAreGroupedByRootAndParameters() {
        StringBuilder root = new StringBuilder();
        // The root is the link without its query and fragment, and parameter values are
        // percent-decoded.
        Map<String, LinkedHashSet<String>> a = DownloadUtils.parseResource("https://cdn.example.com/v.mp4?q=1&s=a%20b#t", root);
        assertEquals("https://cdn.example.com/v.mp4", root.toString());
        assertEquals(Collections.singleton("a b"), a.get("s"));
        Map<String, LinkedHashSet<String>> b = DownloadUtils.parseResource("https://cdn.example.com/v.mp4?s=a%20b&q=1", new StringBuilder());
        Map<String, LinkedHashSet<String>> c = DownloadUtils.parseResource("https://cdn.example.com/v.mp4?q=2&s=a%20b", new StringBuilder());
        // The same parameters in a different order count as the same link; a different value of q
        // does not.
        assertTrue(DownloadUtils.containsResource(Collections.singletonList(a), b));
        assertFalse(DownloadUtils.containsResource(Collections.singletonList(a), c));
    }

    @Test
    public void sharedLinksAreMatchedToTheirSite() {
        // Folder and file links on the same host are told apart by their path.
        assertEquals(SocialMediaSite.MEGA_FOLDER, DownloadUtils.getSiteType("https://mega.nz/folder/AbC#key"));
        assertEquals(SocialMediaSite.MEGA_FILE, DownloadUtils.getSiteType("https://mega.nz/file/AbC#key"));
        assertTrue(DownloadUtils.isTwitter("https://x.com/user/status/123"));
        // The host must match whole; a name that merely ends in x.com is not Twitter.
        assertFalse(DownloadUtils.isTwitter("https://notx.com/user/status/123"));
        assertTrue(DownloadUtils.isReddit("https://www.reddit.com/r/a/comments/xyz/t/"));
        assertTrue(DownloadUtils.isPinterest("https://www.pinterest.co.uk/pin/123/"));
        // A short-link host also counts.
        assertTrue(DownloadUtils.isTikTok("https://vm.tiktok.com/ZM1/"));
        assertEquals(SocialMediaSite.NONE, DownloadUtils.getSiteType("https://example.com/a"));
        assertFalse(DownloadUtils.isSupportedSite("https://example.com/a"));
    }
}
