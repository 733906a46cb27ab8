package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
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
        DownloadManager manager = freshManager();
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

    /** The manager over a new store and database, initialised with the app. */
    private static DownloadManager freshManager() {
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.instance = null;
        DownloadManager manager = DownloadManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        return manager;
    }

    private static DownloadInfo stored(DownloadStore store, String key, long length, ThreadInfo... parts) {
        DownloadInfo info = new DownloadInfo();
        info.setKey(key);
        info.setUrl("http://127.0.0.1:1/" + key + ".bin");
        info.setFileName(key + ".bin");
        info.setTotalSize(length);
        info.setRangeSupported(true);
        assertTrue(store.addDownload(info, java.util.Arrays.asList(parts), false));
        return info;
    }

    private static DownloadInfo byKey(List<DownloadInfo> infos, String key) {
        for (DownloadInfo info : infos) {
            if (key.equals(info.getKey())) return info;
        }
        return null;
    }

    @Test
    public void storedDownloadsReadBackWithTheirPartsSizesAndPaths() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = freshManager();
        DownloadStore store = manager.getStore();
        DownloadInfo parted = stored(store, "k3", 300L, new ThreadInfo(0, "K3", 0L, 99L).setLength(100L).setFinished(40L),
                new ThreadInfo(1, "K3", 100L, 199L).setLength(100L).setFinished(100L),
                new ThreadInfo(2, "K3", 200L, 299L).setLength(100L));
        stored(store, "k4", 500L);
        DownloadInfo segmented = new DownloadInfo().setLinkType(2);
        segmented.setKey("k5");
        segmented.setTotalSize(900L);
        assertTrue(store.addDownload(segmented, java.util.Arrays.asList(
                new ThreadInfo(0, "K5", 0L, 0L).setLength(100L).setFinished(100L).setUrl("http://127.0.0.1:1/0.ts"),
                new ThreadInfo(1, "K5", 0L, 0L).setLength(100L).setFinished(50L).setUrl("http://127.0.0.1:1/1.ts")), false));

        // One group per download, holding all of its parts.
        java.util.LinkedHashMap<String, DownloadInfo> byTag = new java.util.LinkedHashMap<>();
        byTag.put("K3", parted);
        List<DownloadTaskGroup> groups = store.getDownloadTaskGroups(byTag, () -> false);
        assertEquals(1, groups.size());
        assertEquals(3, groups.get(0).getThreadInfos().size());

        // Progress and size come from the parts; a download whose server takes ranges resumes.
        DownloadInfo read = byKey(store.getDownloadsByTags(context, new ArrayList<>(java.util.Collections.singletonList("K3"))), "K3");
        assertEquals(140L, read.getDownloadedBytes());
        assertEquals(300L, read.getTotalSize());
        assertTrue(read.isResumable());

        // Without parts, the stored length is the size; an active segmented download in secondary
        // mode keeps its stored length as the size and its parts' bytes as the progress.
        List<DownloadInfo> infos = store.getDownloadsByTags(java.util.Arrays.asList("K4", "K5"));
        assertEquals(500L, byKey(infos, "K4").getTotalSize());
        assertEquals(0L, byKey(infos, "K4").getDownloadedBytes());
        assertEquals(900L, byKey(infos, "K5").getTotalSize());
        assertEquals(150L, byKey(infos, "K5").getDownloadedBytes());

        Map<String, String> paths = new HashMap<>();
        paths.put("k4", "/storage/Moved");
        store.updatePaths(paths);
        assertEquals("/storage/Moved", manager.getDownload("K4").getFolder());
    }

    @Test
    public void aStoredTorrentReadsBackItsStoredLengthAsSizeAndItsFinishedBytesAsProgress() throws Exception {
        // As on a host where jlibtorrent's library loads.
        java.lang.reflect.Field supported = DownloadUtils.class.getDeclaredField("torrentSupported");
        supported.setAccessible(true);
        supported.set(null, true);
        try {
            DownloadStore store = freshManager().getStore();
            DownloadInfo info = new DownloadInfo();
            info.setKey("k6");
            info.setFileName("k6");
            info.setTotalSize(1000L);
            info.setDownloaded(250L);
            info.setTorrent(new Torrent());
            // A part left from fetching the .torrent file.
            assertTrue(store.addDownload(info, java.util.Collections.singletonList(new ThreadInfo(0, "K6", 0L, 99L).setLength(100L)), false));
            DownloadInfo read = store.getDownloadsByTags(java.util.Collections.singletonList("K6")).get(0);
            assertEquals(1000L, read.getTotalSize());
            assertEquals(250L, read.getDownloadedBytes());
        } finally {
            supported.set(null, null);
        }
    }
}
