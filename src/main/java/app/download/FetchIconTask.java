package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;

import idm.internet.download.manager.adm.lite.R;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads a shortcut icon off the main thread and, once done, shows it in the dialog; a null icon
 * leads to an error toast instead.
 */
public class FetchIconTask extends LoadingTask<ShortcutTile> {

    public final Activity val$activity;
    public final String val$url;
    public final int val$width, val$height;
    public final String val$name;
    public final AtomicReference val$result;
    public final MaterialDialog val$dialog;

    public FetchIconTask(TaskHost host, Activity activity, String url, int width, int height, String name, AtomicReference result, MaterialDialog dialog) {
        super(host);
        this.val$activity = activity;
        this.val$url = url;
        this.val$width = width;
        this.val$height = height;
        this.val$name = name;
        this.val$result = result;
        this.val$dialog = dialog;
    }

    @Override
    public ShortcutTile doInBackground() throws Throwable {
        return AppUtils.fetchIcon(val$activity, val$url, val$width, val$height, val$name);
    }

    @Override
    public void onSuccess2(ShortcutTile tile) throws Exception {

        // The result is kept in the shared reference so callers holding it can use the icon later,
        // even when it is null.
        val$result.set(tile);

        if (val$result.get() != null) {
            DownloadDialogs.showIconLabelDialog((Activity & ActivityResultHost) val$activity, DialogTaskHost.of(val$dialog), (ShortcutTile) val$result.get());
        } else {
            DownloadUtils.showToast(val$activity, val$activity.getString(R.string.some_error_occurred));
        }
    }
}
