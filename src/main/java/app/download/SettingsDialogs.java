package app.download;

import android.content.Context;

/**
 * Types shared by the settings dialogs.
 */
public final class SettingsDialogs {

    /**
     * Something that shows as a line of text in a settings dialog or list.
     */
    public interface TextProvider {
        CharSequence getText(Context context);
    }

    private SettingsDialogs() {
    }
}
