package app.download;

import java.util.List;

/**
 * Storage for download entries, their segments and proxy settings. Entries are addressed by entry
 * id, and groups of entries by gid.
 */
public interface DownloadStore2 {
        List<DownloadEntry3.EntrySegment> getEntrySegments(String entryId);

        List<DownloadEntry3> getActiveEntries();

        DownloadEntry3 getEntry(String entryId);

        List<Segment> getSegments(String entryId);

        int getDownloadCount(String url);

        List<DownloadEntry3> getAllEntries();

        int countSegments(String entryId);

        List<String> getChildIds(String gid);

        int getEntryCount();

        List<DownloadEntry3> getEntries(int limit);

        List<String> getEntryIds(String gid);

        ProxyConfig.ProxyMode getProxyMode(String proxyId);

        List<String> getUrls();

        int updateProgress(String id, long p);

        /**
         * Varargs lets one call set the proxy mode for any number of entries. The signature also
         * accepts an empty ids array.
         */
        int updateProxy(ProxyConfig.ProxyMode proxyMode, String... ids);

        void updateSize(String id, long l);

        void deleteEntry(String id);

        void saveEntry(DownloadEntry3 entry);

        void saveSegment(String id, Segment connector);
    }
