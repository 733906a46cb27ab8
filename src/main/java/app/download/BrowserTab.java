package app.download;

/**
 * One saved browser tab row (browser_tab_urls / incognito_browser_tab_urls): tab id, address,
 * title, the d_mode flag and the tab's position.
 */
public class BrowserTab {
    public final int tabId;
    public final String url;
    public final String title;
    /**
     * Holds whatever flag the subclass passes. CacheRecord passes its desktopMode here, so
     * isPrivate() returns that value for cache records.
     */
    public final boolean privateMode;
    public final int orderId;

    public BrowserTab(int tabId, String url, String title, boolean privateMode, int orderId) {
        this.tabId = tabId;
        this.url = url;
        this.title = title;
        this.privateMode = privateMode;
        this.orderId = orderId;
    }

    public int getTabId() {
        return tabId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPrivate() {
        return privateMode;
    }

    public int getOrderId() {
        return orderId;
    }
}
