/*
 * Declares storage operations over download entries and their segments, using WorkManager's
 * WorkSpec and Data as record types. Callers look entries up by entry id, group id or URL, count
 * and page through them, save or delete them, and update progress, size and WorkInfo.State values.
 */
package app.download;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import java.util.List;

public interface DownloadStore2 {
        List<WorkSpec.IdAndState> getEntrySegments(String entryId);

        List<WorkSpec> getActiveEntries();

        WorkSpec getEntry(String entryId);

        List<Data> getSegments(String entryId);

        int getDownloadCount(String url);

        List<WorkSpec> getAllEntries();

        int countSegments(String entryId);

        List<String> getChildIds(String gid);

        int getEntryCount();

        List<WorkSpec> getEntries(int limit);

        List<String> getEntryIds(String gid);

        WorkInfo.State getProxyMode(String proxyId);

        List<String> getUrls();

        int updateProgress(String id, long p);

        int updateProxy(WorkInfo.State proxyMode, String... ids);

        void updateSize(String id, long l);

        void deleteEntry(String id);

        void saveEntry(WorkSpec entry);

        void saveSegment(String id, Data connector);
    }
