package acr.browser.lightning.utils;

/**
 * Event with no fields, used as a signal to rebuild the download list.
 */
public class RecreateDownloadListEvent {
}
