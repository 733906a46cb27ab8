/*
 * Shows a rounded dropdown popup under an anchor view that lists text items, optionally with
 * icons. The constructor builds a ListPopupAdapter, then initialize places a RecyclerView with
 * that adapter in the popup and sets its background; show opens it below the anchor. Item and icon
 * clicks go to the DialogCallback with the item's position and text, and dismissing the popup
 * calls the callback's onDismiss. removeItem drops a row from the shared lists and closes the
 * popup once none remain.
 */
package app.download;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.PImageView;
import com.rengwuxian.materialedittext.PTextView;
import com.rengwuxian.materialedittext.R;

import java.util.List;

public class ItemPopupMenu extends PopupWindow implements PopupWindow.OnDismissListener {

	public final View anchor;
	public final ListPopupAdapter adapter;

	/**
	 * Null means the theme is taken from AppUtils.isDarkTheme; true or false overrides it when
	 * colors are chosen.
	 */
	public Boolean darkTheme;

	public ItemPopupMenu(Context context, View anchor, List<? extends CharSequence> items, Drawable popupIcon, final DialogCallback callback) {
		// Uses no per-item icons and start-aligned rows.
		this(context, anchor, items, popupIcon, null, false, callback);
	}

	public ItemPopupMenu(Context context, View anchor, List<? extends CharSequence> items, Drawable popupIcon,
						 List<Integer> icons, boolean gravityEnd, final DialogCallback callback) {
		super(context);
		this.anchor = anchor;
		// The adapter must exist before initialize, which attaches it to the list.
		adapter = new ListPopupAdapter(this, items, popupIcon, icons, gravityEnd, callback);
		initialize(context);
	}

	public static boolean updateVisibility(View view, int visibility) {
		return setVisibilityIfChanged(view, visibility);
	}

