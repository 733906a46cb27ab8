package acr.browser.lightning.utils;

/**
 * Empty marker type; the event carries no data beyond its class.
 */
public class ManualAdBlockRefreshEvent {
}
