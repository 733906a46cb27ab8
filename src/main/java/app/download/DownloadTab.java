package app.download;

/**
 * One tab of the main download list (a download state the list is filtered by; key "8" is the
 * home tab): its key, its place among the tabs and whether it is shown. Only these three are
 * stored (as JSON in the settings); the name is set again from the key when the tabs are read.
 */
public class DownloadTab extends StoredListItem {

    public DownloadTab() {
    }

    public DownloadTab(String key, long orderId, boolean selected, CharSequence name) {
        super(key, orderId, selected, name);
    }

    public long getPosition() {
        return orderId;
    }

    public void setName(CharSequence name) {
        this.name = name;
    }

    /**
     * Whether the launcher lists this download under the tab: home ("8") lists every download,
     * downloading ("1") those in progress.
     */
    public boolean accepts(com.aspsine.multithreaddownload.DownloadInfo info) {
        return !"1".equals(key) || info.isInProgress();
    }

    /**
     * Shallow copy: the key and the name are shared.
     */
    public DownloadTab copy() {
        return new DownloadTab(key, orderId, selected, name);
    }
}
