package app.download;

/**
 * Names a boolean preference and the value it has while unset.
 */
public class PreferenceKey {
    public final String name;
    public final boolean defaultValue;

    /**
     * defaultValue is what a read returns while name has no stored value.
     */
    public PreferenceKey(String name, boolean defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
