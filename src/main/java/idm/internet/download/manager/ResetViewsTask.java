package idm.internet.download.manager;

import android.view.View;

import idm.internet.download.manager.adm.lite.R;

/**
 * Runnable that returns the dialog to its ready-to-connect state, with inputs enabled and the
 * error, warning, spinner and hint hidden.
 */
public class ResetViewsTask implements Runnable {

    public final ConnectListener listener;

    public ResetViewsTask(ConnectListener listener) {
        this.listener = listener;
    }


    @Override
    public void run() {

        try {

            if (listener.dialog != null && listener.dialog.isShowing()) {

                listener.urlField.setEnabled(true);
                listener.nameField.setEnabled(true);
                listener.warningView.setVisibility(View.GONE);
                listener.errorText.setText("");
                listener.errorText.setTag("");
                listener.errorText.setVisibility(View.GONE);
                listener.spinnerView.setVisibility(View.GONE);
                listener.hintView.setVisibility(View.GONE);

                // Uses the first entry of the threads already stored, so the results of an earlier
                // successful connect stay on show.
                Downloader.updateViews(listener.downloader, listener.contentView, listener.footerView,
                        listener.info, listener.threadList != null && listener.threadList.size() > 0 ? listener.threadList.get(0) : null);

                // The positive action goes back to connect.
                listener.dialog.setPositiveLabel(listener.downloader.getString(R.string.connect))
                        .setNegativeLabel(listener.downloader.getString(R.string.add));
            }
        } catch (Throwable ignored) {}
    }
}
