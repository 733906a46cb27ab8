package acr.browser.lightning.browser;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.TabsManager;
import acr.browser.lightning.view.LightningView;

import android.os.Bundle;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * Opens, shows and closes the tabs of one browser screen: keeps the tab list (TabsManager) and
 * tells the screen what to show. Closing the last tab closes the screen.
 */
public class BrowserPresenter {
    private final BrowserActivity mView;
    private final TabsManager mTabsModel;
    private final boolean mIncognito;

    public boolean isIncognito() {
        return mIncognito;
    }

    public BrowserPresenter(BrowserActivity view, TabsManager tabsModel, boolean incognito) {
        this.mView = view;
        this.mTabsModel = tabsModel;
        this.mIncognito = incognito;
    }

    public LightningView newTab(String url, boolean show) {
        return newTab(url, show, 0, null, null);
    }

    /**
     * A new tab after the last one. Shown at once when asked (or when it is the only tab); else
     * it is created lazily and loads once it is first shown.
     */
    public LightningView newTab(String url, boolean show, int openerTabId, Bundle lazyLoadBundle, DownloadInfo downloadInfo) {
        // The first tab is always selected, whatever show says.
        boolean select = show || mTabsModel.isEmpty();
        Bundle bundle = lazyLoadBundle;
        // A tab not shown at once that has a URL always gets a bundle, an empty one when none was
        // given; other tabs pass the given bundle, which may be null.
        if (bundle == null && !select && !TextUtils.isEmpty(url)) {
            bundle = new Bundle();
        }
        LightningView tab = mView.createTab(url, openerTabId, bundle, downloadInfo);
        mTabsModel.add(tab, select);
        if (select) {
            mView.showTab(tab);
        }
        // The count is reported after every add, whether the tab is shown or not.
        mView.onTabCountChanged(mTabsModel.size());
        return tab;
    }

    public LightningView newTabFromWindow(LightningView tab, int position, boolean show) {
        // Inserted at the given position; unlike newTab, the tab is selected only when show is
        // set, even when it is the only tab.
        mTabsModel.add(position, tab, show);
        if (show) {
            mView.showTab(tab);
        }
        mView.onTabCountChanged(mTabsModel.size());
        return tab;
    }

    public void tabChanged(int position) {
        LightningView tab = mTabsModel.switchToTab(position);
        // A position that yields no tab shows nothing.
        if (tab != null) {
            mView.showTab(tab);
        }
    }

    public void deleteTab(LightningView tab) {
        deleteTab(mTabsModel.indexOfTab(tab));
    }

    /**
     * Closes the tab at the position; the tab beside it is shown when it was the shown one. The
     * screen closes with its last tab.
     */
    public void deleteTab(int position) {
        // Read before removing, to tell whether the shown tab is the one being closed.
        LightningView current = mTabsModel.getCurrentTab();
        LightningView removed = mTabsModel.remove(position);
        // A position that holds no tab changes nothing.
        if (removed == null) {
            return;
        }
        // The screen is told of the closed tab before the tab is destroyed.
        mView.onTabClosed(removed, position);
        removed.onDestroy();
        // With the last tab gone, the screen closes and no tab is shown.
        if (mTabsModel.isEmpty()) {
            mView.onTabCountChanged(0);
            mView.closeBrowser();
            return;
        }
        if (removed == current) {
            mView.showTab(mTabsModel.getCurrentTab());
        }
        mView.onTabCountChanged(mTabsModel.size());
    }

    public void closeAllTabs() {
        while (!mTabsModel.isEmpty()) {
            // Tabs are removed from the last; the count is reported once, as zero, when all are
            // gone.
            LightningView removed = mTabsModel.remove(mTabsModel.last());
            if (removed != null) {
                removed.onDestroy();
            }
        }
        mView.onTabCountChanged(0);
        mView.closeBrowser();
    }
}
