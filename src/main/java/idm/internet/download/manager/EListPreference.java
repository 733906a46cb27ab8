/*
 * Shows a list preference as a MaterialDialog single-choice list, with values read and written
 * through DownloadUtils.getSettings instead of the PreferenceManager's storage. onSetInitialValue
 * loads the stored value, and showDialog preselects its entry. Both a list selection and the
 * positive button map the chosen index into the entry values, ask the change listener, and call
 * setValue only if it agrees. onBindView keeps the row's views, tints them under a custom theme
 * and applies a theme that onThemeChanged deferred because no row was bound; setEnabled re-tints
 * the same views, which exist only after a bind.
 */
package idm.internet.download.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.ThemeListener;
import app.download.ThemeUtils;

import idm.internet.download.manager.adm.lite.R;

import java.lang.reflect.Method;

public class EListPreference extends ListPreference implements ThemeListener {
    /**
     * titleView, summaryView and iconView are filled by onBindView from the platform title,
     * summary and icon ids, and stay null until the first bind.
     */
    public ETextView titleView;
    public LTextView summaryView;
    public EImageView iconView;
    /**
     * Dialog from the latest showDialog call, returned by getDialog; null until a dialog is first
     * shown.
     */
    public MaterialDialog dialog;
    /**
     * Most recently bound row view; onThemeChanged checks it for null to decide between theming
     * now and deferring.
     */
    public View view;
    /**
     * Set when a theme arrives before any row is bound; the theme field keeps it until onBindView
     * applies it and clears the flag.
     */
    public boolean pendingTheme = false;
    public Resources.Theme theme;

    /**
     * Every constructor ends with initLayout, so the row uses preference_layout however the
     * preference is created.
     */
    public EListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    public EListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    public EListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public EListPreference(Context context) {
        super(context);
        initLayout();
    }

    /**
     * notifyItemChange and notifyClickChange both return the change listener's verdict; they
     * differ only in which callback uses them, the list selection or the positive button.
     */
    public static boolean notifyItemChange(EListPreference dialogPreference, Object newValue) {
        return dialogPreference.callChangeListener(newValue);
    }

    public static boolean notifyClickChange(EListPreference dialogPreference, Object newValue) {
        return dialogPreference.callChangeListener(newValue);
    }

