/*
 * Updates a label with the upload speed limit as the seek bar moves, showing the value in bold
 * through Html.fromHtml.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class UploadLimitSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final Downloader downloader;
    public final TextView view;

    public UploadLimitSeekListener(Downloader downloader, TextView view) {
        this.downloader = downloader;
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // At the bar's maximum the "max" string is shown instead of a speed: with a max of 50,
        // progress 50 shows it and progress 49 shows a formatted speed.
        if (value == seekBar.getMax()) {
            view.setText(Html.fromHtml(downloader.getString(R.string.upload_speed_limit, "<b>" + downloader.getString(R.string.max) + "</b>")));
        } else {
            // formatSpeed gets true here, unlike the download limit listener.
            view.setText(Html.fromHtml(downloader.getString(R.string.upload_speed_limit,
                    "<b>" + DownloadUtils.formatSpeed(downloader, value, true) + "</b>")));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
