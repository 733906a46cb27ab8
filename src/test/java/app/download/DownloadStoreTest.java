package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store DownloadManager hands out keeps a download with its parts in SQLite: saved, read
 * back with the parts' offsets and progress, and deleted with its parts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {

    @Test
    public void savesReadsBackAndDeletesADownloadWithItsParts() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = DownloadManager.getInstance();
        manager.init(context);
        DownloadStore store = manager.getStore();

        DownloadInfo info = new DownloadInfo();
        info.setKey("k1");
        info.setUrl("http://127.0.0.1:1/file.bin");
        info.setFolder(context.getFilesDir().getAbsolutePath());
        info.setFileName("file.bin");
        info.setTotalSize(300L);

        List<ThreadInfo> parts = new ArrayList<>();
        parts.add(new ThreadInfo(0, "K1", 0L, 99L).setLength(100L));
        parts.add(new ThreadInfo(1, "K1", 100L, 199L).setLength(100L));
        parts.add(new ThreadInfo(2, "K1", 200L, 299L).setLength(100L));

        assertTrue(store.addDownload(info, parts, false));
        // The same key is not added twice.
        assertFalse(store.addDownload(info, parts, false));
        assertTrue(store.hasDownload("K1"));

        DownloadInfo stored = manager.getDownload("K1");
        assertNotNull(stored);
        assertEquals("http://127.0.0.1:1/file.bin", stored.getUrl());
        assertEquals("file.bin", stored.getFileName());

        List<ThreadInfo> storedParts = store.getThreadInfoListByTag("K1");
        assertEquals(3, storedParts.size());
        Map<Integer, ThreadInfo> byId = new HashMap<>();
        for (ThreadInfo part : storedParts) {
            byId.put(part.getId(), part);
        }
        assertEquals(100L, byId.get(1).getStart());
        assertEquals(199L, byId.get(1).getEnd());

        Map<Integer, Long> finished = new HashMap<>();
        finished.put(1, 40L);
        store.updateThreadsFinished("K1", finished);
        assertEquals(40L, store.getThreadInfo("K1", 1).getFinished());
        assertFalse(store.isThreadFinished("K1", 1));

        manager.remove("K1");
        assertFalse(store.hasDownload("K1"));
        assertEquals(0, store.getThreadInfoListByTag("K1").size());
    }

    @Test
    public void anUpdateOfAStoredDownloadKeepsItsCookiesHiddenAndEncryptedMarks() {
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.instance = null;
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = DownloadManager.getInstance();
        manager.init(context);
        DownloadStore store = manager.getStore();
        DownloadInfo info = new DownloadInfo();
        info.setKey("k2");
        info.setUrl("http://127.0.0.1:1/list.m3u8");
        info.setFileName("list.ts");
        // Cookies set as the service and the grabber set them; read back as the connect reads them.
        info.setSourceName("src=1").setHidden(true).setM3u8Encrypted(true);
        assertTrue(store.addDownload(info, null, false));
        // Read back, updated as the row menu updates it, and read back again.
        for (int pass = 0; pass < 2; pass++) {
            DownloadInfo stored = manager.getDownload("K2");
            assertEquals("src=1", stored.getCookie());
            assertTrue(stored.isHidden());
            assertTrue(stored.isM3u8Encrypted());
            store.update(stored);
        }
        manager.remove("K2");
    }
}
