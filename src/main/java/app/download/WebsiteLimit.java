package app.download;

/**
 * One row of the website download limit table as the limit screen shows and edits it: the site
 * (its URL or domain), the number of downloads allowed at once, and whether the limit applies to
 * the download link and to the page (referer) link. The row itself is a WebsiteDownloadLimit;
 * the screen names the domain its URL and the referer link its download page.
 */
public class WebsiteLimit extends WebsiteDownloadLimit {

    /**
     * url goes in as the domain and downloadPage as the referer flag.
     */
    public WebsiteLimit(long id, String url, int limit, boolean downloadLink, boolean downloadPage) {
        super(id, url, limit, downloadLink, downloadPage);
    }

    public WebsiteLimit(WebsiteDownloadLimit limit) {
        super(limit.getId(), limit.getDomain(), limit.getLimit(), limit.isDownloadLink(), limit.isRefererLink());
    }

    /**
     * No field of its own: url reads through to the domain, as isDownloadPage does to the referer
     * flag.
     */
    public String getUrl() {
        return getDomain();
    }

    public boolean isDownloadPage() {
        return isRefererLink();
    }
}
