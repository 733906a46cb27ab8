/*
 * Shows an integer preference as a seek bar with a text readout and a button that opens a numeric
 * input dialog, and stores the value through DownloadUtils.getPreferences instead of the default
 * preference storage. Settings come from XML attributes in readAttributes. onBindView then reloads
 * the stored int, clamps it into [min, max] and wires up the seek bar, the value text and the
 * button. Dragging updates value through applyValue and persists it only when the touch ends,
 * while the dialog converts typed input back to seek units before applying and persisting it. A
 * theme that arrives before binding is held in pendingTheme and applied at the next bind.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ESeekBar;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.ThemeListener;
import app.download.ThemeUtils;

import idm.internet.download.manager.adm.lite.R;

public class SeekPreference extends Preference implements SeekBar.OnSeekBarChangeListener, ThemeListener
{
	/**
	 * value is the seek bar progress in internal units. The number on screen is derived from it by
	 * updateValueText: a KB/s figure when isKbps, value times multiplier, value itself when
	 * zeroBased, or value plus one otherwise.
	 */
	public int max, multiplier, min, value;
	public ETextView titleView;
	public LTextView summaryView;
	public String unit;
	public String minText;
	/**
	 * zeroBased decides whether progress 0 is shown as 0 or as 1, and showPercent appends the
	 * value's share of max.
	 */
	public boolean showPercent = false, zeroBased = false;
	public boolean isKbps = false, kbpsLinear = false;
	/**
	 * Set by onThemeChanged when no view is bound yet; onBindView applies pendingTheme and clears
	 * the flag.
	 */
	public boolean themePending = false;
	public Resources.Theme pendingTheme;
	public EImageView setButton;
	public ETextView valueView;
	public ESeekBar seekBar;
	public View rootView;
	public SeekPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initFromAttributes(attrs);
	}

	public SeekPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initFromAttributes(attrs);
	}

	public SeekPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initFromAttributes(attrs);
	}

	public SeekPreference(Context context) 
	{
		super(context);
		initFromAttributes(null);
	}

	/**
	 * Each persist and getPersisted override reads or writes under this preference's key in the
	 * DownloadUtils store. When that store throws, it returns false or the given default, so a
	 * storage failure never reaches the preference framework.
	 */
	@Override
	public boolean persistString(String value)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).persistString(getKey(), value);
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	@Override
	public String getPersistedString(String defaultReturnValue)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).getString(getKey(), defaultReturnValue);
		}
		catch (Throwable e)
		{
			return defaultReturnValue;
		}
	}

	@Override
	public boolean persistInt(int value)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).persistInt(getKey(), value);
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	@Override
	public int getPersistedInt(int defaultReturnValue)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).getInt(getKey(), defaultReturnValue);
		}
		catch (Throwable e)
		{
			return defaultReturnValue;
		}
	}

	@Override
	public boolean persistLong(long value)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).persistLong(getKey(), value);
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	@Override
	public long getPersistedLong(long defaultReturnValue)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).getLong(getKey(), defaultReturnValue);
		}
		catch (Throwable e)
		{
			return defaultReturnValue;
		}
	}

	@Override
	public boolean persistFloat(float value)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).persistFloat(getKey(), value);
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	@Override
	public float getPersistedFloat(float defaultReturnValue)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).getFloat(getKey(), defaultReturnValue);
		}
		catch (Throwable e)
		{
			return defaultReturnValue;
		}
	}

	@Override
	public boolean persistBoolean(boolean value)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).persistBoolean(getKey(), value);
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	@Override
	public boolean getPersistedBoolean(boolean defaultReturnValue)
	{
		try
		{
			return DownloadUtils.getPreferences(getContext()).getBoolean(getKey(), defaultReturnValue);
		}
		catch (Throwable e)
		{
			return defaultReturnValue;
		}
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		rootView = view;
		// The current field is the fallback, so a preference that was never saved keeps its XML
		// defaultValue. The clamp below handles a stored number outside a changed range, e.g. a
		// stored 150 with max 100 binds as 100.
		value = getPersistedInt(value);

		if (value < min) 
		{
			value = min;
		}

		if (value > max) 
		{
			value = max;
		}

		valueView = view.findViewById(R.id.seekbar_value);
		seekBar = view.findViewById(R.id.seekbar);
		setButton = view.findViewById(R.id.set_value);
		// The bar runs from 0 to max. Positions below min are pulled up by applyValue during
		// drags, not by the bar. The setProgress call comes after the listener is attached, but
		// onProgressChanged ignores it because it is not from the user.
		seekBar.setMax(max);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(value);
		updateValueText();

		titleView = view.findViewById(android.R.id.title);
		summaryView = view.findViewById(android.R.id.summary);
		titleView.setSingleLine(false);

		// With custom appearance colors, each view gets its enabled state together with a disabled
		// color blended from the base color, accent color and alpha.
		if (DownloadUtils.getAppearance(getContext()).hasCustomColors())
		{
			Integer accentColor = DownloadUtils.getAppearance(getContext()).getAccentColor();
			Integer baseColor = DownloadUtils.getAppearance(getContext()).getBaseColor();
			int alpha = DownloadUtils.getAppearance(getContext()).getAlpha();
			int textColor = DownloadUtils.getDisabledColor(baseColor, accentColor, alpha);
			int summaryTextColor = DownloadUtils.getDisabledSummaryColor(baseColor, accentColor, alpha);

			titleView.setEnabled(isEnabled(), textColor);
			summaryView.setEnabled(isEnabled(), summaryTextColor);
			valueView.setEnabled(isEnabled(), summaryTextColor);
			setButton.setEnabledColor(isEnabled(), textColor);
		}

		setButton.setOnClickListener((button) -> showValueDialog(button));

		// The views exist only from this point, so a theme delivered earlier through
		// onThemeChanged is applied here.
		if (themePending)
		{
			themePending = false;
			applyThemeToView(pendingTheme, rootView);
		}
	}

	/**
	 * Converts the typed number from display units back to seek units and applies it. With
	 * multiplier 10, typing 35 gives 35 / 10 = 3 by integer division, which then shows as 30. With
	 * multiplier 1 and not zeroBased, typing 5 gives 4, matching the value + 1 display; a number
	 * above max skips the decrement and is clamped to max by applyValue.
	 */
	private void onValueSaved(View view, MaterialDialog dialog,
							  @SuppressWarnings("unused") DialogAction action)
	{
		try
		{
			EditText input = dialog.getInputEditText();
			// The parsed number is capped at Integer.MAX_VALUE before the int cast so that a very
			// long entry cannot wrap around.
			int val = (int) Math.min(DownloadUtils.parseClamped(input.getText(), min), Integer.MAX_VALUE);

			if (isKbps)
			{
				val = DownloadUtils.valueFromKbps(val, kbpsLinear);
			}
			else
			{
				if (multiplier > 1)
				{
					val /= multiplier;
				}
				else if (!zeroBased && val <= max)
				{
					--val;
				}
			}

			boolean changed = applyValue(val);

			// Persisting and notifying happen only when applyValue reports a change, so saving the
			// same number writes nothing.
			if (changed)
			{
				seekBar.setProgress(value);
				persistInt(value);
				notifyChanged();
				callChangeListener(value);
			}
		}
		catch (Throwable error)
		{
			// A parse or conversion failure appears as a toast with the exception message.
			DownloadUtils.showToast(view.getContext(), error.getMessage());
		}
	}

	/**
	 * Builds the dialog prefill with the same display mapping as updateValueText, e.g. value 3
	 * with multiplier 10 prefills 30. The field starts empty only when the value sits at 0 (or at
	 * -1 for the plus-one display) and min is that same number.
	 */
	private void showValueDialog(View view)
	{
		Activity activity = EPreference.getActivity(getContext());

		// The dialog needs an Activity. When none is found, a toast on the application context is
		// shown and no dialog opens.
		if (activity == null)
		{
			DownloadUtils.showToast(DownloadUtils.getAppContext(), view.getContext().getString(R.string.some_error_occurred_try_again));
			return;
		}

		String value = null;

		if (isKbps)
		{
			value = String.valueOf(DownloadUtils.valueToKbps(this.value, kbpsLinear));
		}
		else
		{
			if (multiplier > 1)
			{
				if (this.value != 0 || min != 0)
				{
					value = String.valueOf(this.value * multiplier);
				}
			}
			else
			{
				if (zeroBased)
				{
					if (this.value != 0 || min != 0)
					{
						value = String.valueOf(this.value);
					}
				}
				else
				{
					if (this.value != -1 || min != -1)
					{
						value = String.valueOf(this.value + 1);
					}
				}
			}
		}

		// The title gains a (KB/s) or (unit) suffix, the input accepts only digits up to ten
		// characters, and only the positive button applies the value.
		new MaterialDialog.Builder(activity).title(isKbps ? TextUtils.concat(getTitle(), " (KB/s)") : TextUtils.isEmpty(unit) ? getTitle() : TextUtils.concat(getTitle(), " (", unit, ")")).input(null, value, true, (dialog, input) -> {}).inputRange(0, 10).inputType(InputType.TYPE_CLASS_NUMBER).negativeText(R.string.action_cancel).positiveText(R.string.action_save).onPositive((dialog, action) -> onValueSaved(view, dialog, action)).show();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Programmatic setProgress calls are ignored so that binding and dialog saves do not
		// re-run applyValue. A drag only updates value and text; saving is left to
		// onStopTrackingTouch.
		if (fromUser) 
		{
			applyValue(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		// Storing once when the finger lifts avoids a write for every step of a drag, and
		// listeners receive the final value.
		persistInt(value);
		notifyChanged();
		callChangeListener(value);
	}

	/**
	 * Before the first bind the view fields are null when custom colors are on. The resulting
	 * exception is swallowed, and onBindView applies the colors once the views exist.
	 */
	@Override
	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);

		try
		{
			if (DownloadUtils.getAppearance(getContext()).hasCustomColors())
			{
				Integer accentColor = DownloadUtils.getAppearance(getContext()).getAccentColor();
				Integer baseColor = DownloadUtils.getAppearance(getContext()).getBaseColor();
				int alpha = DownloadUtils.getAppearance(getContext()).getAlpha();
				int textColor = DownloadUtils.getDisabledColor(baseColor, accentColor, alpha);
				int summaryTextColor = DownloadUtils.getDisabledSummaryColor(baseColor, accentColor, alpha);

				titleView.setEnabled(enabled, textColor);
				summaryView.setEnabled(enabled, summaryTextColor);
				valueView.setEnabled(enabled, summaryTextColor);
				setButton.setEnabledColor(enabled, textColor);
			}
		}
		catch (Throwable e) {}
	}

    public final void updateValueText() 
	{
		// In KB/s mode the value goes through DownloadUtils.formatKbps. Otherwise minText replaces
		// the number when it is set and value is at or below min: with min 0, minText set and
		// value 0, the text is minText, while value 4 with multiplier 1 and not zeroBased shows 5
		// plus any unit and percent.
		if (isKbps)
		{
			valueView.setText(DownloadUtils.formatKbps(getContext(), value, kbpsLinear));
		}
		else
		{
			if (TextUtils.isEmpty(minText) || value > min)
			{
				if (multiplier > 1)
				{
					if (DownloadUtils.isEmptyText(unit))
					{
						valueView.setText(String.valueOf(value * multiplier) + getPercentText());
					}
					else
					{
						valueView.setText(String.valueOf(value * multiplier) + " " + unit + getPercentText());
					}
				}
				else
				{
					if (DownloadUtils.isEmptyText(unit))
					{
						valueView.setText(String.valueOf(zeroBased ? value : value + 1) + getPercentText());
					}
					else
					{
						valueView.setText(String.valueOf(zeroBased ? value : value + 1) + " " + unit + getPercentText());
					}
				}
			}
			else
			{
				valueView.setText(minText);
			}
		}
    }

    /**
     * Clamps into [min, max], updates the text only on a real change and reports whether one
     * happened. It never persists, which is left to its callers.
     */
    @SuppressWarnings("UnusedReturnValue")
	public boolean applyValue(int value) 
	{
		boolean changed = false;

		if (value < min) 
		{
			value = min;
		}

		if (value > max) 
		{
			value = max;
		}

		if (this.value != value) 
		{
			this.value = value;
			updateValueText();
			changed = true;
		}

		return changed;
    }

    /**
     * Only the field changes here; the seek bar takes the new max at the next onBindView.
     */
    public void setMax(int max)
	{  
        this.max = max;
    }

	public final void initFromAttributes(AttributeSet attributeSet) 
	{
		// The layout must contain the seekbar, seekbar_value and set_value views that onBindView
		// looks up.
		setLayoutResource(R.layout.seekbar_view_layout);
		readAttributes(attributeSet);
	}

	public void readAttributes(AttributeSet attributeSet) 
	{
		// Without XML attributes the range is 0 to 100, starting at 1, and minText stays null, so
		// outside KB/s mode the number is always shown.
		if (attributeSet == null)
		{
			value = 1;
			min = 0;
			max = 100;
			multiplier = 1;
			showPercent = false;
			zeroBased = false;
			unit = "";
			isKbps = false;
			kbpsLinear = false;
		}
		else
		{
			TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.SeekPreference);

			try
			{
				// The TypedArray indices must follow the attribute order of
				// R.styleable.SeekPreference; each default applies when its attribute is absent.
				min = typedArray.getInt(2, 0);
				max = typedArray.getInt(1, 100);
				multiplier = typedArray.getInt(7, 1);
				showPercent = typedArray.getBoolean(4, false);
				zeroBased = typedArray.getBoolean(3, false);
				unit = typedArray.getString(6);
				isKbps = typedArray.getBoolean(5, false);
				kbpsLinear = typedArray.getBoolean(8, false);
				minText = typedArray.getString(0);
				// The starting value is the android:defaultValue attribute read as an int, or 1
				// when it is missing.
				value = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 1);
			}
			finally
			{
				// recycle runs in finally so the TypedArray is released even if a read throws.
				typedArray.recycle();
			}
		}
    }

	@Override
	public void onThemeChanged(Resources.Theme theme)
	{
		// Without a bound view the theme is stored for onBindView, and a later theme replaces an
		// earlier pending one.
		View view = rootView;

		if (view != null)
		{
			themePending = false;
			applyThemeToView(theme, view);
		}
		else
		{
			themePending = true;
			pendingTheme = theme;
		}
	}

	@Override
	public void applyThemeToView(Resources.Theme theme, View view)
	{
		ThemeUtils.applyTheme(this, theme, view);
	}

	/**
	 * Uses the raw value, not the displayed one: value 25 with max 200 gives 25 / 200 * 100 =
	 * 12.5, which is passed to DownloadUtils.roundTo with 1 and wrapped as " (…%)". The max > 0
	 * check avoids dividing by zero.
	 */
	public final String getPercentText()
	{
		if (showPercent && max > 0)
		{
			double per = value;
			per /= max;
			per *= 100d;
			return " (" + DownloadUtils.roundTo(per, 1) + "%)";
		}

		return "";
	}
}
