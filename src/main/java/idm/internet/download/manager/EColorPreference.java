/*
 * A Preference that stores a color as a hex string under its key in DownloadUtils.getPrefs instead
 * of the framework's store. It shows the color as a swatch with a hex summary and, on click, opens
 * a ColorPickerDialog or hands off to a callback. Constructors read ColorPreference styleable
 * attributes into fields, and onBindView caches the row's views. setEnabled, onColorSelected and
 * updateColorView later work on those cached views; onColorSelected also persists the new hex and
 * notifies listeners. A theme change that arrives before any view is bound is held in pendingTheme
 * and applied at the next bind.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPreference;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import app.download.DownloadUtils;
import app.download.ThemeListener;
import app.download.ThemeUtils;

import idm.internet.download.manager.adm.lite.R;

public class EColorPreference extends Preference implements ColorPickerDialogListener, ThemeListener {

    public int dialogType;
    public int colorShape;
    public int colorSize;
    public int[] presets;
    public boolean showAlphaSlider;
    public boolean showHex;
    public boolean showPreview;
    public boolean allowPresets;
    /**
     * When false and no callback is set, clicking opens nothing.
     */
    public boolean showDialog;
    public String defaultColorValue;

    /**
     * When non-null, clicks go to this listener with the title and current color, and the built-in
     * dialog is not shown.
     */
    public ColorPreference.OnShowDialogListener callback;
    /**
     * This field and the three views below are cached by onBindView and stay null until the first
     * bind.
     */
    public View colorView;
    public int titleResId;
    public EImageView iconView;
    public ETextView titleView;
    public LTextView summaryView;

    /**
     * Non-null once bound; onThemeChanged uses it to choose between applying a theme now and
     * deferring it.
     */
    public View boundView;
    /**
     * Set when a theme arrived with no bound view; cleared once onBindView applies pendingTheme.
     */
    public boolean themePending = false;
    public Resources.Theme pendingTheme;

    public EColorPreference(Context context) {
        super(context);
        readAttributes(null);
    }

    public EColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public EColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public EColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getBoolean(getKey(), defaultReturnValue);
        } catch (Throwable ignored) {
        }
        return defaultReturnValue;
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getFloat(getKey(), defaultReturnValue);
        } catch (Throwable ignored) {
        }
        return defaultReturnValue;
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getInt(getKey(), defaultReturnValue);
        } catch (Throwable ignored) {
        }
        return defaultReturnValue;
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getLong(getKey(), defaultReturnValue);
        } catch (Throwable ignored) {
        }
        return defaultReturnValue;
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        try {
            return DownloadUtils.getPrefs(getContext()).getString(getKey(), defaultReturnValue);
        } catch (Throwable ignored) {
        }
        return defaultReturnValue;
    }

    @Override
    public void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Reconnects this preference as listener to a picker that is still in the fragment
        // manager, for example after the activity was recreated. The tag includes the key, so each
        // preference finds only its own dialog. The context must be a FragmentActivity for the
        // cast.
        if (showDialog) {
            ColorPickerDialog dialog = (ColorPickerDialog) ((FragmentActivity) getContext()).getSupportFragmentManager()
                    .findFragmentByTag(getDialogTag());
            if (dialog != null) {
                dialog.setColorPickerDialogListener(this);
            }
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        boundView = view;
        iconView = (EImageView) view.findViewById(android.R.id.icon);
        titleView = (ETextView) view.findViewById(android.R.id.title);
        summaryView = (LTextView) view.findViewById(android.R.id.summary);
        colorView = view.findViewById(R.id.colorView);
        // Lets long titles wrap instead of being cut to one line.
        titleView.setSingleLine(false);
        // With custom colors, icon and title get the resolved text color and the summary gets the
        // secondary color.
        if (DownloadUtils.getSettings(getContext()).useCustomColors()) {
            Integer pColor = DownloadUtils.getSettings(getContext()).getPrimaryColor();
            Integer sColor = DownloadUtils.getSettings(getContext()).getSecondaryColor();
            int fallBack = DownloadUtils.getSettings(getContext()).getFallbackColor();
            int color = DownloadUtils.resolveTextColor(sColor, pColor, fallBack);
            int color1 = DownloadUtils.resolveSecondaryColor(sColor, pColor, fallBack);
            iconView.setEnabledColor(isEnabled(), color);
            titleView.setEnabled(isEnabled(), color);
            summaryView.setEnabled(isEnabled(), color1);
        }
        // The stored hex, or defaultColorValue when nothing is stored, is parsed with parseColor's
        // fallbacks. The summary then shows DownloadUtils.toHexString of the result rather than
        // the raw stored text.
        int color = parseColor(getPersistedString(defaultColorValue));
        String hexValue = DownloadUtils.toHexString(color);
        summaryView.setText(hexValue);
        updateColorView(color);

        // The preview panel exists only in some widget layouts, so it may be absent.
        ColorPanelView preview = (ColorPanelView) view.findViewById(R.id.cpv_preference_preview_color_panel);
        if (preview != null) {
            preview.setColor(color);
        }
        // Applies a theme that came in through onThemeChanged before this view existed.
        if (themePending) {
            themePending = false;
            applyThemeToView(pendingTheme, boundView);
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        // Reads the current color so the dialog opens on it.
        int color = parseColor(getPersistedString(defaultColorValue));
        if (callback != null) {
            callback.onShowColorPickerDialog((String) getTitle(), color);
        } else {
            if (showDialog) {
                ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                        .setDialogType(dialogType)
                        .setDialogTitle(titleResId)
                        .setColorShape(colorShape)
                        .setPresets(presets)
                        .setShowAlphaSlider(showAlphaSlider)
                        .setAllowPresets(allowPresets)
                        .setColor(color)
                        .create();
                // Becomes the listener, so a selection reaches onColorSelected; the tag lets
                // onAttachedToActivity find the dialog again.
                dialog.setColorPickerDialogListener(this);
                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), getDialogTag());
            }
        }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        String hexValue = DownloadUtils.toHexString(color);
        summaryView.setText(hexValue);
        updateColorView(color);
        persistString(hexValue);
        notifyChanged();
        callChangeListener(hexValue);
    }

    
    /**
     * Cancelling changes nothing; the stored color stays.
     */
    public void onDialogCancelClicked(int dialogId) {
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        try {
            defaultColorValue = a.getString(index);
        } catch (Throwable ignored) {
        }
        return defaultColorValue;
    }

    @Override
    public boolean persistBoolean(boolean value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putBoolean(getKey(), value);
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public boolean persistFloat(float value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putFloat(getKey(), value);
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public boolean persistInt(int value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putInt(getKey(), value);
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public boolean persistLong(long value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putLong(getKey(), value);
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public boolean persistString(String value) {
        try {
            return DownloadUtils.getPrefs(getContext()).putString(getKey(), value);
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        try {
            // A null or non-String default becomes an empty string.
            defaultColorValue = defaultValue == null || !(defaultValue instanceof String) ? "" :
                    String.valueOf(defaultValue);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        try {
            if (DownloadUtils.getSettings(getContext()).useCustomColors()) {
                Integer pColor = DownloadUtils.getSettings(getContext()).getPrimaryColor();
                Integer sColor = DownloadUtils.getSettings(getContext()).getSecondaryColor();
                int fallBack = DownloadUtils.getSettings(getContext()).getFallbackColor();
                int color = DownloadUtils.resolveTextColor(sColor, pColor, fallBack);
                int color1 = DownloadUtils.resolveSecondaryColor(sColor, pColor, fallBack);
                iconView.setEnabledColor(enabled, color);
                titleView.setEnabled(enabled, color);
                summaryView.setEnabled(enabled, color1);
            }
        } catch (Throwable ignored) {
        }
    }

    public String getDialogTag() {
        // Keyed per preference so two color preferences never share a dialog fragment.
        return "color_" + getKey();
    }

    public final void readAttributes(AttributeSet attrs) {
        // Styleable entries are read by index, so the indices must match the order of the
        // ColorPreference styleable. Presets come from the given resource array or fall back to
        // ColorPickerDialog.MATERIAL_COLORS. Shape 1 picks a circle widget and any other value a
        // square; size 1 picks the large variant of either.
        setLayoutResource(R.layout.color_preference_layout);
        setPersistent(true);
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                com.jaredrummler.android.colorpicker.R.styleable.ColorPreference);
        showDialog = a.getBoolean(9, true);
        dialogType = a.getInt(5, 1);
        colorShape = a.getInt(3, 1);
        showAlphaSlider = a.getBoolean(1, true);
        showHex = a.getBoolean(0, true);
        showPreview = a.getBoolean(7, false);
        allowPresets = a.getBoolean(8, true);
        colorSize = a.getInt(6, 0);
        int presetsResId = a.getResourceId(2, 0);
        titleResId = a.getResourceId(4, R.string.cpv_default_title);
        if (presetsResId != 0) {
            presets = getContext().getResources().getIntArray(presetsResId);
        } else {
            presets = ColorPickerDialog.MATERIAL_COLORS;
        }
        if (colorShape == 1) {
            setWidgetLayoutResource(colorSize == 1
                    ? R.layout.cpv_preference_circle_large : R.layout.cpv_preference_circle);
        } else {
            setWidgetLayoutResource(colorSize == 1
                    ? R.layout.cpv_preference_square_large : R.layout.cpv_preference_square);
        }
        // The TypedArray must be recycled after its last read.
        a.recycle();
    }

    // Falls back to per-key defaults, then black, when the stored value can't be parsed
    public final int parseColor(String defaultColorValue) {
        // Color.parseColor throws on malformed text, which is caught here so the key-based
        // fallbacks below still apply. For example, unparsable text under
        // idm_pref_overlay_text_color yields white, while the same text under an unlisted key
        // yields black.
        try {
            if (!DownloadUtils.isEmpty(defaultColorValue)) {
                return Color.parseColor(defaultColorValue);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (!DownloadUtils.isEmpty(getKey())) {
                if (getKey().equals("idm_pref_overlay_text_color")) {
                    return Color.WHITE;
                }
                if (getKey().equals("idm_pref_background_color_overlay")) {
                    return getContext().getResources().getColor(R.color.overlayBackground);
                }
                if (getKey().equals("idm_pref_progressbar_color_overlay")) {
                    return getContext().getResources().getColor(R.color.overlayProgressbar);
                }
            }
        } catch (Throwable ignored) {
        }
        return Color.BLACK;
    }

    public void updateColorView(int color) {
        // Requires a bound view, since colorView is set only in onBindView.
        colorView.setBackgroundDrawable(createSwatch(color));
    }

    @Override
    public void onThemeChanged(Resources.Theme theme) {
        if (boundView != null) {
            themePending = false;
            applyThemeToView(theme, boundView);
        } else {
            themePending = true;
            pendingTheme = theme;
        }
    }

    @Override
    public void applyThemeToView(Resources.Theme theme, View view) {
        ThemeUtils.applyTheme(EColorPreference.this, theme, view);
    }

    public GradientDrawable createSwatch(int color) {
        // Builds a 36dp oval filled with the color and a 1px stroke chosen for contrast. For a
        // fully transparent color with a primary color set, the primary decides: a dark primary
        // gives a white stroke, a light one a black stroke. Otherwise the color itself decides in
        // the same way.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);

        int swatchSize = DownloadUtils.dpToPx(getContext(), 36);
        drawable.setSize(swatchSize, swatchSize);
        drawable.setColor(color);

        Integer pColor = DownloadUtils.getSettings(getContext()).getPrimaryColor();
        if (Color.alpha(color) == 0 && pColor != null) {
            if (DownloadUtils.isDarkColor(pColor, false)) {
                drawable.setStroke(1, Color.WHITE);
            } else {
                drawable.setStroke(1, Color.BLACK);
            }
        } else if (DownloadUtils.isDarkColor(color, false)) {
            drawable.setStroke(1, Color.WHITE);
        } else {
            drawable.setStroke(1, Color.BLACK);
        }
        return drawable;
    }
}
