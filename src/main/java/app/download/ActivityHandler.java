/*
 * Maps integer codes to ActivityHandler constants through a lookup table that is filled once, when
 * the enum class is initialized.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

public enum ActivityHandler {
	UNKNOWN(-1), NOT_REQUIRED(0), GRANTED(1), DENIED(2);

	public final int value;
	public static Map<Integer, ActivityHandler> byValue = new HashMap<>();

	static {
		for (ActivityHandler mode : ActivityHandler.values()) {
			byValue.put(mode.getValue(), mode);
		}
	}

	ActivityHandler(int value) {
		this.value = value;
	}

	/**
	 * A code not in byValue, for example 5, yields UNKNOWN rather than null.
	 */
	public static ActivityHandler fromValue(int value) {
		return byValue.containsKey(value)
				? byValue.get(value)
				: UNKNOWN;
	}

	public int getValue() {
		return value;
	}
}
