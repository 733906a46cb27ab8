/*
 * Fills a Material dialog's choice list with one row per entry in the dialog builder's items
 * array. The row's control depends on the dialog's list type: a radio button for single choice, a
 * checkbox for multiple choice, or a plain title. Each row is inflated from one layout and given
 * the builder's line limit, enabled state and typeface. It is then tagged, given an id and passed
 * to arrangeChildren, which puts the control on the side that the item gravity and layout
 * direction call for.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.R;

public class ChoiceAdapter extends BaseAdapter {

	public final MaterialDialog dialog;
	public final int itemLayout;
	public final GravityMode gravity;

	public ChoiceAdapter(MaterialDialog dialog, int itemLayout) {
		this.dialog = dialog;
		this.itemLayout = itemLayout;
		// Gravity is read once here, so changing the builder's item gravity later does not affect
		// rows this adapter builds.
		this.gravity = dialog.builder.itemGravity;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getCount() {
		// A builder with no items array yields an empty list instead of failing.
		return dialog.builder.items != null ? dialog.builder.items.length : 0;
	}

	@Override
	public Object getItem(int index) {
		return dialog.builder.items[index];
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@SuppressLint("WrongViewCast")
	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = LayoutInflater.from(
				dialog.getContext()).inflate(itemLayout, viewGroup, false
			);
		}

		switch (dialog.listType) {
			case SINGLE: {
				RadioButton radioButton = view.findViewById(R.id.md_control);
				// A maxLines of zero or less keeps the layout's own line settings; 1 forces a
				// single line, and a larger value such as 3 allows up to three lines, both ending
				// in an ellipsis.
				if (dialog.builder.maxLines > 0) {
					if (dialog.builder.maxLines == 1) {
						radioButton.setSingleLine();
					} else {
						radioButton.setSingleLine(false);
						radioButton.setMaxLines(dialog.builder.maxLines);
					}
					radioButton.setEllipsize(TextUtils.TruncateAt.END);
				}
				radioButton.setEnabled(!dialog.builder.disabled);
				radioButton.setText(dialog.builder.items[index]);
				dialog.applyTypeface(radioButton, dialog.builder.typeface);
				// Only the builder's single selected index is checked, so at most one radio button
				// shows as checked.
				radioButton.setChecked(dialog.builder.selectedIndex == index);
				break;
			}
			case MULTI: {
				CheckBox checkBox = view.findViewById(R.id.md_control);
				if (dialog.builder.maxLines > 0) {
					if (dialog.builder.maxLines == 1) {
						checkBox.setSingleLine();
					} else {
						checkBox.setSingleLine(false);
						checkBox.setMaxLines(dialog.builder.maxLines);
					}
					checkBox.setEllipsize(TextUtils.TruncateAt.END);
				}
				checkBox.setEnabled(!dialog.builder.disabled);
				checkBox.setText(dialog.builder.items[index]);
				dialog.applyTypeface(checkBox, dialog.builder.typeface);
				// Checked state comes from the dialog's set of selected indices, so any number of
				// boxes can be checked.
				checkBox.setChecked(dialog.selectedIndices.contains(index));
				break;
			}
			case REGULAR: {
				TextView titleView = view.findViewById(R.id.md_title);
				if (titleView != null) {
					if (dialog.builder.maxLines > 0) {
						if (dialog.builder.maxLines == 1) {
							titleView.setSingleLine();
						} else {
							titleView.setSingleLine(false);
							titleView.setMaxLines(dialog.builder.maxLines);
						}
						titleView.setEllipsize(TextUtils.TruncateAt.END);
					}
					titleView.setText(dialog.builder.items[index]);
				}
				break;
			}
		}

		// The tag combines position and text, for example "2:Video" for the third item.
		view.setTag(index + ":" + dialog.builder.items[index]);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			arrangeChildren((ViewGroup) view);
		}
		// When an id array is given but is shorter than the items, the extra rows get -1, so a
		// reused view does not keep an earlier item's id.
		if (dialog.builder.itemIds != null) {
			if (index < dialog.builder.itemIds.length) {
				view.setId(dialog.builder.itemIds[index]);
			} else {
				view.setId(-1);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ViewGroup viewGroupBis = (ViewGroup) view;
			// On Lollipop and later the control's own background is removed when the row holds
			// exactly two children.
			if (viewGroupBis.getChildCount() == 2) {
				if (viewGroupBis.getChildAt(0) instanceof CompoundButton) {
					viewGroupBis.getChildAt(0).setBackground(null);
				} else if (viewGroupBis.getChildAt(1) instanceof CompoundButton) {
					viewGroupBis.getChildAt(1).setBackground(null);
				}
			}
		}
		return view;
	}

	/**
	 * Requires a LinearLayout row because of the cast below; the row's gravity is the item gravity
	 * plus vertical centering. With two children, END gravity in a left-to-right layout moves the
	 * control from first to last, and START gravity in a right-to-left layout moves it from last
	 * to first.
	 */
	public final void arrangeChildren(ViewGroup parent) {
		LinearLayout.class.cast(parent).setGravity(gravity.getGravity() | Gravity.CENTER_VERTICAL);
		if (parent.getChildCount() == 2) {
			if (gravity == GravityMode.END && !isRtl() && parent.getChildAt(0) instanceof CompoundButton) {
				CompoundButton checkRadioBox = (CompoundButton) parent.getChildAt(0);
				parent.removeView(checkRadioBox);
				TextView titleText = (TextView) parent.getChildAt(0);
				parent.removeView(titleText);
				titleText.setPadding(
					titleText.getPaddingRight(),
					titleText.getPaddingTop(),
					titleText.getPaddingLeft(),
					titleText.getPaddingBottom()
				);
				parent.addView(titleText);
				parent.addView(checkRadioBox);
			} else if (gravity == GravityMode.START && isRtl() && parent.getChildAt(1) instanceof CompoundButton) {
				CompoundButton checkRadioBox = (CompoundButton) parent.getChildAt(1);
				parent.removeView(checkRadioBox);
				TextView titleText = (TextView) parent.getChildAt(0);
				parent.removeView(titleText);
				titleText.setPadding(
					titleText.getPaddingRight(),
					titleText.getPaddingTop(),
					titleText.getPaddingRight(),
					titleText.getPaddingBottom()
				);
				parent.addView(checkRadioBox);
				parent.addView(titleText);
			}
		}
	}

	/**
	 * Below API 17 there is no layout direction, so rows are always treated as left-to-right.
	 */
	public final boolean isRtl() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
			(dialog.getBuilder().getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
	}
}
