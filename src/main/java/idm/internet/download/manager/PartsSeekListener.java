/*
 * Shows the chosen number of download parts in bold on a label while the seek bar moves.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import idm.internet.download.manager.adm.lite.R;

public class PartsSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final Context downloader;
    public final TextView view;

    public PartsSeekListener(Context downloader, TextView view) {
        this.downloader = downloader;
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // Progress starts at 0, so one is added: progress 0 shows 1 part and progress 7 shows 8.
        view.setText(Html.fromHtml(downloader.getString(R.string.no_of_parts, "<b>" + (value + 1) + "</b>")));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
