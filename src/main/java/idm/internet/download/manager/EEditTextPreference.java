/*
 * Shows a text preference's editor in a MaterialDialog instead of the platform dialog, and reads
 * and writes its value through DownloadUtils.getSettings rather than the PreferenceManager's own
 * storage. onSetInitialValue loads the stored string, and showDialog builds a dialog pre-filled
 * with it. The positive button passes the typed text to the change listener, and only if the
 * listener agrees does setText store it through persistString. onBindView keeps the row's views,
 * tints them when a custom theme is on, and applies any theme that onThemeChanged had to hold back
 * because no row was bound yet. setEnabled repeats the same tinting on those views.
 */
package idm.internet.download.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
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

public class EEditTextPreference extends EditTextPreference implements ThemeListener {
    /**
     * titleView, summaryView and iconView are filled by onBindView from the platform title,
     * summary and icon ids, and stay null until the first bind.
     */
    public ETextView titleView;
    public LTextView summaryView;
    public EImageView iconView;
    /**
     * Dialog from the latest showDialog call, handed out by getDialog; null until a dialog is
     * first shown.
     */
    public MaterialDialog dialog;
    /**
     * Most recently bound row view; onThemeChanged checks it for null to decide between theming
     * now and deferring.
     */
    public View view;
    /**
     * Set when a theme arrives before any row is bound; the theme field holds that theme until
     * onBindView applies it and clears the flag.
     */
    public boolean pendingTheme = false;
    public Resources.Theme theme;
    /**
     * Hint given through setHint; getHintText weighs it against the EditText's own hint.
     */
    public CharSequence hint;

    /**
     * Every constructor ends with initLayout, so the row uses preference_layout however the
     * preference is created.
     */
    public EEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    public EEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    public EEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public EEditTextPreference(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Returns the change listener's verdict; when it is false the positive button leaves the
     * stored text unchanged.
     */
    public static boolean notifyChange(EEditTextPreference dialogPreference, Object newValue) {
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
     * The views are looked up again on every bind and replace the ones from any earlier bind.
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
        // color and alpha, then applied with the current enabled state; otherwise the layout's own
        // colors stay.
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
        // used only when the key is absent or the read fails, and a non-String default throws
        // ClassCastException.
        setText(getPersistedString((String) defaultValue));
    }

    /**
     * Each persist method writes through DownloadUtils.getSettings and reports false if the write
     * throws, so callers see a failed save rather than an exception.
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
        // Builds a new dialog on every call, pre-filled with the stored string or empty if none is
        // stored; the true argument lets an empty field be accepted.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .title(DownloadUtils.getTitleOrDefault(getDialogTitle(), getTitle()))
                .icon(getDialogIcon())
                .positiveText(getPositiveButtonText())
                .negativeText(getNegativeButtonText())
                .inputType(getInputType())
                .input(getHintText(), getPersistedString(""), true, new MaterialDialog.InputCallback() {
                    // The text is read from the field when the positive button is pressed, so this
                    // per-input callback does nothing.
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {}
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only when the change listener accepts does setText store the value; an
                        // exception while reading the field is swallowed and nothing is stored.
                        try {
                            String value = dialog.getInputEditText().getText().toString();
                            if (notifyChange(EEditTextPreference.this, value)) setText(value);
                        } catch (Exception e) {}
                    }
                })
                .dismissListener(this)
                .content(getDialogMessage());

        // Port numbers are limited to five digits
        if (isPortPreference()) {
            builder.inputRange(0, 5);
        } else {
            // Otherwise a LengthFilter on the EditText sets the cap; for example a filter of 10
            // gives inputRange(0, 10), while 0 means none was found and no range is set.
            int maxLength = getMaxLength();
            if (maxLength > 0) {
                builder.inputRange(0, maxLength);
            }
        }

        // Only the smart-download exclude-extensions key asks the builder to always call the input
        // callback; other keys keep the builder's default.
        if (isExcludeExtensionsPreference()) {
            builder.alwaysCallInputCallback();
        }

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
     * Returns the first LengthFilter's maximum; the API 21 check guards LengthFilter.getMax. Below
     * API 21, with no LengthFilter, or if getEditText throws, the result is 0, which showDialog
     * reads as no limit.
     */
    public final int getMaxLength() {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                InputFilter[] list = getEditText().getFilters();
                for (InputFilter f : list) {
                    if (f instanceof InputFilter.LengthFilter) {
                        return ((InputFilter.LengthFilter) f).getMax();
                    }
                }
            }
        } catch (Throwable e) {}

        return 0;
    }

    /**
     * Carries the EditText's input type into the dialog; TYPE_NULL is the fallback if reading it
     * throws.
     */
    public final int getInputType() {
        try {
            return getEditText().getInputType();
        } catch (Throwable e) {}

        return InputType.TYPE_NULL;
    }

    /**
     * Passes the setHint value and the EditText's hint to DownloadUtils.getHintOrDefault, and
     * returns an empty string if either step throws.
     */
    public final CharSequence getHintText() {
        try {
            return DownloadUtils.getHintOrDefault(hint, getEditText().getHint());
        } catch (Throwable e) {}

        return "";
    }

    /**
     * True for exactly three keys; a key rejected by DownloadUtils.isNullKey, or any exception,
     * gives false.
     */
    public final boolean isPortPreference() {
        try {
            if (DownloadUtils.isNullKey(getKey()))
                return false;

            return getKey().equals("idm_pref_proxy_port") || getKey().equals("custom_port_number") || getKey().equals("proxyPort");
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * Only stored here; it takes effect the next time showDialog builds a dialog.
     */
    public void setHint(CharSequence hint) {
        this.hint = hint;
    }

    /**
     * The fields declare ETextView, LTextView and EImageView, so this layout must give the title,
     * summary and icon ids those view types or onBindView fails on assignment.
     */
    public final void initLayout() {
        setLayoutResource(R.layout.preference_layout);
    }

    /**
     * True only for the smart-download exclude-extensions key, with the same null-key and
     * exception handling as isPortPreference.
     */
    public final boolean isExcludeExtensionsPreference() {
        try {
            if (DownloadUtils.isNullKey(getKey()))
                return false;

            return getKey().equals("idm_pref_smart_download_exclude_extensions");
        } catch (Exception ignored) {}

        return false;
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
