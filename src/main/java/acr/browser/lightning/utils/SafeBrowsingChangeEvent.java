/*
 * Immutable event that carries one flag: whether safe browsing is enabled.
 */
package acr.browser.lightning.utils;

public class SafeBrowsingChangeEvent {
    private final boolean enable;

    public SafeBrowsingChangeEvent(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
