/*
 * Snapshot of a tab taken when it is closed: the URL, a display title, the tab's position, and
 * values read once from its LightningView (download info, lazy-load bundle, desktop-mode flag and
 * opener tab id). All fields are final and only exposed through getters, so the snapshot stays
 * fixed after the view itself goes away.
 */
package acr.browser.lightning.utils;

import acr.browser.lightning.view.LightningView;

import android.os.Bundle;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DownloadUtils;

public class ClosedTabInfo {

    private final String url;
    private final String title;
    private final int position;
    private final DownloadInfo downloadInfo;
    private final Bundle lazyLoadBundle;
    private final boolean desktopMode;
    private final int openerTabId;

    /**
     * The view must be non-null, since four of its getters are called here. Everything is copied
     * into fields at this point, so later changes to the view are not seen.
     */
    public ClosedTabInfo(String url, String title, int position, LightningView view) {
        this.url = url;
        this.title = DownloadUtils.titleOrUrl(title, url);
        this.position = position;
        this.downloadInfo = view.getDownloadInfo();
        this.lazyLoadBundle = view.getLazyLoadBundle();
        this.desktopMode = view.isDesktopMode(null, false);
        this.openerTabId = view.getOpenerTabId();
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public Bundle getLazyLoadBundle() {
        return lazyLoadBundle;
    }

    public int getOpenerTabId() {
        return openerTabId;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

}
