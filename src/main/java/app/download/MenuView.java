/*
 * Contracts for views bound to a whole MenuBuilder, and for item views bound to one MenuItemImpl
 * and menu type.
 */
package app.download;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

public interface MenuView {
    void initialize(MenuBuilder menu);

    interface ItemView {
        void initialize(MenuItemImpl itemData, int menuType);
        boolean prefersCondensedTitle();
        MenuItemImpl getItemData();
    }
}
