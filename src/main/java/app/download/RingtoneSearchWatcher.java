package app.download;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The filter reads internalFlag on every change, so typing always filters whichever list is
 * currently shown.
 */
public class RingtoneSearchWatcher implements TextWatcher {
    public final RingtoneLoadTask loadTask;

    public RingtoneSearchWatcher(RingtoneLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        loadTask.selector.filter(loadTask.internalFlag.get(), editable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
