/*
 * Fixes each sort order to an integer for saving and maps a saved integer back to its order.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

public enum SortOrder {
    DEFAULT(0), DETECTED_DESC(1), DETECTED_ASC(2), SIZE_DESC(3), SIZE_ASC(4), NAME_DESC(5), NAME_ASC(6), VIDEO_FIRST(7), AUDIO_FIRST(8), FILE_TYPE(9);
    public static Map<Integer, SortOrder> valueMap;

    public final int value;

    static {
        valueMap = new HashMap<>();

        for (SortOrder order : values()) {
            valueMap.put(order.getValue(), order);
        }
    }

    SortOrder(int saveValue) {
        this.value = saveValue;
    }

    /**
     * Unknown or null values give DEFAULT: fromValue(3) is SIZE_DESC, and fromValue(42) is
     * DEFAULT.
     */
    public static SortOrder fromValue(Integer saveValue) {
        return valueMap.containsKey(saveValue) ? valueMap.get(saveValue) : DEFAULT;
    }

    public int getValue() {
        return value;
    }
}
