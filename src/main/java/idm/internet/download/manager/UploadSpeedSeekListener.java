/*
 * Updates a label as the upload-speed seek bar moves. The maximum position is shown as the max
 * string, and every other position is formatted as a speed.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class UploadSpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView uploadSpeedText;
    public final MainActivity activity;

    public UploadSpeedSeekListener(MainActivity activity, TextView uploadSpeedText) {
        super();
        this.activity = activity;
        this.uploadSpeedText = uploadSpeedText;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The top of the bar means no limit. For example, with a max of 100, progress 100 shows
        // the max text instead of a formatted speed.
        if(progress == seekBar.getMax()) {
            uploadSpeedText.setText(Html.fromHtml(activity.getString(R.string.upload_speed_limit, "<b>" + activity.getString(R.string.max) + "</b>")));
        }else{
            // The raw progress value goes straight to formatSpeed, and the bold tags are rendered
            // by Html.fromHtml.
            uploadSpeedText.setText(Html.fromHtml(activity.getString(R.string.upload_speed_limit, "<b>" + DownloadUtils.formatSpeed(activity, progress, true) + "</b>")));
        }
    }

    /**
     * Only the changing value matters, so touch start and stop are ignored.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
