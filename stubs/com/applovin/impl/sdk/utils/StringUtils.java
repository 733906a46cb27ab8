// Stand-in for the AppLovin ad SDK (not served): its string check.
package com.applovin.impl.sdk.utils;

public final class StringUtils {
    public static boolean isValidString(String s) {
        return s != null && s.length() > 0;
    }
}
