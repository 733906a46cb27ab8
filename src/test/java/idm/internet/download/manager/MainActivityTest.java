package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.download.DownloadStore;
import idm.internet.download.manager.adm.lite.R;

/**
 * The launcher lists what the engine stored; the add-download screen shows the link it was opened
 * with.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherResumesAndListsStoredDownload() throws Exception {
        DownloadInfo info = new DownloadInfo().generateKey();
        info.setUrl("http://127.0.0.1:1/files/report.pdf");
        info.setFileName("report.pdf");
        info.setFolder(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        assertTrue(DownloadStore.getInstance(RuntimeEnvironment.getApplication()).addDownload(info, null, false));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertFalse(activity.isFinishing());

        // The list is read off the UI thread; wait for its result to reach the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (activity.downloadMenu.adapter.getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The store is the app's singleton, so downloads saved by other tests may be listed too.
        int position = -1;
        for (int i = 0; i < activity.downloadMenu.adapter.getCount(); i++) {
            if (info.getKey().equals(activity.downloadMenu.adapter.getItem(i).getKey())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        View row = activity.downloadMenu.adapter.getView(position, null, activity.downloadMenu.listView);
        assertEquals("report.pdf", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void downloaderShowsViewIntentLink() {
        String url = "http://127.0.0.1:1/files/archive.zip";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Downloader.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        Downloader downloader = Robolectric.buildActivity(Downloader.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(url, downloader.linkInput.getText().toString());
    }
}
