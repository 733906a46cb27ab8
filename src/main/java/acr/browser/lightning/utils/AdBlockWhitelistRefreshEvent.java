/*
 * Empty class with no fields or methods, so its only content is its type.
 */
package acr.browser.lightning.utils;

public class AdBlockWhitelistRefreshEvent {
}
