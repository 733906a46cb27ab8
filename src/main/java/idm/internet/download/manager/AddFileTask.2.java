package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Stores the download under the name typed into the setup dialog, without preparing or starting
 * it.
 */
public class AddFileTask extends DialogTask {

    public final ChoiceClickListener choiceListener;
    public final MaterialDialog dialog;

    public AddFileTask(ChoiceClickListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.choiceListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The stored name comes from the name field's text, not from download.getFileName(); the
        // toast below still uses getFileName().
        DownloadManager.getInstance().getStore().
                insertWithName(DownloadSetupTask.getNameInput(choiceListener.setupTask).getText(),
                        choiceListener.setupTask.download,
                        choiceListener.setupTask.folder);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!DownloadUtils.getSettings(choiceListener.setupTask.installer.downloader.getApplicationContext()).
                isSilentMode()) {
            DownloadUtils.showToast(choiceListener.setupTask.installer.downloader.getApplicationContext(),
                    choiceListener.setupTask.installer.downloader.getString(R.string.added_file,
                            choiceListener.setupTask.download.getFileName()));
        }
        // Dismisses the choice dialog and then its parent setup dialog.
        dialog.dismiss();
        choiceListener.setupTask.dialog.dismiss();
    }
}
