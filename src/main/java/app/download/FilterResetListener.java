package app.download;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.atomic.AtomicInteger;

import acr.browser.lightning.activity.BrowserHistoryActivity;

/**
 * The reset button of the history filter dialog: clears both chosen dates.
 */
public class FilterResetListener implements MaterialDialog.SingleButtonCallback {

    private final BrowserHistoryActivity activity;

    private final AtomicInteger startYear, startMonth, startDay, endYear, endMonth, endDay;

    private final TextView startText, endText;

    public FilterResetListener(BrowserHistoryActivity activity, AtomicInteger startYear, AtomicInteger startMonth, AtomicInteger startDay,
              AtomicInteger endYear, AtomicInteger endMonth, AtomicInteger endDay, TextView startText, TextView endText) {
        this.activity = activity;
        this.startYear = startYear;
        this.startMonth = startMonth;
        this.startDay = startDay;
        this.endYear = endYear;
        this.endMonth = endMonth;
        this.endDay = endDay;
        this.startText = startText;
        this.endText = endText;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        activity.resetFilterDates(startYear, startMonth, startDay, endYear, endMonth, endDay, startText, endText, dialog, which);
    }
}
