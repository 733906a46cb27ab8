/*
 * Puts the ConnectListener's dialog back into its ready-to-connect state: it enables both text
 * fields, hides the progress bar, error line and extra buttons, clears the error text and tag,
 * refreshes the detail views from the info and the first entry in the shared thread list, and
 * labels the buttons connect and add. It does nothing when the dialog is null or not showing, and
 * swallows any Throwable.
 */
package idm.internet.download.manager;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import idm.internet.download.manager.adm.lite.R;

public class ResetViewsTask implements Runnable {

    public final ConnectListener listener;

    public ResetViewsTask(ConnectListener listener) {
        this.listener = listener;
    }


    @Override
    public void run() {

        try {

            if (listener.dialog != null && listener.dialog.isShowing()) {

                listener.editText2.setEnabled(true);
                listener.editText1.setEnabled(true);
                listener.progressBar.setVisibility(View.GONE);
                listener.textView4.setText("");
                listener.textView4.setTag("");
                listener.textView4.setVisibility(View.GONE);
                listener.button1.setVisibility(View.GONE);
                listener.button2.setVisibility(View.GONE);

                Downloader.updateViews(listener.downloader, listener.view2, listener.view3,
                        listener.info, listener.list != null && listener.list.size() > 0 ? (ThreadInfo) listener.list.get(0) : null);

                listener.dialog.setActionButton(DialogAction.POSITIVE, listener.downloader.getString(R.string.connect));
                listener.dialog.setActionButton(DialogAction.NEGATIVE, listener.downloader.getString(R.string.add));
            }
        } catch (Throwable ignored) {}
    }
}
