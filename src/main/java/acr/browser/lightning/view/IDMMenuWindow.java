/*
 * Manages a menu defined by a map of IDMMenuItem objects keyed by id and opens it as an IDMMenu on
 * demand. Callers adjust items by id, then call show, which picks the selected and visible items
 * and builds a new popup with this object as its callback. Subclasses supply the item-click and
 * header handlers. The activity and anchor are held weakly and cleared when the popup is dismissed
 * or nothing is shown, after which the instance has no activity or anchor left to show with.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class IDMMenuWindow implements IDMMenu.Callback {
    /**
     * Weak references keep this object from holding the activity and anchor in memory.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final WeakReference<View> anchorViewWeakReference;
    
    private final boolean bottomMenu, darkTheme, enableIcon;
    private final int headerLayout, maxHeight, parentWidth, yOffset;
    private IDMMenu idmMenu;
    private final Map<Integer, IDMMenuItem> menuItemMap;

    public IDMMenuWindow(Activity activity, boolean darkTheme, int headerLayout, int parentWidth, int maxHeight, Map<Integer, IDMMenuItem> menuItemMap, View anchorView, boolean bottomMenu, boolean enableIcon, int yOffset) {
        activityWeakReference = new WeakReference<>(activity);
        anchorViewWeakReference = new WeakReference<>(anchorView);

        this.darkTheme = darkTheme;
        this.parentWidth = parentWidth;
        this.maxHeight = maxHeight;
        this.bottomMenu = bottomMenu;
        this.enableIcon = enableIcon;
        this.yOffset = yOffset;
        this.headerLayout = headerLayout;
        this.menuItemMap = menuItemMap;
    }

    private void destroyInternal() {
        this.idmMenu = null;

        if (anchorViewWeakReference != null) anchorViewWeakReference.clear();
        if (activityWeakReference != null) activityWeakReference.clear();
    }

    private Activity getActivity() {
        return this.activityWeakReference.get();
    }

    private View getAnchor() {
        return this.anchorViewWeakReference.get();
    }

    private void showInternal(List<IDMMenuItem> items) {
        this.idmMenu = new IDMMenu(getActivity(), darkTheme, headerLayout, parentWidth, maxHeight, getAnchor(), bottomMenu, enableIcon, yOffset, items, this);
        this.idmMenu.show(getActivity());
    }

    /**
     * Closing the popup fires onDismiss, which clears the state; if dismiss throws, the state is
     * cleared directly.
     */
    public void dismiss() {
        try {
            PopupWindow idmMenu = this.idmMenu;
            if (idmMenu != null)
                idmMenu.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                destroyInternal();
            } catch (Throwable e2) {
            }
        }
    }

    public IDMMenuItem findItem(int itemId) {
        return menuItemMap.get(itemId);
    }

    /**
     * Keeps items that are both selected and visible, in the map's iteration order; a bottom
     * menu's list is reversed, so the first item lands at the bottom of the bottom-stacked list.
     */
    public List<IDMMenuItem> getMenuItems() {
        List<IDMMenuItem> list = new ArrayList<>(menuItemMap.size());

        for (IDMMenuItem item : menuItemMap.values()) {
            if (item.isSelected() && item.isVisible()) {
                list.add(item);
            }
        }

        if (bottomMenu)
            Collections.reverse(list);

        return list;
    }

    @Override
    public void onDismiss(IDMMenu popup) {
        destroyInternal();
    }

    /**
     * Each setter by id does nothing for an id that is not in the map.
     */
    public void setEnabled(int menuId, boolean enabled) {
        IDMMenuItem menuItem = findItem(menuId);
        if (menuItem != null) {
            menuItem.setEnabled(enabled);
        }
    }

    public void setIcon(int menuId, int iconRes) {
        IDMMenuItem menuItem = findItem(menuId);
        if (menuItem != null) {
            menuItem.setIcon(iconRes);
        }
    }

    public void setTitle(int menuId, CharSequence text) {
        IDMMenuItem menuItem = findItem(menuId);
        if (menuItem != null) {
            menuItem.setTitle(text);
        }
    }

    public void setVisible(int menuId, boolean visible) {
        IDMMenuItem menuItem = findItem(menuId);
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    /**
     * An empty selection shows nothing but still clears the references, as a dismissal would.
     */
    public void show() {
        List<IDMMenuItem> items = getMenuItems();
        if (items != null && items.size() > 0)
            showInternal(items);
        else
            destroyInternal();
    }

    /**
     * Resolves the string resource through the activity, so the activity must still be referenced.
     */
    public void setTitle(int menuId, int id) {
        IDMMenuItem menuItem = findItem(menuId);
        if (menuItem != null) {
            menuItem.setTitle(getActivity().getText(id));
        }
    }
}
