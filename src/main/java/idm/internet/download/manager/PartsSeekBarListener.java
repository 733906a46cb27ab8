/*
 * Keeps a label in step with a seek bar, showing the number of download parts in bold through
 * HTML.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import idm.internet.download.manager.adm.lite.R;

public class PartsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final MainActivity activity;

    public PartsSeekBarListener(MainActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress starts at 0, so 1 is added: progress 0 shows 1 part, progress 7 shows 8.
        label.setText(Html.fromHtml(activity.getString(R.string.no_of_parts,
                "<b>" + (progress + 1) + "</b>")));
    }

    /**
     * Touch start and stop need no handling; only value changes update the label.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
