/*
 * A preference that opens a RingtoneSelector when clicked, starting from the persisted string or,
 * if none is stored, from the default value. When a choice is made, the selector's first callback
 * value is persisted and its second is shown as the summary. The default comes either from XML
 * through onGetDefaultValue or from code through setDefaultValue.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import app.download.RingtoneSelector;

public class ERingtonePreference extends EPreference {

    public String defaultValue;

    public ERingtonePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initClickListener(context);
    }

    public ERingtonePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClickListener(context);
    }

    public ERingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener(context);
    }

    public ERingtonePreference(Context context) {
        super(context);
        initClickListener(context);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // Stores the XML default as well as returning it, so showPicker can fall back to it; an
        // undefined attribute yields null.
        return defaultValue = a.getString(index);
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // Any non-String default is turned into null, so the picker then starts from only the
        // persisted string.
        this.defaultValue = defaultValue instanceof String ? defaultValue.toString() : null;
    }

    public final void initClickListener(Context context) {
        // The lambda keeps the constructor's Context, which is later unwrapped to the Activity
        // that hosts the selector.
        setOnPreferenceClickListener((Preference preference) -> {
            return showPicker(context, preference);
        });
    }

    private boolean showPicker(Context context, Preference preference) {
        new RingtoneSelector(EPreference.getActivity(context), getTitle(), getPersistedString(defaultValue), (String name, String sound) -> {
            applySelection(name, sound);
        }).show();
        // Returning true marks the click as handled.
        return true;
    }

    private void applySelection(String persist, String summary) {
        // Persisting before setting the summary means the stored value and the visible label
        // change together.
        persistString(persist);
        setSummary(summary);
    }
}
