/*
 * Empty class holding no state, so instances differ from others only by type.
 */
package acr.browser.lightning.utils;

public class AppCloseEvent {
}
