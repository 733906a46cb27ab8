/*
 * Receives time-picker results for a text field, showing the chosen time as text and storing
 * minutes since midnight in the field's tag, with -1 marking a cleared value.
 */
package idm.internet.download.manager;

import android.widget.TextView;

import app.download.DownloadUtils;
import app.download.TimePickerDialog;

public class AltTimeSelectionListener implements TimePickerDialog.Listener {

    public final MainActivity.DownloadMenu menu;
    public final TextView target;

    public AltTimeSelectionListener(MainActivity.DownloadMenu menu,
                                    TextView target){
        this.menu = menu;
        this.target = target;
    }
    @Override
    public void onClear(TimePickerDialog dialog) {
        target.setText("");
        // -1 marks that no time is chosen, so a cleared field differs from midnight, which is
        // stored as 0.
        target.setTag(-1);
    }

    @Override
    public void onTimeSelected(TimePickerDialog dialog, int hour, int minute) {
        // Minutes since midnight; for example, 14:30 gives 14*60+30 = 870.
        target.setText(DownloadUtils.formatTime(hour*60+minute));
        target.setTag(hour*60+minute);
    }
}