    /**
     * Because showDialog is overridden, the superclass never makes its own dialog, so the
     * MaterialDialog is returned instead.
     */
    @Override
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Each getPersisted method reads the key from the store given by DownloadUtils.getSettings;
     * any Throwable from that lookup yields the caller's default.
     */
    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        try {
            return DownloadUtils.getSettings(getContext()).getBoolean(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        try {
            return DownloadUtils.getSettings(getContext()).getFloat(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        try {
            return DownloadUtils.getSettings(getContext()).getInt(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        try {
            return DownloadUtils.getSettings(getContext()).getLong(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        try {
            return DownloadUtils.getSettings(getContext()).getString(getKey(), defaultReturnValue);
        } catch (Throwable e) {
            return defaultReturnValue;
        }
    }

    /**
     * The views are looked up again on every bind and replace those from any earlier bind.
     */
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        iconView = view.findViewById(android.R.id.icon);
        titleView = view.findViewById(android.R.id.title);
        summaryView = view.findViewById(android.R.id.summary);
        // Lets long titles wrap instead of being cut to one line.
        titleView.setSingleLine(false);

        // Under a custom theme the text and hint colors are derived from the accent color, primary
        // color and alpha, then applied with the current enabled state.
        if (DownloadUtils.getThemeSettings(getContext()).isCustomTheme()) {
            Integer primaryColor = DownloadUtils.getThemeSettings(getContext()).getPrimaryColor();
            Integer accentColor = DownloadUtils.getThemeSettings(getContext()).getAccentColor();
            int alpha = DownloadUtils.getThemeSettings(getContext()).getAlpha();
            int textColor = DownloadUtils.getTextColor(accentColor, primaryColor, alpha);
            int hintColor = DownloadUtils.getHintColor(accentColor, primaryColor, alpha);

            iconView.setEnabledColor(isEnabled(), textColor);
            titleView.setEnabled(isEnabled(), textColor);
            summaryView.setEnabled(isEnabled(), hintColor);
        }

        // A theme delivered while no row existed is applied here once, after the colors above.
        if (pendingTheme) {
            pendingTheme = false;
            applyThemeToView(theme, this.view);
        }
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // restoreValue is ignored and storage is always read; defaultValue, cast to String, is
        // used only when the key is absent or the read fails.
        setValue(getPersistedString((String) defaultValue));
    }

    /**
     * Each persist method writes through DownloadUtils.getSettings and reports false if the write
     * throws.
     */
    @Override
    public boolean persistBoolean(boolean value) {
        try {
            return DownloadUtils.getSettings(getContext()).putBoolean(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistFloat(float value) {
        try {
            return DownloadUtils.getSettings(getContext()).putFloat(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistInt(int value) {
        try {
            return DownloadUtils.getSettings(getContext()).putInt(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistLong(long value) {
        try {
            return DownloadUtils.getSettings(getContext()).putLong(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean persistString(String value) {
        try {
            return DownloadUtils.getSettings(getContext()).putString(getKey(), value);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Before the first bind the views are null, so the tinting throws and the catch swallows it,
     * leaving only the superclass state change.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        try {
            if (DownloadUtils.getThemeSettings(getContext()).isCustomTheme()) {
                Integer primaryColor = DownloadUtils.getThemeSettings(getContext()).getPrimaryColor();
                Integer accentColor = DownloadUtils.getThemeSettings(getContext()).getAccentColor();
                int alpha = DownloadUtils.getThemeSettings(getContext()).getAlpha();
                int textColor = DownloadUtils.getTextColor(accentColor, primaryColor, alpha);
                int hintColor = DownloadUtils.getHintColor(accentColor, primaryColor, alpha);

                iconView.setEnabledColor(enabled, textColor);
                titleView.setEnabled(enabled, textColor);
                summaryView.setEnabled(enabled, hintColor);
            }
        } catch (Throwable e) {}
    }

    @Override
    public void showDialog(Bundle state) {
        // findIndexOfValue gives -1 when the stored value is null or not among the entry values,
        // and that -1 is passed on as the preselection.
        int selected = findIndexOfValue(getValue());
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .title(DownloadUtils.getTitleOrDefault(getDialogTitle(), getTitle()))
                .icon(getDialogIcon())
                .positiveText(getPositiveButtonText())
                .negativeText(getNegativeButtonText())
                .items(getEntries())
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                    // Maps the tapped row to its entry value, so which 2 stores entryValues[2],
                    // not the shown entry text; an index outside the entry values throws and is
                    // swallowed, storing nothing.
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        try {
                            String value = getEntryValues()[which].toString();
                            if (notifyItemChange(EListPreference.this, value))
                                setValue(value);
                        } catch (Exception e) {}

                        return false;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    // Uses the dialog's current selection; if the index is -1 or past the end of
                    // the entry values, the array access throws and the catch leaves the value
                    // unchanged.
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            String value = getEntryValues()[dialog.getSelectedIndex()].toString();
                            if (notifyClickChange(EListPreference.this, value))
                                setValue(value);
                        } catch (Exception e) {}
                    }
                })
                .dismissListener(this)
                .content(getDialogMessage());

        // The listener registration is hidden API, so it is called reflectively
        PreferenceManager preferenceManager = getPreferenceManager();
        // Any failure here, such as the method not being found, is ignored and the dialog is still
        // built and shown.
        try {
            Method method = preferenceManager.getClass().getDeclaredMethod("registerOnActivityDestroyListener", PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(preferenceManager, this);
        } catch (Throwable e) {}

        dialog = builder.build();

        // A saved Bundle is restored into the dialog before it is shown; a null state means a
        // fresh dialog.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }

        dialog.show();
    }

    /**
     * The fields declare ETextView, LTextView and EImageView, so this layout must give the title,
     * summary and icon ids those view types or onBindView fails on assignment.
     */
    public final void initLayout() {
        setLayoutResource(R.layout.preference_layout);
    }

    /**
     * Applies the theme now if a row is bound; otherwise it is stored for the next onBindView, and
     * a second call before binding replaces the stored theme.
     */
    @Override
    public void onThemeChanged(Resources.Theme theme) {
        if (view != null) {
            pendingTheme = false;
            applyThemeToView(theme, view);
        } else {
            pendingTheme = true;
            this.theme = theme;
        }
    }

    /**
     * Delegates to ThemeUtils.applyTheme, passing this preference along with the theme and view.
     */
    @Override
    public void applyThemeToView(Resources.Theme theme, View view) {
        ThemeUtils.applyTheme(this, theme, view);
    }
}
