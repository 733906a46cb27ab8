package acr.browser.lightning.activity;

import acr.browser.lightning.view.LightningView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The open tabs of one browser screen, in display order, and which of them is shown.
 */
public class TabsManager {
    private final List<LightningView> mTabList = new ArrayList<>();
    private LightningView mCurrentTab;

    public synchronized void add(LightningView tab, boolean select) {
        mTabList.add(tab);
        // The first tab added becomes the shown tab even without select, so the shown tab is set
        // once the list has tabs.
        if (select || mCurrentTab == null) {
            mCurrentTab = tab;
        }
    }

    public synchronized void add(int position, LightningView tab, boolean select) {
        // Out-of-range positions are clamped: -3 inserts at the front, and with 4 tabs, position 9
        // appends at index 4.
        mTabList.add(Math.max(0, Math.min(position, mTabList.size())), tab);
        if (select || mCurrentTab == null) {
            mCurrentTab = tab;
        }
    }

    /**
     * Removes the tab at the position. When it was the shown tab, the tab that takes its place
     * (the next one, or the previous one at the end) becomes the shown tab.
     */
    public synchronized LightningView remove(int position) {
        // An out-of-range position returns null and changes nothing.
        if (position < 0 || position >= mTabList.size()) {
            return null;
        }
        LightningView removed = mTabList.remove(position);
        if (removed == mCurrentTab) {
            // With tabs A, B, C and B shown, removing index 1 shows C. With C shown, removing
            // index 2 shows B. Removing the last tab leaves no shown tab.
            mCurrentTab = mTabList.isEmpty() ? null : mTabList.get(Math.min(position, mTabList.size() - 1));
        }
        return removed;
    }

    public synchronized LightningView getCurrentTab() {
        return mCurrentTab;
    }

    public synchronized LightningView switchToTab(int position) {
        if (position < 0 || position >= mTabList.size()) {
            return null;
        }
        mCurrentTab = mTabList.get(position);
        return mCurrentTab;
    }

    public synchronized LightningView getTabAtPosition(int position) {
        return position < 0 || position >= mTabList.size() ? null : mTabList.get(position);
    }

    /**
     * Returns the first tab with the id in display order, or null when none matches.
     */
    public synchronized LightningView getTabById(int id) {
        for (LightningView tab : mTabList) {
            if (tab.getId() == id) {
                return tab;
            }
        }
        return null;
    }

    public synchronized int indexOfTab(LightningView tab) {
        return mTabList.indexOf(tab);
    }

    public synchronized int indexOfCurrentTab() {
        // Returns -1 when no tab is shown.
        return mTabList.indexOf(mCurrentTab);
    }

    public synchronized int size() {
        return mTabList.size();
    }

    public synchronized int last() {
        // Returns -1 when there are no tabs.
        return mTabList.size() - 1;
    }

    public synchronized boolean isEmpty() {
        return mTabList.isEmpty();
    }

    public synchronized List<LightningView> getAllTabs() {
        // This is a copy: later adds and removes do not change it, and callers cannot change it.
        return Collections.unmodifiableList(new ArrayList<>(mTabList));
    }
}
