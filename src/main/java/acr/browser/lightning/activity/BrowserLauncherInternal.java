/*
 * Declares no members, so all behavior comes from BrowserLauncher.
 */
package acr.browser.lightning.activity;

public class BrowserLauncherInternal extends BrowserLauncher {
}