	/**
	 * Returns true only when the view exists and its visibility actually changed; a null view is
	 * ignored.
	 */
	public static boolean setVisibilityIfChanged(View view, int visibility) {
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
			return true;
		}
		return false;
	}

	public static class ListPopupAdapter extends RecyclerView.Adapter<ItemViewHolder> {
		public final Drawable icon;
		public final List<Integer> icons;
		public final List<? extends CharSequence> items;
		public final ItemPopupMenu popupMenu;
		public final DialogCallback callback;
		public final boolean gravityEnd;

		public ListPopupAdapter(ItemPopupMenu popupMenu, List<? extends CharSequence> items,
						 Drawable popupIcon, List<Integer> icons, boolean gravityEnd, DialogCallback callback) {
			this.popupMenu = popupMenu;
			this.items = items;
			this.icon = popupIcon;
			this.icons = icons;
			this.gravityEnd = gravityEnd;
			this.callback = callback;
		}

		/**
		 * The items list must support removal; an icon is removed only when one exists at that
		 * position, keeping later icons aligned with their items.
		 */
		public void remove(int position) {
			items.remove(position);
			if (icons != null && position < icons.size()) {
				icons.remove(position);
			}
			notifyItemRemoved(position);
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			holder.textView.setText(items.get(position));
			// Per-item icons are applied only when the icon list is non-empty. A position past its
			// end, or an entry of 0, hides the icon and indents the text 15 dp instead of 5 dp, on
			// the right for end gravity and on the left otherwise.
			if (icons != null && icons.size() > 0) {
				int iconDrawable;
				if (position < icons.size()) {
					iconDrawable = icons.get(position);
				} else {
					iconDrawable = 0;
				}
				if (iconDrawable != 0) {
					holder.iconView.setImageResource(iconDrawable);
					if (gravityEnd) {
						setRightMargin(holder.textView, 5);
					} else {
						setLeftMargin(holder.textView, 5);
					}
					updateVisibility(holder.iconView, View.VISIBLE);
				} else {
					if (gravityEnd) {
						setRightMargin(holder.textView, 15);
					} else {
						setLeftMargin(holder.textView, 15);
					}
					updateVisibility(holder.iconView, View.GONE);
				}
			}
		}

		/**
		 * Only views with margin params are changed, and the layout is updated only when the
		 * converted margin differs, so rebinding the same row does not request a new layout; any
		 * exception is swallowed.
		 */
		public final void setRightMargin(View view, int margin) {
			try {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				if (params instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
					int amount = AppUtils.dpToPx(margin);
					if (marginLayoutParams.rightMargin != amount) {
						marginLayoutParams.rightMargin = amount;
						view.setLayoutParams(marginLayoutParams);
					}
				}
			} catch (Throwable ignored) {
			}
		}

		public final void setLeftMargin(View view, int margin) {
			try {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				if (params instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
					int amount = AppUtils.dpToPx(margin);
					if (marginLayoutParams.leftMargin != amount) {
						marginLayoutParams.leftMargin = amount;
						view.setLayoutParams(marginLayoutParams);
					}
				}
			} catch (Throwable ignored) {
			}
		}

		@Override
		public int getItemCount() {
			return this.items.size();
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// End gravity picks the mirrored item layout.
			ItemViewHolder holder = new ItemViewHolder((LayoutInflater.from(parent.getContext())).inflate(gravityEnd ? R.layout.popup_item_end : R.layout.popup_item, parent, false));

			// The icon is shown when a shared drawable or per-item icons are given
			if (icon != null || (icons != null && icons.size() > 0)) {
				if (icon != null) {
					holder.iconView.setImageDrawable(icon);
				}
				if (gravityEnd) {
					setRightMargin(holder.textView, 5);
				} else {
					setLeftMargin(holder.textView, 5);
				}
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setOnClickListener((View v) -> onIconClicked(holder, v));
			}

			holder.itemView.setOnClickListener((View v) -> onItemClicked(holder, v));
			return holder;
		}

		/**
		 * With a callback, the popup stays open and the callback decides what happens. A stale
		 * position such as -1 (no position) triggers a full rebind instead of a click. Without a
		 * callback, a click just dismisses the popup.
		 */
		private void onItemClicked(ItemViewHolder holder, View view) {
			if (callback != null) {
				final int position = holder.getAdapterPosition();
				if (position >= 0 && position < items.size()) {
					callback.onItemClick(popupMenu, position, items.get(position));
				} else if (items.size() > 0) {
					notifyDataSetChanged();
				}
				return;
			}
			try {
				popupMenu.dismiss();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * Mirrors onItemClicked but reports onIconClick.
		 */
		private void onIconClicked(ItemViewHolder holder, View view) {
			if (callback != null) {
				final int position = holder.getAdapterPosition();
				if (position >= 0 && position < items.size()) {
					callback.onIconClick(popupMenu, position, items.get(position));
				} else if (items.size() > 0) {
					notifyDataSetChanged();
				}
				return;
			}
			try {
				popupMenu.dismiss();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public final void initialize(Context context) {
		this.setOnDismissListener(this);

		RecyclerView recyclerView = new RecyclerView(context);
		// The list is at least 150 dp wide even for short items.
		recyclerView.setMinimumWidth(AppUtils.dpToPx(150.0F));
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT)
		);

		setContentView(recyclerView);
		// A background color from the app theme wins; otherwise a fixed dark or light color is
		// chosen from darkTheme or the app's dark-theme setting.
		Integer backgroundColor = AppUtils.getTheme(context).getBackgroundColor();
		if (backgroundColor != null) {
			this.setBackgroundDrawable(createBackground(context, backgroundColor));
		} else {
			this.setBackgroundDrawable(createBackground(context,
				Color.parseColor((darkTheme != null ? darkTheme : AppUtils.isDarkTheme(context)) ? "#ff303030" : "#efefef")
			));
		}
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Stacks two rounded rectangles with an 8 dp radius: a half-transparent border layer, with the
	 * content color on top.
	 */
	public final LayerDrawable createBackground(Context context, int contentColor) {
		float radius = AppUtils.dpToPxFloat(8.0F);
		final GradientDrawable borderDrawable = new GradientDrawable();
		final GradientDrawable contentDrawable = new GradientDrawable();
		borderDrawable.setColor(Color.parseColor(
			(darkTheme != null ? darkTheme : AppUtils.isDarkTheme(context)) ? "#80323232" : "#80bebebe")
		);
		contentDrawable.setColor(contentColor);
		borderDrawable.setCornerRadius(radius);
		contentDrawable.setCornerRadius(radius);

		Drawable[] layers = {borderDrawable, contentDrawable};

		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// Insetting the content layer by 1 pixel on every side lets the border layer show as a
		// 1-pixel outline.
		layerDrawable.setLayerInset(1, 1, 1, 1, 1);
		return layerDrawable;
	}

	/**
	 * Receives clicks on popup items and their icons, and the dismissal of the popup.
	 */
	public interface DialogCallback {

		void onItemClick(ItemPopupMenu dialog, int position, CharSequence text);

		void onIconClick(ItemPopupMenu dialog, int position, CharSequence text);

		void onDismiss(ItemPopupMenu dialog);

	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public PTextView textView;

		public PImageView iconView;

		public ItemViewHolder(View view) {
			super(view);
			this.textView = view.findViewById(R.id.popup_item_text);
			this.iconView = view.findViewById(R.id.popup_item_icon);
		}

	}

	@Override
	public void onDismiss() {
		if (adapter.callback != null) {
			adapter.callback.onDismiss(this);
		}
	}

	/**
	 * Because initialize runs inside the constructor, the background already set did not see this
	 * value; it applies to later createBackground calls.
	 */
	public ItemPopupMenu setDarkTheme(Boolean darkTheme) {
		this.darkTheme = darkTheme;
		return this;
	}

	/**
	 * When the last row is removed the popup closes itself; errors from dismissing are printed,
	 * not thrown.
	 */
	public void removeItem(int position) {
		adapter.remove(position);

		if (adapter.getItemCount() == 0) {
			try {
				super.dismiss();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens below the anchor given to the constructor.
	 */
	public void show() {
		super.showAsDropDown(anchor);
	}

}
