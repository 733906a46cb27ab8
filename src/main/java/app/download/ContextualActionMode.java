/*
 * Implements an AppCompat ActionMode on top of an ActionBarContextView and a MenuBuilder. Title,
 * subtitle and custom-view calls go straight to the context view, and menu events go to the
 * supplied ActionMode.Callback. The constructor builds the menu from the context view's context
 * and registers this object as the menu's callback, so item taps come back through
 * onMenuItemSelected. The finished flag makes sure finish reports destruction to the callback only
 * once.
 */
package app.download;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ContextualActionMode extends ActionMode implements MenuBuilder.Callback {
	public Context context;
	public ActionBarContextView contextView;
	public ActionMode.Callback callback;
	public MenuBuilder menu;
	public WeakReference<View> customViewRef;
	public boolean focusable;
	public boolean finished;

	public ContextualActionMode(Context context, ActionBarContextView contextView, Callback callback, boolean focusable) {
		this.context = context;
		this.contextView = contextView;
		this.callback = callback;
		MenuBuilder menuBuilder = new MenuBuilder(contextView.getContext());
		menuBuilder.setDefaultShowAsAction(1);
		this.menu = menuBuilder;
		// Registering this object as the callback routes menu item selections and mode changes
		// back into this class.
		this.menu.setCallback(this);
		this.focusable = focusable;
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
		return this.callback.onActionItemClicked(this, item);
	}

	@Override
	public void onMenuModeChange(MenuBuilder menuBuilder) {
		// Re-runs the callback's prepare step before the overflow opens, so the overflow shows the
		// current item state.
		invalidate();
		this.contextView.showOverflowMenu();
	}

	@Override
	public void setTitleOptionalHint(boolean titleOptional) {
		super.setTitleOptionalHint(titleOptional);
		this.contextView.setTitleOptional(titleOptional);

	}

	@Override
	public void setCustomView(View view) {
		this.contextView.setCustomView(view);
		// The view is held only weakly, so getCustomView returns null once it has been cleared or
		// garbage-collected.
		WeakReference<View> reference;
		if (view != null) {
			reference = new WeakReference<>(view);
		} else {
			reference = null;
		}
		this.customViewRef = reference;
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		this.contextView.setSubtitle(subtitle);
	}

	@Override
	public void setSubtitle(int resId) {
		setSubtitle(this.context.getString(resId));
	}

	@Override
	public void setTitle(CharSequence title) {
		this.contextView.setTitle(title);
	}

	@Override
	public void setTitle(int resId) {
		setTitle(this.context.getString(resId));
	}

	@Override
	public CharSequence getSubtitle() {
		return this.contextView.getSubtitle();
	}

	@Override
	public MenuInflater getMenuInflater() {
		// A fresh inflater is created on every call and bound to the context view's context, not
		// to the stored context.
		return new SupportMenuInflater(this.contextView.getContext());
	}

	@Override
	public void invalidate() {
		// The boolean returned by onPrepareActionMode is ignored, and the same menu instance is
		// passed every time.
		this.callback.onPrepareActionMode(this, this.menu);
	}

	@Override
	public boolean isTitleOptional() {
		return this.contextView.isTitleOptional();
	}

	@Override
	public CharSequence getTitle() {
		return this.contextView.getTitle();
	}

	@Override
	public View getCustomView() {
		WeakReference<View> reference = this.customViewRef;
		View view = null;
		if (reference != null) {

			view = reference.get();
		}
		return view;
	}

	@Override
	public void finish() {
		// Later calls return here, so onDestroyActionMode never runs twice for this mode.
		if (finished) {
			return;
		}
		finished = true;
		contextView.sendAccessibilityEvent(32);
		callback.onDestroyActionMode(this);
	}

	@Override
	public Menu getMenu() {
		return this.menu;
	}
}
