package app.download;

/**
 * Menu view contract; item views are bound to their data with a menu type.
 */
public interface MenuView {
    void initialize(MenuBuilder menu);

    interface ItemView {
        void initialize(MenuItemData itemData, int menuType);
        boolean prefersCondensedTitle();
        MenuItemData getItemData();
    }
}
