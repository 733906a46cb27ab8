/*
 * Saves an edited decryption key and IV for a download and then closes the editor dialog.
 * onPreExecute reads the two fields on the main thread. doInBackground writes them to
 * DownloadStore under the download's key. onPostExecute shows a success toast, refreshes the menu
 * and dismisses the dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DialogTask;
import app.download.DownloadStore;
import app.download.DownloadUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class UpdateKeyTask extends DialogTask {

    public final LoadKeyTask loadTask;
    public final MaterialEditText keyView;
    public final MaterialEditText ivView;
    public final DownloadInfo info;
    public final MaterialDialog dialog;
    /**
     * Copies of the field text, taken in onPreExecute so the background step never touches the
     * views.
     */
    public String key;
    public String iv;

    public UpdateKeyTask(LoadKeyTask loadTask,
                         Activity activity,
                         MaterialEditText keyView,
                         MaterialEditText ivView,
                         DownloadInfo info,
                         MaterialDialog dialog) {
        super(activity);
        this.loadTask = loadTask;
        this.keyView = keyView;
        this.ivView = ivView;
        this.info = info;
        this.dialog = dialog;
    }

    @Override
    public void onPreExecute(){
        super.onPreExecute();
        // Trimmed before saving: " abc " is saved as "abc", and a blank field is saved as an empty
        // string.
        key = keyView.getText().toString().trim();
        iv = ivView.getText().toString().trim();
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadStore.getInstance(loadTask.menu.getLifecycleActivity())
                .updateM3u8Key(info.getKey(),key,iv);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid){
        DownloadUtils.showToast(loadTask.menu.getLifecycleActivity(),
                loadTask.menu.getString(R.string.success_action));
        // The refresh runs before the dialog closes, so the menu is refreshed while the editor is
        // still showing.
        MainActivity.DownloadMenu.refresh(loadTask.menu,false, true);
        super.onPostExecute(aVoid);
        // The dialog was built with autoDismiss off, so it stays open until this point.
        dialog.dismiss();
    }
}
