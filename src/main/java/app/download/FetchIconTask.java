/*
 * Fetches a shortcut icon for url at the given size off the main thread. On success it stores the
 * icon in the shared result and opens the icon-and-label dialog, or shows an error toast when no
 * icon came back.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;

import idm.internet.download.manager.adm.lite.R;

import java.util.concurrent.atomic.AtomicReference;

public class FetchIconTask extends LoadingTask<ShortcutTile> {

    public final Activity activity;
    public final String url;
    public final int width, height;
    public final String name;
    public final AtomicReference result;
    public final MaterialDialog dialog;

    public FetchIconTask(TaskHost host, Activity activity, String url, int width, int height, String name, AtomicReference result, MaterialDialog dialog) {
        super(host);
        this.activity = activity;
        this.url = url;
        this.width = width;
        this.height = height;
        this.name = name;
        this.result = result;
        this.dialog = dialog;
    }

    @Override
    public ShortcutTile doInBackground() throws Throwable {
        return AppUtils.fetchIcon(activity, url, width, height, name);
    }

    @Override
    public void onSuccess2(ShortcutTile tile) throws Exception {

        result.set(tile);

        if (result.get() != null) {
            // The intersection cast requires activity to also implement ActivityResultHost, or it
            // throws ClassCastException. The dialog is wrapped with DialogTaskHost.of to become
            // the host argument.
            DownloadDialogs.showIconLabelDialog((Activity & ActivityResultHost) activity, DialogTaskHost.of(dialog), (ShortcutTile) result.get());
        } else {
            DownloadUtils.showToast(activity, activity.getString(R.string.some_error_occurred));
        }
    }
}
