package app.download;

/**
 * What the page script reported about a window it is about to open (window.open): the page that
 * opens it and the address it opens.
 */
public class PopupInfo {
    /**
     * Both addresses are kept exactly as the page script reported them, with no resolving or
     * checking.
     */
    private final String sourceUrl;
    private final String targetUrl;

    public PopupInfo(String sourceUrl, String targetUrl) {
        this.sourceUrl = sourceUrl;
        this.targetUrl = targetUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
