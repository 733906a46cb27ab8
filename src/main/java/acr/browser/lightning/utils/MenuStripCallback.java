/*
 * Callback for menu strip items; both calls get the adapter, position and item, and a long click
 * also gets the view and returns a boolean.
 */
package acr.browser.lightning.utils;

import acr.browser.lightning.adapters.ShortcutMenuStripAdapter;

import android.view.View;

import app.download.MenuStripItem;

public interface MenuStripCallback {

    public boolean onLongClick(ShortcutMenuStripAdapter adapter, View v, int position, MenuStripItem item);

    public void onClick(ShortcutMenuStripAdapter adapter, int position, MenuStripItem item);

}
