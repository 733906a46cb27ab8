/*
 * Shows the outcome of a failed connection in the ConnectListener's dialog, as a Runnable that
 * does nothing unless the dialog exists and is showing. For code 117 it first clears the
 * downloader's pending flag, applies the default path when prompting is enabled, and, when the
 * new-tab setting is on, passes a copy of the info to an activity and dismisses the dialog instead
 * of showing the error. In every other case it writes an error line into textView4, hides the
 * progress bar and both extra buttons, refreshes the detail views and sets the buttons so the user
 * can connect again. Any Throwable is swallowed.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppUtils;
import app.download.DownloadError;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;

public class ErrorDisplayTask implements Runnable {

    /**
     * Compared against fixed values to choose the message form and whether the negative button
     * stays.
     */
    public final int              code;
    public final DownloadError    error;
    public final ConnectListener  listener;
    /**
     * Passed to getErrorMessage together with the info each time a message is built.
     */
    public final long             elapsed;

    public ErrorDisplayTask(ConnectListener listener, int code, DownloadError error, long elapsed) {
        this.listener = listener;
        this.code = code;
        this.error = error;
        this.elapsed = elapsed;
    }

    @Override
    public void run() {

        try {

            if (listener.dialog != null && listener.dialog.isShowing()) {

                if (code == 117) {

                    if (Downloader.isPending(listener.downloader)) {

                        // The flag is cleared before the default path is applied, so a second run
                        // with code 117 skips that step.
                        Downloader.setPending(listener.downloader, false);

                        if (DownloadUtils.getSettings(listener.downloader.getApplicationContext()).isPromptEnabled(true)) {
                            DownloadUtils.applyDefaultPath(listener.downloader.getApplicationContext(),
                                    DownloadUtils.getSettings(listener.downloader.getApplicationContext()).getDefaultPath());
                        }
                    }

                    if (DownloadUtils.getSettings(listener.downloader.getApplicationContext()).isNewTabEnabled()) {
                        // A one-element list built from info.copy(true) goes in as an extra, and
                        // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running instance of that
                        // activity forward instead of stacking a new one.
                        listener.downloader.startActivity(new Intent(listener.downloader.getApplicationContext(),
                                AppUtils.getActivityClass(listener.downloader.getApplicationContext(), false))
                                .putExtra("reordered", true)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .putExtra("extra_called_from_within_app", true)
                                .putExtra("extra_download_info_list", new ArrayList<DownloadInfo>(
                                        Collections.singletonList(listener.info.copy(true)))));
                        listener.dialog.dismiss();

                        // Returns without touching any view, since the dialog has just been
                        // dismissed.
                        return;
                    }
                }

                listener.editText2.setEnabled(true);
                listener.editText1.setEnabled(true);
                listener.progressBar.setVisibility(View.GONE);

                // Codes in this list use getErrorMessage with false as its second argument; any
                // other code uses true and always gets an empty tag.
                if (DownloadUtils.isRetryableError(code, 109, 108, 110, 117, 121, 122, 127, 157)) {

                    if (!listener.info.isNonSeekable()) {

                        // The message is trimmed, a trailing period is removed and the hint is
                        // added, so Timed out. becomes title: Timed out (hint).
                        listener.textView4.setText(Html.fromHtml(TextUtils.concat(
                                listener.downloader.getString(R.string.title_error),
                                ": ",
                                DownloadUtils.removeTrailing(error.getErrorMessage(listener.downloader, false, elapsed, listener.info).trim(),".").trim(),
                                " (",
                                listener.downloader.getString(R.string.tap_open_browser), ")")
                                .toString()));
                        // The tag is -9999 here and an empty string in the other branches, so code
                        // that reads the tag can tell which form is shown.
                        listener.textView4.setTag(String.valueOf(-9999));
                    } else {
                        listener.textView4.setText(Html.fromHtml(TextUtils.concat(
                                listener.downloader.getString(R.string.title_error),
                                ": ",
                                error.getErrorMessage(listener.downloader, false, elapsed, listener.info))
                                .toString()));
                        listener.textView4.setTag("");
                    }
                } else {

                    listener.textView4.setText(Html.fromHtml(
                            listener.downloader.getString(R.string.title_error) +  ": " +
                                    error.getErrorMessage(listener.downloader, true, elapsed, listener.info)));
                    listener.textView4.setTag("");
                }

                listener.textView4.setVisibility(View.VISIBLE);
                // Both extra buttons are hidden in every error case.
                listener.button1.setVisibility(View.GONE);
                listener.button2.setVisibility(View.GONE);

                Downloader.updateViews(listener.downloader, listener.view2, listener.view3,
                        listener.info, listener.list != null && listener.list.size() > 0 ? (ThreadInfo) listener.list.get(0) : null);


                listener.dialog.setActionButton(DialogAction.POSITIVE, listener.downloader.getString(R.string.connect));

                // Codes 117 and 127 clear the negative button by passing null; any other code
                // keeps it as add.
                if (code == 117 || code == 127) {
                    listener.dialog.setActionButton(DialogAction.NEGATIVE, null);
                } else {
                    listener.dialog.setActionButton(DialogAction.NEGATIVE, listener.downloader.getString(R.string.add));
                }
            }
        } catch (Throwable ignored) {}
    }
}
