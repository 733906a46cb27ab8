package app.download;

/**
 * An entry that a Setting reads: its options tell whether the setting is asked for.
 */
public class DownloadEntry3 {
    public final Options options;

    public DownloadEntry3(Options options) {
        this.options = options;
    }

    public static class Options {
        /**
         * false means the setting is not asked for.
         */
        public final boolean enabled;

        public Options(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }
}
