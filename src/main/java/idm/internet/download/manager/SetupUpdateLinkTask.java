package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Update-link choice: the stored download of the same file takes this download's links, without
 * preparing or starting it.
 */
public class SetupUpdateLinkTask extends DialogTask {

    public final ChoiceClickListener choiceListener;
    public final MaterialDialog dialog;

    public SetupUpdateLinkTask(ChoiceClickListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.choiceListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The stored download the record points to gets this download's links; the toast below
        // uses the new download's getFileName().
        DownloadManager.getInstance().getStore().
                updateUris(choiceListener.setupTask.dr.getUrl(),
                        choiceListener.setupTask.downloadInfo,
                        choiceListener.setupTask.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!DownloadUtils.getSettings(choiceListener.setupTask.owner.downloader.getApplicationContext()).
                isSilentMode()) {
            DownloadUtils.showToast(choiceListener.setupTask.owner.downloader.getApplicationContext(),
                    choiceListener.setupTask.owner.downloader.getString(R.string.added_file,
                            choiceListener.setupTask.downloadInfo.getFileName()));
        }
        // Dismisses the choice dialog and then its parent setup dialog.
        dialog.dismiss();
        choiceListener.setupTask.parentDialog.dismiss();
    }
}
