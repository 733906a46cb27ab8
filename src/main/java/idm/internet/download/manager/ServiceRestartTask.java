/*
 * Restarts a download through DownloadService on a background thread inside a DialogTask, then
 * refreshes the download menu and shows any error.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadUtils;

public class ServiceRestartTask extends DialogTask {

    public final ServiceRestartListener listener;
    public String error;
    public ServiceRestartTask(ServiceRestartListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public Void doInBackground() {
        try{
            DownloadService.restartDownloadService(listener.action.confirmation.menu.getLifecycleActivity(),
                    listener.info,false,false);
        }catch (Throwable t){
            // Every failure is caught and only its message is kept, so onPostExecute still runs. A
            // throwable with a null or empty message shows no error.
            error = t.getMessage();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid){
        // The menu is refreshed before the parent's post-execute step and before the error dialog
        // is shown.
        MainActivity.DownloadMenu.refresh(listener.action.confirmation.menu,false, true);
        super.onPostExecute(aVoid);
        if(!DownloadUtils.isNullOrEmpty(error)){
            DownloadUtils.showError(listener.action.confirmation.menu.getLifecycleActivity(),error);
        }
    }
}
