package acr.browser.lightning.utils;

/**
 * Event used as a signal to rebuild the download list; after a theme change the screen is made anew.
 */
public class RecreateDownloadListEvent {
    public boolean themeChanged;
}
