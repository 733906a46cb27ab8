/*
 * A switch preference with its own switch widget, the same redirected storage and theme tinting as
 * EPreference, and its own listener handling. It registers itself as the base click listener and
 * keeps caller listeners in fields, so a row click (onPreferenceClick) and a tap on the switch
 * (onClick) follow one flow. First the switch is updated, then the caller's click listener may
 * consume the event. Otherwise onValueChanged persists the value and refreshes dependents, and
 * only then is the change listener told. Dependents are disabled when the switch is off, except
 * for the use_random_port key, where the rule is reversed.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import idm.internet.download.manager.adm.lite.R;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ESwitch;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.AppSettings;
import app.download.DownloadUtils;
import app.download.ThemeUtils;
import app.download.ThemeListener;

public class ESwitchPreference extends Preference implements Preference.OnPreferenceClickListener, View.OnClickListener, ThemeListener {

    public ESwitch switchWidget;
    public EImageView icon;
    public ETextView title;
    public LTextView summary;

    /**
     * Caller listeners live here because the setters below are overridden; the base class only
     * ever holds this object as its click listener.
     */
    public Preference.OnPreferenceClickListener clickListener;
    public Preference.OnPreferenceChangeListener changeListener;

    /**
     * Fallback used whenever the stored boolean is read: on bind and in getCurrentValue before a
     * widget exists.
     */
    public boolean defaultValue;

    public ESwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Sets the layout and installs this object as the base click listener for every
        // constructor.
        initLayout();
    }

    public ESwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    public ESwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ESwitchPreference(Context context) {
        super(context);
        initLayout();
    }

    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getBoolean(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getFloat(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getInt(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getLong(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getString(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        switchWidget = view.findViewById(R.id.switchWidget);
        icon = view.findViewById(android.R.id.icon);
        title = view.findViewById(android.R.id.title);
        summary = view.findViewById(android.R.id.summary);

        // A tap on the switch itself comes to onClick, while a tap elsewhere on the row comes to
        // onPreferenceClick.
        switchWidget.setOnClickListener(this);
        // The widget is set from storage on each bind, so it shows the persisted value rather than
        // any earlier widget state.
        switchWidget.setChecked(getPersistedBoolean(defaultValue));
        title.setSingleLine(false);

        // switchWidget is assigned by now, so shouldDisableDependents reads the widget and
        // dependents match the shown state on each bind.
        notifyDependencyChange(shouldDisableDependents());

        if (DownloadUtils.getThemeSettings(getContext()).isThemeEnabled()) {
            Integer primaryColor = DownloadUtils.getThemeSettings(getContext()).getPrimaryColor();
            Integer secondaryColor = DownloadUtils.getThemeSettings(getContext()).getSecondaryColor();

            int alpha = DownloadUtils.getThemeSettings(getContext()).getAlpha();

            int colorEnabled = DownloadUtils.computeEnabledColor(secondaryColor, primaryColor, alpha);
            int colorDisabled = DownloadUtils.computeDisabledColor(secondaryColor, primaryColor, alpha);

            // The switch gets both colors at once, while the icon and title get the enabled color
            // and the summary gets the disabled one.
            switchWidget.setEnabledColors(isEnabled(), colorEnabled, colorDisabled);
            icon.setEnabledColor(isEnabled(), colorEnabled);
            title.setEnabled(isEnabled(), colorEnabled);
            summary.setEnabled(isEnabled(), colorDisabled);
        }

        // apply a theme that arrived before the view was bound
        if (themePending) {
            themePending = false;
            applyThemeToView(theme, this.view);
        }
    }

    @Override
    public void onClick(View v) {
        // The tapped switch has already flipped; its state is copied into switchWidget, which is
        // the widget from the latest bind.
        switchWidget.setChecked(((ESwitch) v).isChecked());
        if (clickListener != null) {
            // If the click listener returns true the event is consumed: the switch shows the new
            // state, but nothing is persisted and no change listener is called.
            if (clickListener.onPreferenceClick(this)) {
                return;
            }
        }
        // Persisting happens before the change listener runs, so the listener sees the new value
        // already stored; its return value is ignored, so it cannot veto the change.
        onValueChanged(switchWidget.isChecked());
        if (changeListener != null) {
            changeListener.onPreferenceChange(this, switchWidget.isChecked());
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A missing or non-boolean attribute gives false, and the result is also kept in
        // defaultValue.
        return defaultValue = a.getBoolean(index, false);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A row click flips the switch here, unlike onClick, where the widget has already flipped
        // itself.
        switchWidget.setChecked(!switchWidget.isChecked());
        if (clickListener != null) {
            if (clickListener.onPreferenceClick(this)) {
                return true;
            }
        }
        onValueChanged(switchWidget.isChecked());
        if (changeListener != null) {
            changeListener.onPreferenceChange(this, switchWidget.isChecked());
        }
        // Always true, so the base class treats every row click as handled, even one the caller's
        // listener consumed.
        return true;
    }

    @Override
    public boolean persistBoolean(boolean value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putBoolean(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistFloat(float value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putFloat(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistInt(int value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putInt(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistLong(long value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putLong(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistString(String value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putString(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // The base class receives the raw object, but the local fallback becomes false for null or
        // any non-Boolean.
        this.defaultValue = defaultValue != null && defaultValue instanceof Boolean ? (boolean) defaultValue : false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The same guard as in EPreference: widget fields are null before bind, so the resulting
        // exception is swallowed.
        try {
            if (DownloadUtils.getThemeSettings(getContext()).isThemeEnabled()) {
                Integer primaryColor = DownloadUtils.getThemeSettings(getContext()).getPrimaryColor();
                Integer secondaryColor = DownloadUtils.getThemeSettings(getContext()).getSecondaryColor();

                int alpha = DownloadUtils.getThemeSettings(getContext()).getAlpha();

                int colorEnabled = DownloadUtils.computeEnabledColor(secondaryColor, primaryColor, alpha);
                int colorDisabled = DownloadUtils.computeDisabledColor(secondaryColor, primaryColor, alpha);

                switchWidget.setEnabledColors(enabled, colorEnabled, colorDisabled);
                icon.setEnabledColor(enabled, colorEnabled);
                title.setEnabled(enabled, colorEnabled);
                summary.setEnabled(enabled, colorDisabled);
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        // Not forwarded to super, so the base class never calls this listener; only onClick and
        // onPreferenceClick do, after persisting.
        this.changeListener = onPreferenceChangeListener;
    }

    @Override
    public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener onPreferenceClickListener) {
        // The base class keeps this object as its click listener; the caller's listener is only
        // consulted from inside it.
        this.clickListener = onPreferenceClickListener;
    }

    @Override
    public boolean shouldDisableDependents() {
        // Before bind there is no widget to read, so the base class rule is used instead.
        if (switchWidget == null) {
            return super.shouldDisableDependents();
        }
        return shouldDisableFor(switchWidget.isChecked());
    }

    /**
     * Does nothing at all while unbound, unlike setChecked, which still persists.
     */
    public void setSwitchChecked(boolean checked) {
        if (switchWidget != null) {
            switchWidget.setChecked(checked);
            onValueChanged(checked);
        }
    }

    /**
     * Unlike setSwitchChecked, the value is also persisted when no view is bound yet, so a page can
     * set it while it is being built.
     */
    public void setChecked(boolean checked) {
        if (switchWidget != null) {
            switchWidget.setChecked(checked);
        }
        onValueChanged(checked);
    }

    public final void onValueChanged(boolean value) {
        // Order: the row is told it changed, the value is stored, then dependents are updated from
        // the passed value, not re-read from the widget.
        notifyChanged();
        persistBoolean(value);
        notifyDependencyChange(shouldDisableFor(value));
    }

    public boolean getCurrentValue() {
        // Reads storage before bind and the live widget after it.
        return switchWidget == null ? getPersistedBoolean(defaultValue) : switchWidget.isChecked();
    }

    public boolean shouldDisableFor(boolean value) {
        // for this key, dependents are disabled while the switch is on
        if(getKey().equals("use_random_port")){
            // For use_random_port, on and enabled gives true, so dependents are disabled; off
            // gives false, and a disabled switch never disables them.
            return value && isEnabled();
        } else {
            // For other keys, on and enabled gives false, so dependents stay active; off gives
            // true, and a disabled switch always disables dependents.
            return !value || !isEnabled();
        }
    }

    public final void initLayout() {
        // Same layout resource as the imported R would give, written with its fully qualified
        // name.
        setLayoutResource(idm.internet.download.manager.adm.lite.R.layout.switch_view_layout);
        // Calling super bypasses the overridden setter, so this becomes the base listener while
        // clickListener remains free for callers.
        super.setOnPreferenceClickListener(this);
    }

    public boolean themePending = false;
    public Resources.Theme theme;
    public View view;

    @Override
    public void onThemeChanged(Resources.Theme theme) {
        // Same deferral as in EPreference: apply now if a row is bound, otherwise park the theme
        // until onBindView.
        if (view != null) {
            themePending = false;
            applyThemeToView(theme, view);
        } else {
            themePending = true;
            this.theme = theme;
        }
    }

    @Override
    public void applyThemeToView(Resources.Theme theme, View view) {
        ThemeUtils.applyTheme(this, theme, view);
    }
}
