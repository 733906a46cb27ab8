/*
 * Updates a label with the download speed limit as the seek bar moves, with the chosen value in
 * bold through Html.fromHtml.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class DownloadLimitSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final Context downloader;
    public final TextView view;

    public DownloadLimitSeekListener(Context downloader, TextView view) {
        this.downloader = downloader;
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // The last position means no limit: with a max of 100, progress 100 shows the "max" string
        // and progress 99 is formatted as a speed.
        if (value == seekBar.getMax()) {
            view.setText(Html.fromHtml(downloader.getString(R.string.download_speed_limit, "<b>" + downloader.getString(R.string.max) + "</b>")));
        } else {
            // formatSpeed gets false here, where UploadLimitSeekListener passes true.
            view.setText(Html.fromHtml(downloader.getString(R.string.download_speed_limit, "<b>" + DownloadUtils.formatSpeed(downloader, value, false) + "</b>")));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
