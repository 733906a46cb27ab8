/*
 * Single-method callback telling an implementer to switch swipe-to-refresh on or off.
 */
package acr.browser.lightning.utils;

public interface IEnableSwipeRefreshCallback {

    public void setSwipeRefreshEnabled(boolean enabled);

}
