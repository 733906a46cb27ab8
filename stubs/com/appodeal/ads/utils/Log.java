// Stand-in for the Appodeal ad SDK (not served): its log levels.
package com.appodeal.ads.utils;

public final class Log {
    public enum LogLevel {
        none(0), debug(1), verbose(2);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
