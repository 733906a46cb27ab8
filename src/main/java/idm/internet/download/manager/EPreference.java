/*
 * A Preference whose values are read from and written to the store returned by
 * DownloadUtils.getPrefs instead of the base class storage, with every read or write turning any
 * Throwable into the caller's default or false. On bind it keeps the row view and its icon, title
 * and summary widgets, and when theme settings are enabled it tints them with colors derived from
 * the primary color, secondary color and alpha. setEnabled repeats the same tinting, but only
 * works once a view has been bound, since the widget fields stay null until then. Theme changes
 * received through ThemeListener are applied at once if a view exists; otherwise they are stored
 * and applied on the next bind.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.AppSettings;
import app.download.DownloadUtils;
import app.download.ThemeUtils;
import app.download.ThemeListener;

import idm.internet.download.manager.adm.lite.R;

public class EPreference extends Preference implements ThemeListener {

    /**
     * Widget fields are filled only by onBindView and stay null before the first bind; setEnabled
     * relies on its try block for that case.
     */
    public EImageView icon;
    public ETextView title;
    public LTextView summary;

    public EPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Each constructor ends here so that every way of creating the preference uses the same
        // row layout.
        initLayout();
    }

    public EPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    public EPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public EPreference(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Resolves the hosting Activity through DownloadUtils.unwrapActivity, so a wrapped Context can
     * still be used to open dialogs.
     */
    public static Activity getActivity(Context context) {
        return DownloadUtils.unwrapActivity(context);
    }

    /**
     * Reads go through DownloadUtils.getPrefs rather than the base storage. Any Throwable, such as a
     * missing key or a type mismatch, yields the caller's default instead of crashing the screen.
     */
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
        // The base binding runs first, so the view is fully set up before the child widgets are
        // looked up.
        super.onBindView(view);
        // Kept so onThemeChanged can apply later themes straight to this view instead of queuing
        // them.
        this.view = view;
        icon = view.findViewById(android.R.id.icon);
        title = view.findViewById(android.R.id.title);
        summary = view.findViewById(android.R.id.summary);

        // Lets long titles wrap across lines instead of being cut to one line.
        title.setSingleLine(false);

        // When theming is off, no tint is applied and the widgets keep their default colors.
        if (DownloadUtils.getThemeSettings(getContext()).isThemeEnabled()) {
            Integer primaryColor = DownloadUtils.getThemeSettings(getContext()).getPrimaryColor();
            Integer secondaryColor = DownloadUtils.getThemeSettings(getContext()).getSecondaryColor();

            int alpha = DownloadUtils.getThemeSettings(getContext()).getAlpha();

            // The icon and title take the enabled color, while the summary is given the disabled
            // color, so the two tones differ even on an enabled row.
            int colorEnabled = DownloadUtils.computeEnabledColor(secondaryColor, primaryColor, alpha);
            int colorDisabled = DownloadUtils.computeDisabledColor(secondaryColor, primaryColor, alpha);

            icon.setEnabledColor(isEnabled(), colorEnabled);
            title.setEnabled(isEnabled(), colorEnabled);
            summary.setEnabled(isEnabled(), colorDisabled);
        }

        // apply a theme that arrived before the view was bound
        if (themePending) {
            // The flag is cleared before applying, so a stored theme is applied only once and not
            // again on later binds.
            themePending = false;
            applyThemeToView(theme, this.view);
        }
    }

    @Override
    public boolean persistBoolean(boolean value) {
        // A failed write returns false, which tells the caller the value was not stored.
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
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Before the first bind the widget fields are null, so tinting throws here; the catch
        // swallows it after super.setEnabled has already changed the enabled state.
        try {
            if (DownloadUtils.getThemeSettings(getContext()).isThemeEnabled()) {
                Integer primaryColor = DownloadUtils.getThemeSettings(getContext()).getPrimaryColor();
                Integer secondaryColor = DownloadUtils.getThemeSettings(getContext()).getSecondaryColor();

                int alpha = DownloadUtils.getThemeSettings(getContext()).getAlpha();

                int colorEnabled = DownloadUtils.computeEnabledColor(secondaryColor, primaryColor, alpha);
                int colorDisabled = DownloadUtils.computeDisabledColor(secondaryColor, primaryColor, alpha);

                icon.setEnabledColor(enabled, colorEnabled);
                title.setEnabled(enabled, colorEnabled);
                summary.setEnabled(enabled, colorDisabled);
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Final because it is called from the constructors, so a subclass cannot change what runs
     * during construction.
     */
    public final void initLayout() {
        setLayoutResource(R.layout.preference_layout);
    }

    /**
     * Shared between onThemeChanged and onBindView: a theme that arrives with no view is parked in
     * theme with themePending set until the next bind.
     */
    public boolean themePending = false;
    public Resources.Theme theme;
    public View view;

    @Override
    public void onThemeChanged(Resources.Theme theme) {
        // view is null only until the first bind; after that it holds the most recently bound row,
        // so themes apply directly.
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
