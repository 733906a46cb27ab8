package app.download;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * A time-of-day picker for the scheduler's start and stop times. OK reports the picked hour and
 * minute, Clear reports that no time is set; Cancel reports nothing.
 */
public class TimePickerDialog {

    public interface Listener {
        void onClear(TimePickerDialog dialog);

        void onTimeSelected(TimePickerDialog dialog, int hour, int minute);
    }

    public final MaterialDialog dialog;

    public TimePickerDialog(Context context, int hour, int minute, Listener listener) {
        final TimePicker picker = new TimePicker(context);
        // Follows the device's 12/24-hour setting; the picker reports hours as 0 to 23 either way.
        picker.setIs24HourView(DateFormat.is24HourFormat(context));
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // Cancel gets no handler, so it only dismisses the dialog and the listener hears nothing.
        // Hour and minute are read when OK is pressed, not when the dialog is built.
        dialog = new MaterialDialog.Builder(context)
                .customView(picker, true)
                .positiveText(R.string.action_ok)
                .neutralText(R.string.clear)
                .negativeText(R.string.action_cancel)
                .onPositive((d, which) -> listener.onTimeSelected(this, picker.getCurrentHour(), picker.getCurrentMinute()))
                .onNeutral((d, which) -> listener.onClear(this))
                .build();
    }

    public void show() {
        dialog.show();
    }
}
