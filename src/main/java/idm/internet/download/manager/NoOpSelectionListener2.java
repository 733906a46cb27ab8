package idm.internet.download.manager;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Selection callback that returns false for every selection and does nothing else.
 */
public class NoOpSelectionListener2 implements MaterialDialog.ListCallbackSingleChoice {

    public final DownloadSetupTask setupTask;

    public NoOpSelectionListener2(DownloadSetupTask setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        return false;
    }
}
