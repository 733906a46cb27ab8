/*
 * Runs background work on behalf of a TaskHost while covering the host's window with an inflated
 * overlay, then reports the outcome on that host. preExecute turns off back press, hides the
 * keyboard, adds the overlay and calls onPrepare. On completion postSuccess or postError turns
 * back press on again, removes the overlay, and then calls onSuccess2 or showError. The host and
 * overlay are held only weakly, and results are dropped once the host is gone or its activity is
 * destroyed. onCleanup cancels the task and clears both references.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import idm.internet.download.manager.adm.lite.R;

import java.lang.ref.WeakReference;

public abstract class LoadingTask<T> extends BackgroundTask<T> {

    /**
     * When true, a non-Activity host is closed after the error message is shown, and the snackbar
     * path is skipped for such hosts.
     */
    private final boolean closeOnError;
    /**
     * Fallback error text, resolved once from the host's activity at construction.
     */
    private final String defError;
    private final boolean showSnackBarError;
    /**
     * Held weakly so a running task does not keep the host alive; cleared by destroy, after which
     * getActivity and getFragment return null.
     */
    private final WeakReference<TaskHost> subjectWeakReference;
    private WeakReference<View> loadingViewWeakReference;

    /**
     * Defaults to snackbar errors with no closing.
     */
    public LoadingTask(final TaskHost subject) {
        this(subject, true, false);
    }

    /**
     * One flag sets both: closeOnError true gives snackbar false and close true, while false gives
     * snackbar true and close false.
     */
    public LoadingTask(final TaskHost subject, boolean closeOnError) {
        this(subject, !closeOnError, closeOnError);
    }

    public LoadingTask(final TaskHost subject, boolean showSnackBarError, boolean closeOnError) {
        this.showSnackBarError = showSnackBarError;
        this.closeOnError = closeOnError;
        subjectWeakReference = new WeakReference<>(subject);
        // The host must already have an activity here, because calling getString on a null
        // activity throws.
        defError = subject.getActivity().getString(R.string.hidden_string_57);
    }

    private static void hideKeyboard(final Activity activity) {
        if (activity == null) return;
        try {
            hideKeyboard(activity.getWindow());
        } catch (final Throwable th) {
        }
    }

    private static void hideKeyboard(final EditText editText) {
        if (editText == null) return;
        try {
            final InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                final IBinder windowToken = editText.getWindowToken();
                if (windowToken != null) {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        } catch (final Throwable th) {
        }
    }

    private static void hideKeyboard(final Window window) {
        if (window == null) return;
        try {
            final InputMethodManager imm = (InputMethodManager) window.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                final IBinder windowToken = window.getDecorView().getWindowToken();
                if (windowToken != null) {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        } catch (final Throwable th) {
        }
    }

    /**
     * Activities and dialogs have their own windows, so their window token is used. Any other host
     * falls back to the window of its activity.
     */
    private static void hideKeyboardOf(TaskHost subject) {
        if (subject == null) return;
        try {
            if (subject instanceof Activity) {
                hideKeyboard(((Activity) subject).getWindow());
            } else if (subject instanceof Dialog) {
                hideKeyboard(((Dialog) subject).getWindow());
            } else {
                hideKeyboard(subject.getActivity());
            }
        } catch (final Throwable th) {
        }
    }

    private void destroy() {
        subjectWeakReference.clear();
        if (loadingViewWeakReference != null) loadingViewWeakReference.clear();
    }

    private void postError(final Throwable t) {

        // If the host was collected or its activity is gone, all UI work is skipped, including
        // overlay removal and re-enabling back press.
        if (subjectWeakReference.get() == null || subjectWeakReference.get().getActivity() == null
                || subjectWeakReference.get().isActivityDestroyed()) return;

        subjectWeakReference.get().setDisableBackPress(false);

        // The overlay only exists if preExecute found a ViewGroup decor view, so this cast matches
        // how it was added.
        if (loadingViewWeakReference != null && loadingViewWeakReference.get() != null)
            ((ViewGroup) subjectWeakReference.get().getDecorView()).removeView(loadingViewWeakReference.get());

        showError(t);
    }

    private void postSuccess(T t) {

        if (subjectWeakReference.get() == null || subjectWeakReference.get().getActivity() == null
                || subjectWeakReference.get().isActivityDestroyed()) return;

        subjectWeakReference.get().setDisableBackPress(false);
        if (loadingViewWeakReference != null && loadingViewWeakReference.get() != null)
            ((ViewGroup) subjectWeakReference.get().getDecorView()).removeView(loadingViewWeakReference.get());

        // The overlay is removed and back press restored before onSuccess2 runs, so subclass code
        // sees the host in its normal state.
        try {
            // An exception from onSuccess2 is shown through the same path as a task error
            // instead of propagating.
            onSuccess2(t);
        } catch (Exception e) {
            showError(e);
        }
    }

    private void preExecute() {

        // Requires the host to still be referenced when the task starts, since get() is used here
        // without a null check.
        subjectWeakReference.get().setDisableBackPress(true);

        hideKeyboardOf(subjectWeakReference.get());

        // Overlay a loading view on top of the host's decor view while the task runs
        if (subjectWeakReference.get().getDecorView() instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) subjectWeakReference.get().getDecorView();
            View view = subjectWeakReference.get().getActivity().getLayoutInflater().inflate(R.layout.hidden_layout_1, viewGroup, false);
            loadingViewWeakReference = new WeakReference<>(view);
            // Adding at index getChildCount() places the overlay last, so it draws above every
            // existing child of the decor view.
            viewGroup.addView(view, viewGroup.getChildCount());
        }

        onPrepare();
    }

    // Asks for confirmation first; the task runs on the positive button, the negative one releases it
    public void execute(CharSequence content, String title, String positiveText, String negativeText) {

        new MaterialDialog.Builder(getActivity())
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .onPositive((dialog1, which) -> execute())
                .onNegative((dialog2, which) -> destroy())
                .show();
    }

    /**
     * Searches only inside the overlay, which lets subclasses update its widgets. Returns null
     * when there is no overlay, it was collected, or the lookup throws.
     */
    public View findViewById(int resId) {
        try {
            if (loadingViewWeakReference != null && loadingViewWeakReference.get() != null) {
                return loadingViewWeakReference.get().findViewById(resId);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public Activity getActivity() {
        return subjectWeakReference != null && subjectWeakReference.get() != null ? subjectWeakReference.get().getActivity() : null;
    }

    public Fragment getFragment() {
        return subjectWeakReference != null && subjectWeakReference.get() != null ? subjectWeakReference.get().getFragment() : null;
    }

    /**
     * Cancelling and then clearing the references means any later callback hits the null guard in
     * postError or postSuccess and does nothing.
     */
    @Override
    public void onCleanup() {
        cancel();
        destroy();
    }

    @Override
    public final void onError(final Throwable th) {
        postError(th);
    }

    public void onPrepare() {
    }

    @Override
    public final void onPostExecute(T t) {
        postSuccess(t);
    }

    @Override
    public final void onPreExecute() {
        preExecute();
    }

    public abstract void onSuccess2(T t) throws Exception;

    public void showError(final Throwable th) {

        CharSequence toShow;

        // MessageException carries its own display text. Any other throwable uses its message, or
        // defError as chosen by messageOrDefault.
        if (th instanceof MessageException) {
            toShow = ((MessageException) th).getMessageText();
        } else {
            toShow = DownloadUtils.messageOrDefault(th.getMessage(), defError);
        }

        // Example: closeOnError false, showSnackBarError true, anchor view present gives a
        // snackbar and an early return. With closeOnError true and a Dialog host, the snackbar is
        // skipped, a message is shown, and the dialog is then closed.
        if (!closeOnError || subjectWeakReference.get() instanceof Activity) {
            if (showSnackBarError && subjectWeakReference.get() != null) {
                View view = subjectWeakReference.get().getAnchorView();
                if (view != null) {
                    SnackbarUtils.make(view, toShow, subjectWeakReference.get().getElevatedAnchorView()).show();
                    return;
                }
            }
        }

        // If the host reference was cleared, the message is shown on whatever DownloadUtils
        // reports as the current activity.
        Activity activityToClose = subjectWeakReference.get() == null ? DownloadUtils.currentActivity() : subjectWeakReference.get().getActivity();

        DownloadUtils.showMessage(activityToClose, toShow);

        // Only non-Activity hosts are closed. If the host was cleared, there is nothing to close
        // and this branch is skipped.
        TaskHost host = subjectWeakReference.get();
        if (closeOnError && host != null && !(host instanceof Activity)) {
            host.close();
        }
    }

}
