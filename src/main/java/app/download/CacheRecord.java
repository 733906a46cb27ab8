package app.download;

/** A saved tab of the normal browser as UrlStore reads it back (browser_tab_urls). */
public class CacheRecord extends BrowserTab {

    public CacheRecord(int id, String url, String title, boolean desktopMode, int order) {
        // desktopMode fills BrowserTab's privateMode slot, so isPrivate() returns the desktop flag
        // for these records.
        super(id, url, title, desktopMode, order);
    }
}
