package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.frostwire.jlibtorrent.Priority;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules that downloads rest on: the names files are saved under, when two links are the same
 * one, stored passwords, sizes, domains and torrent file priorities.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsNetTest {

    @Test
    public void sanitizeFileNameReplacesCharactersNoFileSystemTakes() {
        assertEquals("a_b_c__.mp4", DownloadUtils.sanitizeFileName("a/b:c*?.mp4"));
        assertEquals("x_y_z_.txt", DownloadUtils.sanitizeFileName("x\\y|z\".txt"));
        assertEquals("tab_name", DownloadUtils.sanitizeFileName("tab\tname"));
        // Trailing dots and spaces are dropped, surrounding spaces trimmed.
        assertEquals("report", DownloadUtils.sanitizeFileName("  report. . "));
        assertNull(DownloadUtils.sanitizeFileName(null));
    }

    @Test
    public void sanitizeFileNameKeepsTheExtensionOfALongName() {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            name.append('\u00e9');
        }
        String clean = DownloadUtils.sanitizeFileName(name + ".mkv");
        assertTrue(clean.endsWith(".mkv"));
        assertTrue(clean.getBytes(Charset.forName("UTF-8")).length <= 255);
    }

    @Test
    public void isSameUrlIgnoresSpellingButNotPathOrQuery() {
        assertTrue(DownloadUtils.isSameUrl("HTTP://Example.COM", "http://example.com/"));
        assertTrue(DownloadUtils.isSameUrl("https://example.com:443/a/b?x=1#part", "https://example.com/a/b?x=1"));
        assertTrue(DownloadUtils.isSameUrl("http://example.com:80/f.zip", "http://example.com/f.zip"));
        assertFalse(DownloadUtils.isSameUrl("https://example.com/a/B", "https://example.com/a/b"));
        assertFalse(DownloadUtils.isSameUrl("https://example.com/f?x=1", "https://example.com/f?x=2"));
        assertFalse(DownloadUtils.isSameUrl("http://example.com/f", "https://example.com/f"));
        assertFalse(DownloadUtils.isSameUrl(null, "https://example.com/"));
        assertTrue(DownloadUtils.isSameUrl(null, null));
    }

    @Test
    public void storedPasswordReadsBack() {
        String password = "p@ss w\u00f6rd:1";
        String stored = DownloadUtils.encrypt(password);
        assertNotEquals(password, stored);
        assertFalse(stored.contains(password));
        assertEquals(password, DownloadUtils.decrypt(stored));
        assertEquals(password, DownloadUtils.decodePassword(DownloadUtils.encodePassword(password)));
        // A random IV: the same password is stored differently each time, and both read back.
        String again = DownloadUtils.encrypt(password);
        assertNotEquals(stored, again);
        assertEquals(password, DownloadUtils.decrypt(again));
    }

    @Test
    public void storedPasswordKeyIsNotTheOneMadeFromThePackageName() throws Exception {
        String stored = DownloadUtils.encrypt("secret");
        assertEquals("secret", DownloadUtils.decrypt(stored));
        byte[] data = Base64.decode(stored.substring("enc1:".length()), Base64.NO_WRAP);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (RuntimeEnvironment.getApplication().getPackageName() + "/stored-credentials/v1").getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(data, 0, 16));
        String read;
        try {
            read = new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (GeneralSecurityException e) {
            read = null;
        }
        assertNotEquals("secret", read);
    }

    @Test
    public void passwordsStoredBeforeEncryptionAndDamagedValues() {
        // A value saved in plain text (before encryption) still reads.
        assertEquals("plain", DownloadUtils.decrypt("plain"));
        assertNull(DownloadUtils.decrypt(null));
        assertEquals("", DownloadUtils.encrypt(""));
        String stored = DownloadUtils.encrypt("secret");
        char last = stored.charAt(stored.length() - 3);
        String damaged = stored.substring(0, stored.length() - 3) + (last == 'A' ? 'B' : 'A') + stored.substring(stored.length() - 2);
        assertNotEquals("secret", DownloadUtils.decrypt(damaged));
    }

    @Test
    public void fileNameFromServerHeaders() {
        assertEquals("\u20ac rates.pdf", DownloadUtils.guessFileName("https://example.com/dl?id=3",
                "attachment; filename=\"rates.pdf\"; filename*=UTF-8''%E2%82%AC%20rates.pdf", "application/pdf", null));
        assertEquals("report.pdf", DownloadUtils.guessFileName("https://example.com/dl",
                "attachment; filename=\"report.pdf\"", null, null));
        // No header: the URL's last path part, with the MIME type's extension when it has none.
        assertEquals("movie.mp4", DownloadUtils.guessFileName("https://example.com/v/movie?t=1#x", null, "video/mp4", null));
        assertEquals("a b.zip", DownloadUtils.guessFileName("https://example.com/a%20b.zip", null, null, null));
    }

    @Test
    public void extensionsAndRedirects() {
        assertEquals("clip.ts", DownloadUtils.replaceExtension("clip.mp4", ".ts"));
        assertEquals("clip.vtt", DownloadUtils.replaceExtension("clip", ".vtt"));
        assertEquals("https://example.com/b/c.zip", DownloadUtils.resolveUrl("https://example.com/a/x.html", "/b/c.zip"));
        assertEquals("https://cdn.example.org/f", DownloadUtils.resolveUrl("https://example.com/a/", "https://cdn.example.org/f"));
    }

    @Test
    public void sizesAndSizeFilter() {
        assertEquals("512 B", DownloadUtils.formatSize(false, 512L));
        assertEquals("1.5 MB", DownloadUtils.formatSize(false, 1572864L, 1));
        assertEquals("2 GB", DownloadUtils.formatSize(false, 2147483648L, 2));
        // min 1 MB, max 2048 MB
        assertTrue(DownloadUtils.isInSizeRange(1, "MB", 2048, "MB", 5L * 1024 * 1024));
        assertFalse(DownloadUtils.isInSizeRange(1, "MB", 2048, "MB", 1000L));
        assertFalse(DownloadUtils.isInSizeRange(1, "MB", 2048, "MB", 3L * 1024 * 1024 * 1024));
    }

    @Test
    public void hostsAndDomains() {
        assertEquals("example.co.uk", DownloadUtils.getBaseDomain("a.b.example.co.uk"));
        assertEquals("example.com", DownloadUtils.getBaseDomain("cdn.example.com"));
        assertEquals("example.com", DownloadUtils.normalizeHost("https://WWW.Example.com./path"));
        assertTrue(DownloadUtils.isSameDomain("https://video.example.com/x", "example.com"));
        assertFalse(DownloadUtils.isSameDomain("https://badexample.com/x", "example.com"));
        assertEquals("ads.example.net", DownloadUtils.extractHost("0.0.0.0 ads.example.net # tracker"));
        assertNull(DownloadUtils.extractHost("127.0.0.1 localhost"));
        // Filter tokens are indexed by hashSubstring; a whole-word hash must be the same.
        assertEquals(DownloadUtils.hashString("banner"), DownloadUtils.hashSubstring("#banner .x", 1, 7));
    }

    @Test
    public void hostKeyIsTheSameForEveryLinkOfAHost() {
        assertEquals("cdn.example.com", DownloadUtils.buildHostKey("https://CDN.example.com/a.zip?t=1", "https://example.com/"));
        assertEquals(DownloadUtils.buildHostKey("https://cdn.example.com/a.zip", null),
                DownloadUtils.buildHostKey("https://cdn.example.com/b/c.mp4", null));
    }

    @Test
    public void redditPostMedia() {
        String video = "[{\"data\":{\"children\":[{\"data\":{\"title\":\"Clip\",\"secure_media\":{\"reddit_video\":"
                + "{\"fallback_url\":\"https://v.redd.it/a/DASH_720.mp4?source=fallback\",\"hls_url\":\"https://v.redd.it/a/HLSPlaylist.m3u8?a=1&amp;b=2\"}}}}]}}]";
        StringBuilder title = new StringBuilder();
        java.util.Map<String, Integer> links = DownloadUtils.parseRedditLinks(video, "https://www.reddit.com/r/x/comments/a/clip/", title);
        assertEquals("Clip", title.toString());
        assertEquals(1, links.size());
        assertEquals(Integer.valueOf(3), links.get("https://v.redd.it/a/HLSPlaylist.m3u8?a=1&b=2"));

        String gallery = "[{\"data\":{\"children\":[{\"data\":{\"title\":\"Pics\",\"gallery_data\":{\"items\":[{\"media_id\":\"b\"},{\"media_id\":\"a\"}]},"
                + "\"media_metadata\":{\"a\":{\"e\":\"Image\",\"s\":{\"u\":\"https://preview.redd.it/a.jpg?w=1&amp;s=x\"}},"
                + "\"b\":{\"e\":\"Image\",\"s\":{\"u\":\"https://preview.redd.it/b.png\"}}}}}]}}]";
        links = DownloadUtils.parseRedditLinks(gallery, "https://www.reddit.com/gallery/z", new StringBuilder());
        // In the gallery's order, each a photo (1).
        assertEquals(java.util.Arrays.asList("https://preview.redd.it/b.png", "https://preview.redd.it/a.jpg?w=1&s=x"),
                new java.util.ArrayList<>(links.keySet()));
        assertEquals(Integer.valueOf(1), links.get("https://preview.redd.it/b.png"));
    }

    @Test
    public void linksOfAPageOfLinks() {
        StringBuilder title = new StringBuilder();
        java.util.Map<String, String> links = DownloadUtils.parseHtmlLinks("<html><head><title>Files</title></head><body>"
                + "<a href=\"a.zip\">A</a><a href=\"/b/c.mp4\">C</a><a href=\"mailto:x@y\">m</a><a href=\"a.zip\">again</a></body></html>",
                "https://files.example.com/dir/index.html", title);
        assertEquals("Files", title.toString());
        assertEquals(2, links.size());
        assertEquals("A", links.get("https://files.example.com/dir/a.zip"));
        assertTrue(links.containsKey("https://files.example.com/b/c.mp4"));
    }

    @Test
    public void torrentFilePrioritiesReadAsStored() {
        Priority[] priorities = DownloadUtils.parsePriorities("4,0,7");
        assertEquals(3, priorities.length);
        assertEquals(Priority.IGNORE, priorities[1]);
        assertEquals(Priority.SEVEN, priorities[2]);
        assertEquals(4, priorities[0].swig());
        assertEquals(0, DownloadUtils.parsePriorities("").length);
    }
}
