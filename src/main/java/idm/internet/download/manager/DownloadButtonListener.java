package idm.internet.download.manager;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DownloadTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The "download" button of the list screen's add-download dialog, as the tasks it hands work to
 * (ButtonPrepareDownloadTask, ButtonRunOnDismissListener, SocialMediaLinkFetchTask) see it: the
 * list screen, the download being added, its link field and the state of the link check. The
 * add screen's twin is ClickListener.
 */
public class DownloadButtonListener {
    public final MainActivity              mainActivity;
    public final DownloadInfo              info;
    public final MaterialEditText          nameField;
    public final CheckBox                  checkBox;
    public final ExecutorService           executor;
    public final DownloadTask.TaskListener progressDialog;
    public final AtomicReference           taskRef;
    public final AtomicReference           secure;

    public DownloadButtonListener(MainActivity mainActivity, DownloadInfo info, MaterialEditText nameField, CheckBox checkBox,
                                  ExecutorService executor, DownloadTask.TaskListener progressDialog, AtomicReference taskRef,
                                  AtomicReference secure) {
        this.mainActivity = mainActivity;
        this.info = info;
        this.nameField = nameField;
        this.checkBox = checkBox;
        this.executor = executor;
        this.progressDialog = progressDialog;
        this.taskRef = taskRef;
        this.secure = secure;
    }
}
