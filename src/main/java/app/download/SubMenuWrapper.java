package app.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/**
 * Framework SubMenu over a support submenu, as MenuWrapper hands out for each SupportSubMenu.
 * appcompat's own SubMenuWrapperICS is package-private, so this one stands beside MenuWrapper;
 * the menu part comes from appcompat's public MenuWrapperICS.
 */
public class SubMenuWrapper extends MenuWrapperICS implements SubMenu {

    public final Context context;
    public final SupportSubMenu subMenu;

    /**
     * The base class wraps the same support submenu as a plain menu, so adding and finding items
     * go through MenuWrapperICS. Only the SubMenu calls are forwarded here.
     */
    public SubMenuWrapper(Context context, SupportSubMenu subMenu) {
        super(context, subMenu);
        this.context = context;
        this.subMenu = subMenu;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        // Each header and icon setter forwards the call, then returns this wrapper rather than the
        // support submenu, so chained calls stay on the framework SubMenu.
        subMenu.setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        subMenu.setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        subMenu.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        subMenu.setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        subMenu.setHeaderView(view);
        return this;
    }

    @Override
    public void clearHeader() {
        subMenu.clearHeader();
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        subMenu.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        subMenu.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem getItem() {
        // A support item is wrapped so callers get a framework MenuItem. A new wrapper is made on
        // every call, so two calls give different objects.
        MenuItem item = subMenu.getItem();
        if (item instanceof SupportMenuItem) {
            return new MenuItemWrapperICS(context, (SupportMenuItem) item);
        }
        return item;
    }
}
