/*
 * Updates a label with the speed limit chosen on a seek bar. At the bar's top it shows the max
 * text, and anywhere else a formatted speed, bolded through HTML.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class SpeedLimitSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final MainActivity activity;

    public SpeedLimitSeekBarListener(MainActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The top position is shown as the max text, not a number; e.g. with a max of 100,
        // progress 100 shows the max label while 99 is formatted as a speed from 99.
        if (progress == seekBar.getMax()) {
            label.setText(Html.fromHtml(activity.getString(R.string.download_speed_limit,
                    "<b>" + activity.getString(R.string.max) + "</b>")));
        } else {
            label.setText(Html.fromHtml(activity.getString(R.string.download_speed_limit,
                    "<b>" + DownloadUtils.formatSpeed(activity, progress, false) + "</b>")));
        }
    }

    /**
     * Touch start and stop need no handling; the label follows the progress alone.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
