package app.download;

import android.content.SharedPreferences;

/**
 * The write session of a SettingsEditor. In batch mode (the normal state) every write is applied at
 * once; with batch mode off, writes collect in one editor and are committed together when batch
 * mode is turned back on.
 */
public class EditSession {

    private final SharedPreferences prefs;
    private SharedPreferences.Editor pending;
    private boolean batchMode = true;

    public EditSession(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public synchronized void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
        if (batchMode && pending != null) {
            pending.commit();
            pending = null;
        }
    }

    synchronized SharedPreferences.Editor editor() {
        if (pending == null) {
            pending = prefs.edit();
        }
        return pending;
    }

    synchronized void done() {
        if (batchMode && pending != null) {
            pending.apply();
            pending = null;
        }
    }
}
