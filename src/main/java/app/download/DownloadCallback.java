package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.List;

/**
 * What a link-picking dialog (media options, social-media posts, page links) reports back to the
 * screen that opened it: a chosen link to open in the add-download dialog, or the end of the flow.
 */
public interface DownloadCallback {

    /**
     * The flow ended; success is true when downloads were added.
     */
    void onFinish(boolean success);

    void onCancel();

    void onDismiss();

    /**
     * Opens the screen's add-download dialog for the prepared download; fileName is the name to
     * offer and allowChangeName whether the user may edit it.
     */
    void showAddDialog(DownloadInfo info, List<ThreadInfo> threadInfos, String fileName, boolean allowChangeName);
}
