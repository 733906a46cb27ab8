package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.List;

/**
 * A download together with its part rows, as read back from the store or built for a batch of
 * links to add. The part list may be null when the parts are made later.
 */
public class DownloadTaskGroup {

    public final DownloadInfo info;
    public final List<ThreadInfo> threadInfos;

    public DownloadTaskGroup(DownloadInfo info, List<ThreadInfo> threadInfos) {
        this.info = info;
        this.threadInfos = threadInfos;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public List<ThreadInfo> getThreadInfos() {
        return threadInfos;
    }
}
