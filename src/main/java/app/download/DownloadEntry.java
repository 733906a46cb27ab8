package app.download;

/**
 * An address bar shortcut of the browser: a menu strip entry that can also be the download
 * counter (the number of running downloads shown in place of an icon).
 */
public class DownloadEntry extends MenuStripItem {
    private boolean counter;

    public boolean isCounter() {
        return counter;
    }

    public DownloadEntry setCounter(boolean counter) {
        this.counter = counter;
        return this;
    }

    @Override
    public DownloadEntry copy() {
        DownloadEntry entry = new DownloadEntry();
        copyTo(entry);
        // The counter flag belongs to this subclass, so it is set here in addition to copyTo.
        entry.counter = counter;
        return entry;
    }
}
