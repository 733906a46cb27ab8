package app.download;

/**
 * Marks a screen whose back press can be held back while a task or dialog runs.
 */
public interface BackPressControl {

    /**
     * Whether the screen shows the dark theme (its dialogs follow it).
     */
    boolean isDarkTheme();
}
