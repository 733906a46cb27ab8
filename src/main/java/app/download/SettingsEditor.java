package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Writes preference values given as text (remote and imported settings). Each value is stored with
 * the type that the preference already has; a key not yet set is stored as text. Writes go through
 * the session, which holds them back while batch mode is off and applies them when it is turned on.
 */
public class SettingsEditor {

    protected final Context context;
    protected final SharedPreferences prefs;
    private final EditSession session;

    public SettingsEditor(Context context, String name) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = name == null ? PreferenceManager.getDefaultSharedPreferences(this.context)
                : this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.session = new EditSession(this.prefs);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    public void put(String key, String value) {
        SharedPreferences.Editor editor = session.editor();
        if (value == null) {
            editor.remove(key);
            session.done();
            return;
        }
        Object old = prefs.getAll().get(key);
        String text = value.trim();
        try {
            if (old instanceof Boolean) {
                editor.putBoolean(key, "true".equalsIgnoreCase(text) || "1".equals(text));
            } else if (old instanceof Integer) {
                editor.putInt(key, Integer.parseInt(text));
            } else if (old instanceof Long) {
                editor.putLong(key, Long.parseLong(text));
            } else if (old instanceof Float) {
                editor.putFloat(key, Float.parseFloat(text));
            } else {
                editor.putString(key, value);
            }
        } catch (NumberFormatException e) {
            editor.putString(key, value);
        }
        session.done();
    }

    public Object getSession() {
        return session;
    }

    protected final Map<String, ?> all() {
        return prefs.getAll();
    }
}
