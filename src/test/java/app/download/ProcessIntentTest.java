package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;
import java.util.TreeMap;

/** processIntent's routing of links handed to the app, and the link/host rules the filters and torrents rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProcessIntentTest {

    private Intent started(Application app) {
        // Each call takes the next started activity off the queue, so successive calls see the
        // starts in order.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent;
    }

    @Test
    public void sharedTextOpensItsLinkInTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Have a look: https://example.com/files/a.zip?x=1 and tell me")
                .putExtra(Intent.EXTRA_SUBJECT, "A file");
        // In these tests the flags false,false open the browser, true,false the incognito browser,
        // and false,true the add screen.
        DownloadUtils.processIntent(share, app, false, false);
        Intent intent = started(app);
        assertEquals("acr.browser.lightning.activity.MainActivity", intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link is cut out of the surrounding words with its query kept, and the subject
        // becomes the title.
        assertEquals(Uri.parse("https://example.com/files/a.zip?x=1"), intent.getData());
        assertEquals("A file", intent.getStringExtra("extra_title"));
        assertTrue(intent.getBooleanExtra("extra_called_from_within_app", false));
    }

    @Test
    public void viewLinkGoesToIncognitoOrToTheAddDownloadScreen() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadUtils.processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/")), app, true, false);
        assertEquals("acr.browser.lightning.activity.IncognitoActivity", started(app).getComponent().getClassName());

        DownloadUtils.processIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/big.iso")), app, false, true);
        Intent download = started(app);
        assertEquals("idm.internet.download.manager.Downloader", download.getComponent().getClassName());
        assertEquals("http://example.org/big.iso", download.getDataString());
    }

    @Test
    public void magnetLinkAlwaysGoesToTheAddDownloadScreen() {
        Application app = RuntimeEnvironment.getApplication();
        String magnet = "magnet:?xt=urn:btih:ABCDEF0123456789ABCDEF0123456789ABCDEF01&dn=name";
        // A magnet in shared text goes to the add screen even with both flags false and no type
        // set.
        DownloadUtils.processIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "get " + magnet), app, false, false);
        Intent intent = started(app);
        assertEquals("idm.internet.download.manager.Downloader", intent.getComponent().getClassName());
        assertEquals(magnet, intent.getDataString());
    }

    @Test
    public void withoutContextTheIntentIsOnlyMadeUniform() {
        Application app = RuntimeEnvironment.getApplication();
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "www.example.net/page");
        Intent result = DownloadUtils.processIntent(share, null, false, false);
        assertEquals(Intent.ACTION_VIEW, result.getAction());
        assertEquals("http://www.example.net/page", result.getDataString());
        assertNull(result.getComponent());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        // Text with no link gives null.
        assertNull(DownloadUtils.processIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no link here"), app, false, false));
    }

    @Test
    public void hostHashMatchesRequestUrlAndHostsEntry() {
        // The host is taken with case folded and scheme, port, path and query dropped. A subdomain
        // hashes apart from its parent.
        assertEquals(DownloadUtils.hostHash("ads.example.com"), DownloadUtils.hostHash("https://ADS.example.com/banner.js?x=1"));
        assertEquals(DownloadUtils.hostHash("ads.example.com"), DownloadUtils.hostHash("http://ads.example.com:8080/"));
        assertTrue(DownloadUtils.hostHash("example.com") != DownloadUtils.hostHash("https://ads.example.com/"));
    }

    @Test
    public void magnetPartsAndTrackerChecks() {
        String magnet = "magnet:?xt=urn:btih:ABCDEF0123456789ABCDEF0123456789ABCDEF01&dn=My%20File&tr=udp%3A%2F%2Ftracker.example%3A80&tr=http://t2.example/announce";
        // The info hash comes back in lower case.
        assertEquals("abcdef0123456789abcdef0123456789abcdef01", DownloadUtils.magnetHash(magnet));
        Map<String, java.util.List<String>> parts = DownloadUtils.parseMagnetParts(magnet);
        // Values are percent-decoded and repeated keys keep their order.
        assertEquals("My File", parts.get("dn").get(0));
        assertEquals("udp://tracker.example:80", parts.get("tr").get(0));
        assertTrue(DownloadUtils.isInvalidTracker("REMOVE"));
        assertTrue(DownloadUtils.isInvalidTracker("ftp://t.example/announce"));
        assertTrue(!DownloadUtils.isInvalidTracker("udp://tracker.example:80"));
    }

    @Test
    public void storedTrackersAndThreadProgressReadBack() {
        // Entries are split on "~~~" and duplicates are dropped, so three entries give 2. An empty
        // string gives none.
        assertEquals(2, DownloadUtils.parseTrackers("udp://a.example:1~~~http://b.example/announce~~~udp://a.example:1").size());
        assertEquals(0, DownloadUtils.parseTrackers("").size());
        TreeMap<Integer, Float> progress = new TreeMap<>();
        progress.put(0, 0.5f);
        progress.put(1, 1.0f);
        // Keys come back as 0-based indexes in the order the values were joined.
        assertEquals(progress, DownloadUtils.parseThreadPercents(DownloadUtils.joinFloats(progress.values())));
    }

    @Test
    public void pathAndSchemeHelpers() {
        // All leading "/" characters are removed, and null gives "".
        assertEquals("storage/emulated/0", DownloadUtils.trimLeading("//storage/emulated/0", "/"));
        assertEquals("", DownloadUtils.trimLeading(null, "/"));
        // The prefix test ignores case, and null never matches.
        assertTrue(DownloadUtils.startsWith("DATA:text/plain,x", "data:"));
        assertTrue(!DownloadUtils.startsWith(null, "data:"));
        assertTrue(DownloadUtils.startsWithAny("chrome://kill", "javascript:", "chrome://kill"));
    }
}
