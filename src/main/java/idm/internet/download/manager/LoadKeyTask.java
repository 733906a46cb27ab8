/*
 * Loads a download's stored decryption key and IV off the main thread, then shows an editable
 * dialog holding them. doInBackground reads one thread record of the download from DownloadStore.
 * onSuccess2 fills the two fields and builds a dialog that does not dismiss itself. Update hands
 * the edited values to an UpdateKeyTask, which saves them and closes the dialog. Cancel refreshes
 * the download menu and closes the dialog directly.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DownloadStore;
import app.download.KeyValuePair;
import app.download.LoadingTask;
import app.download.TaskHost;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import idm.internet.download.manager.adm.lite.R;

public class LoadKeyTask extends LoadingTask<KeyValuePair<String,String>> {

    public final MainActivity.DownloadMenu menu;
    public final DownloadInfo info;
    public final MenuItem item;

    public LoadKeyTask(MainActivity.DownloadMenu menu,
                       TaskHost host,
                       DownloadInfo info,
                       MenuItem item) {
        super(host);
        this.menu = menu;
        this.info = info;
        this.item = item;
    }

    @Override
    public KeyValuePair<String, String> doInBackground() throws Throwable {
        Activity activity = menu.getLifecycleActivity();
        // Only the record at thread index 0 is read, and the key and IV are taken from it alone.
        ThreadInfo threadInfo = DownloadStore.getInstance(activity)
                .getThreadInfo(info.getKey(),0);
        if(threadInfo!=null){
            return new KeyValuePair<>(threadInfo.getM3u8Key(),threadInfo.getM3u8Iv());
        }
        // With no thread record, null reaches onSuccess2, which then opens the dialog with empty
        // fields.
        return null;
    }

    @Override
    public void onSuccess2(KeyValuePair<String, String> data) throws Exception {
        // The layout is inflated with a null parent and is attached only when the dialog takes it
        // as its custom view.
        View view = menu.getLayoutInflater().inflate(R.layout.dialog_update_decryption_key,null);
        MaterialEditText keyView = (MaterialEditText) view.findViewById(R.id.decryption_key);
        MaterialEditText ivView = (MaterialEditText) view.findViewById(R.id.decryption_iv);
        if(data!=null){
            keyView.setText(data.getKey());
            ivView.setText(data.getValue());
        }
        // Non-cancelable dialog holding the key/IV editor with update and cancel buttons
        new MaterialDialog.Builder(menu.getLifecycleActivity())
                .autoDismiss(false)
                .cancelable(false)
                .title(item.getTitle())
                .customView(view,false)
                .positiveText(menu.getString(R.string.update))
                .negativeText(menu.getString(R.string.action_cancel))
                .onPositive((dialog, which) -> updateKey(keyView,ivView,info,dialog,which))
                .onNegative((dialog,which) -> dismissAndRefresh(dialog,which))
                .show();
    }

    /**
     * Runs on the positive button. The dialog has autoDismiss off, so it is passed on and
     * UpdateKeyTask closes it once the key is stored.
     */
    private void updateKey(MaterialEditText keyView,
                           MaterialEditText ivView,
                           DownloadInfo info,
                           MaterialDialog dialog,
                           DialogAction which){
        // Passing this task lets UpdateKeyTask reach the menu through its loadTask field.
        new UpdateKeyTask(this,
                menu.getLifecycleActivity(),
                keyView,
                ivView,
                info,
                dialog).execute();
    }

    /**
     * Runs on the negative button. It refreshes the menu and then closes the dialog, since the
     * dialog never dismisses itself.
     */
    private void dismissAndRefresh(MaterialDialog dialog,
                                   DialogAction which){
        MainActivity.DownloadMenu.refresh(menu,false, true);
        dialog.dismiss();
    }
}
