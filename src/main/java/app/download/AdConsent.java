/*
 * Maps integer consent codes to constants. The static block indexes every constant by its value in
 * codeMap, and fromValue returns UNKNOWN for any code not indexed.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

public enum AdConsent {

    UNKNOWN(-1),
    GDPR(0),
    CCPA(1);

    public final int value;
    public static Map<Integer, AdConsent> codeMap = new HashMap<>();

    static {
        for (AdConsent consent : AdConsent.values()) {
            codeMap.put(consent.getValue(), consent);
        }
    }

    AdConsent(int value) {
        this.value = value;
    }

    /**
     * A code absent from codeMap, such as 5, yields UNKNOWN.
     */
    public static AdConsent fromValue(int value) {
        return codeMap.containsKey(value) ? codeMap.get(value) : UNKNOWN;
    }

    public int getValue() {
        return this.value;
    }
}
