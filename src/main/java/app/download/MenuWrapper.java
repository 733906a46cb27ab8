/*
 * Caches one wrapper per support-library menu item and submenu, so passing the same item in again
 * yields the same wrapper object. Both caches are created lazily on the first wrap and stay null
 * until then. internalClear empties them, while removeGroup and removeItem drop item entries by
 * group or item id. Menu objects that do not implement the support interfaces bypass the caches
 * and come back unchanged.
 */
package app.download;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

public abstract class MenuWrapper {

    public final Context mContext;

    /**
     * Null until the first support item or submenu is wrapped, which is why every method that
     * touches these maps checks for null first.
     */
    public ArrayMap<SupportMenuItem, MenuItem> mMenuItems;
    public ArrayMap<SupportSubMenu, SubMenu> mSubMenus;

    public MenuWrapper(Context context) {
        this.mContext = context;
    }

    public final MenuItem getMenuItemWrapper(final MenuItem menuItem) {
        if (menuItem instanceof SupportMenuItem) {
            SupportMenuItem supportMenuItem = (SupportMenuItem) menuItem;
            if (this.mMenuItems == null) {
                this.mMenuItems = new ArrayMap<>();
            }
            MenuItem menuItemWrapper = this.mMenuItems.get(menuItem);
            if (menuItemWrapper == null) {
                menuItemWrapper = new MenuItemWrapperICS(this.mContext, supportMenuItem);
                this.mMenuItems.put(supportMenuItem, menuItemWrapper);
            }
            return menuItemWrapper;
        }
        // Plain items are returned as they are and never cached.
        return menuItem;
    }

    public final SubMenu getSubMenuWrapper(final SubMenu subMenu) {
        if (subMenu instanceof SupportSubMenu) {
            SupportSubMenu supportSubMenu = (SupportSubMenu) subMenu;
            if (this.mSubMenus == null) {
                this.mSubMenus = new ArrayMap<>();
            }
            SubMenu subMenuWrapper = this.mSubMenus.get(supportSubMenu);
            if (subMenuWrapper == null) {
                subMenuWrapper = new SubMenuWrapper(this.mContext, supportSubMenu);
                this.mSubMenus.put(supportSubMenu, subMenuWrapper);
            }
            return subMenuWrapper;
        }
        return subMenu;
    }

    public final void internalClear() {
        if (this.mMenuItems != null) {
            this.mMenuItems.clear();
        }
        if (this.mSubMenus != null) {
            this.mSubMenus.clear();
        }
    }

    public final void removeGroup(final int groupId) {
        if (this.mMenuItems == null) {
            return;
        }
        // Removes every entry whose key has the given group id; with groups [1, 2, 1], both
        // group-1 entries go and the group-2 entry stays.
        for (int i = 0; i < this.mMenuItems.size(); ++i) {
            if (this.mMenuItems.keyAt(i).getGroupId() == groupId) {
                this.mMenuItems.removeAt(i);
                // step back so the entry shifted into this index is checked too
                --i;
            }
        }
    }

    public final void removeItem(final int itemId) {
        if (this.mMenuItems == null) {
            return;
        }
        for (int i = 0; i < this.mMenuItems.size(); ++i) {
            if (this.mMenuItems.keyAt(i).getItemId() == itemId) {
                // Only the first entry with this id is removed; later duplicates stay cached.
                this.mMenuItems.removeAt(i);
                break;
            }
        }
    }
}
