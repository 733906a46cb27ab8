package acr.browser.lightning.activity;

import android.app.Activity;

/**
 * No clash was found: the add button's download is stored without starting (SaveDownloadTask).
 */
public class AddNoClashTask
extends SaveDownloadTask {
    public final AddPrecheckTask check;

    public AddNoClashTask(AddPrecheckTask task, Activity activity) {
        super(new DownloadOptionsDialog(task), activity);
        this.check = task;
    }
}
