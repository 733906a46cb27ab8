package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A shown MaterialDialog as the host of a LoadingTask: the loading overlay covers the dialog's
 * window, back presses are held while the task runs, and closing the host dismisses the dialog.
 * One host is kept per dialog for as long as the dialog lives (LoadingTask keeps its host only
 * weakly).
 */
public final class DialogTaskHost implements TaskHost {

    /**
     * Weak keys let an entry go once its dialog is collected. The host holds its dialog only
     * weakly, so a value never keeps its own key alive.
     */
    private static final Map<MaterialDialog, DialogTaskHost> HOSTS = new WeakHashMap<>();

    private final WeakReference<MaterialDialog> dialogRef;
    /**
     * volatile so the key listener sees the latest value, whichever thread set it.
     */
    private volatile boolean disableBackPress;

    private DialogTaskHost(MaterialDialog dialog) {
        this.dialogRef = new WeakReference<>(dialog);
        // Only back is consumed, and only while disabled; other keys pass through. This replaces
        // any key listener the dialog already had.
        dialog.setOnKeyListener((d, keyCode, event) -> disableBackPress && keyCode == KeyEvent.KEYCODE_BACK);
    }

    /**
     * synchronized because WeakHashMap is not thread-safe. Repeated calls return the same host, so
     * the key listener is set only once.
     */
    public static synchronized DialogTaskHost of(MaterialDialog dialog) {
        DialogTaskHost host = HOSTS.get(dialog);
        if (host == null) {
            host = new DialogTaskHost(dialog);
            HOSTS.put(dialog, host);
        }
        return host;
    }

    @Override
    public void close() {
        MaterialDialog dialog = dialogRef.get();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The activity the dialog was built for.
     */
    @Override
    public Activity getActivity() {
        MaterialDialog dialog = dialogRef.get();
        if (dialog == null) {
            // null once the dialog has been collected, which isActivityDestroyed treats as
            // destroyed.
            return null;
        }
        Context context = dialog.getBuilder().getContext();
        // Unwraps wrapper layers (a themed context, for example) until an activity is found. When
        // the chain holds none, the owner activity is used.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : dialog.getOwnerActivity();
    }

    @Override
    public View getAnchorView() {
        MaterialDialog dialog = dialogRef.get();
        return dialog != null ? dialog.getView() : null;
    }

    @Override
    public View getDecorView() {
        MaterialDialog dialog = dialogRef.get();
        return dialog != null && dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
    }

    @Override
    public View getElevatedAnchorView() {
        return null;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public boolean isActivityDestroyed() {
        Activity activity = getActivity();
        // A missing activity counts as destroyed, so a task leaves the UI of a screen that is gone
        // alone.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * The owner activity's choice when it is a host itself, otherwise the dialog theme's
     * isLightTheme attribute.
     */
    @Override
    public boolean isDarkTheme() {
        Activity activity = getActivity();
        if (activity instanceof TaskHost) {
            return ((TaskHost) activity).isDarkTheme();
        }
        MaterialDialog dialog = dialogRef.get();
        TypedValue value = new TypedValue();
        // Dark only when the attribute resolves and is false (0). An unresolved attribute or a
        // collected dialog counts as light.
        return dialog != null && dialog.getContext().getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data == 0;
    }

    @Override
    public void setDisableBackPress(boolean disable) {
        disableBackPress = disable;
    }
}
