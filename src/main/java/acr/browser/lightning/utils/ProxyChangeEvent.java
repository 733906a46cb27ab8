/*
 * Empty marker type; the event carries no data beyond its class.
 */
package acr.browser.lightning.utils;

public class ProxyChangeEvent {
}
