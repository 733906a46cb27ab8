/*
 * Enumerates where a filter comes from, each constant carrying an int code; BY_VALUE, filled once
 * statically, maps codes back to constants.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

public enum FilterSourceType {
  NONE(0), MANUAL(1), WEB(2), LOCAL(3);

  public final int value;

  public int getValue() {
    return value;
  }

  public static final Map<Integer, FilterSourceType> BY_VALUE = new HashMap<>();

  static {
    for (FilterSourceType type : values()) {
      BY_VALUE.put(type.value, type);
    }
  }

  FilterSourceType(int i) {
    this.value = i;
  }
}
