package app.download;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import acr.browser.lightning.activity.BrowserHistoryActivity;

/**
 * The start-date row of the history clear-history dialog: a click opens the date picker for it.
 */
public class DeleteStartDateClickListener implements View.OnClickListener {

    private final BrowserHistoryActivity activity;

    /**
     * The activity gets the holders themselves rather than their values, so a date it stores in
     * them is visible to every holder.
     */
    private final AtomicInteger year, month, day;

    private final TextView dateText;

    public DeleteStartDateClickListener(BrowserHistoryActivity activity, AtomicInteger year, AtomicInteger month, AtomicInteger day, TextView dateText) {
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.dateText = dateText;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed along with the date holders.
        activity.showDeleteStartDatePicker(year, month, day, dateText, v);
    }
}
