package app.download;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the boolean preference that a PreferenceKey names from the app's default preferences.
 */
public class PreferenceStore {
    public final Context context;
    public final PreferenceKey key;

    public PreferenceStore(Context context, PreferenceKey key) {
        this.context = context;
        this.key = key;
    }

    public static PreferenceStore getInstance(Context context, PreferenceKey key) {
        // Keeps only the application context, so a store made from an activity holds no reference
        // to it.
        return new PreferenceStore(context.getApplicationContext(), key);
    }

    /**
     * Never null: getBoolean falls back to the key's default when nothing is stored.
     */
    public Boolean getValue() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key.name, key.defaultValue);
    }
}
