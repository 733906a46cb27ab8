package app.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

/**
 * A date picker shown from a screen's fragment manager, with a reset button besides OK and
 * cancel: the listener hears the chosen date (month 0-based, as Calendar) or the reset. The dialog
 * is held by a headless fragment that removes itself once the dialog closes, or when it is
 * rebuilt after a rotation.
 */
public class DatePickerDialog extends Fragment implements android.app.DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener {

    public interface Listener {
        void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth);

        void onReset(DatePickerDialog dialog);
    }

    private Listener listener;

    private CharSequence resetText;

    private boolean cancelable = true;

    private int year, month, dayOfMonth;

    private boolean dateSet;

    private Dialog dialog;

    public DatePickerDialog() {
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
    }

    public DatePickerDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Label of the reset button; with none, the dialog has no reset button.
     */
    public DatePickerDialog setResetText(CharSequence resetText) {
        this.resetText = resetText;
        return this;
    }

    public DatePickerDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * The date shown when the dialog opens (month 0-based).
     */
    public DatePickerDialog setDate(int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt after a rotation through the default constructor, it has no listener to tell:
        // it removes itself rather than show a picker whose choice goes nowhere.
        if (listener == null) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        android.app.DatePickerDialog picker = new android.app.DatePickerDialog(requireActivity(), this, year, month, dayOfMonth);
        picker.setCancelable(cancelable);
        picker.setCanceledOnTouchOutside(cancelable);
        if (resetText != null) {
            picker.setButton(DialogInterface.BUTTON_NEUTRAL, resetText, (d, which) -> {
                dateSet = true;
                if (listener != null) {
                    listener.onReset(DatePickerDialog.this);
                }
            });
        }
        picker.setOnDismissListener(this);
        dialog = picker;
        picker.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (dateSet) {
            return;
        }
        dateSet = true;
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        if (listener != null) {
            listener.onDateSet(this, year, month, dayOfMonth);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface d) {
        dialog = null;
        try {
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onDestroy() {
        // A screen rotation rebuilds the screen without its listener: the dialog goes with it.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }
}
