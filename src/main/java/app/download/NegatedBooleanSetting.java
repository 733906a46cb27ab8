/*
 * Holds a Boolean setting loaded from the preference store for the given key; transform returns
 * the inverse of a value, and read returns an entry's options enabled flag.
 */
package app.download;

import android.content.Context;

public class NegatedBooleanSetting extends Setting<Boolean> {

	public NegatedBooleanSetting(Context context, PreferenceKey key) {
		super(PreferenceStore.getInstance(context, key).getValue());
	}

	@Override
	public boolean transform(Boolean data) {
		return !data;
	}

	@Override
	public boolean read(DownloadEntry3 data) {
		return data.options.isEnabled();
	}

}
