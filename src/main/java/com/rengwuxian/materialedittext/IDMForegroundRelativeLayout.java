/*
 * Draws an optional drawable over a RelativeLayout's children, taken at construction from the
 * ForegroundLayout foreground attribute or set later through setForeground. The drawable's bounds
 * are cached in overlayBounds. onLayout and onSizeChanged set boundsChanged to mark that cache
 * stale, and draw() recomputes it only while the flag is set. Painting calls super.draw first and
 * the foreground last, so it covers the children.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

public class IDMForegroundRelativeLayout extends RelativeLayout {

	/**
	 * The foreground drawable; while it is non-null this view is its callback.
	 */
	public Drawable foreground;
	/**
	 * Area the foreground is fitted into: the whole view, or the area inside the padding when
	 * fillBounds is false.
	 */
	public final Rect selfBounds = new Rect();
	/**
	 * Result of Gravity.apply inside selfBounds, which becomes the foreground's bounds.
	 */
	public final Rect overlayBounds = new Rect();
	public boolean fillBounds = true;
	public boolean boundsChanged = false;
	public int foregroundGravity = Gravity.FILL;

	public IDMForegroundRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init (context, attrs, 0, 0);
	}

	public IDMForegroundRelativeLayout(Context context,
									   AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init (context, attrs, defStyle, 0);
	}

	public final void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray typedArray;

		// The array is recycled below once the single drawable is read.
		typedArray = context.obtainStyledAttributes(attrs, R.styleable.ForegroundLayout, defStyle, defStyleRes);

		final Drawable d = typedArray.getDrawable(R.styleable.ForegroundLayout_foreground);
		if (d != null) {
			setForeground(d);
		}
		typedArray.recycle();
	}

	@Override
	public int getForegroundGravity() {
		return foregroundGravity;
	}

	@Override
	public void setForegroundGravity(int foregroundGravity) {
		if (this.foregroundGravity != foregroundGravity) {
			// A gravity with no horizontal bits gets START and one with no vertical bits gets TOP.
			// For example, CENTER_VERTICAL alone becomes START|CENTER_VERTICAL, while FILL already
			// has both kinds of bits and stays unchanged.
			if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
				foregroundGravity |= Gravity.START;
			}

			if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
				foregroundGravity |= Gravity.TOP;
			}

			this.foregroundGravity = foregroundGravity;

			if (this.foregroundGravity == Gravity.FILL && foreground != null) {
				final Rect padding = new Rect();
				foreground.getPadding(padding);
			}

			requestLayout();
		}
	}

	@Override
	public Drawable getForeground() {
		return foreground;
	}

	@Override
	public void setForeground(Drawable drawable) {
		if (foreground != drawable) {
			if (foreground != null) {
				// Detach the old drawable so its invalidations no longer reach this view.
				foreground.setCallback(null);
				unscheduleDrawable(foreground);
			}

			foreground = drawable;

			if (foreground != null) {
				// Clearing the will-not-draw flag makes the framework call draw() even when the
				// layout has no background.
				setWillNotDraw(false);
				foreground.setCallback(this);
				if (foreground.isStateful()) {
					// Start the new drawable in the view's current pressed or focused state.
					foreground.setState(getDrawableState());
				}
				if (foregroundGravity == Gravity.FILL) {
					final Rect padding = new Rect();
					foreground.getPadding(padding);
				}
			} else {
				setWillNotDraw(true);
			}
			requestLayout();
			invalidate();
		}
	}

	@Override
	public boolean verifyDrawable(Drawable who) {
		// Accepting the foreground lets invalidations from its callback repaint this view.
		return super.verifyDrawable(who) || who == foreground;
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		// Skips any running state-change animation on the foreground as well.
		if (foreground != null) foreground.jumpToCurrentState();
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
		if (foreground != null && foreground.isStateful()) {
			foreground.setState(getDrawableState());
		}
	}


	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every layout marks the bounds stale, since the foreground or its gravity may have
		// changed without the view moving or resizing.
		boundsChanged = true;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		boundsChanged = true;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (foreground != null) {
			final Drawable foreground = this.foreground;
			// Bounds are recomputed only after a layout or size change, not on every frame.
			if (boundsChanged) {
				boundsChanged = false;
				final Rect selfBounds = this.selfBounds;
				final Rect overlayBounds = this.overlayBounds;
				final int w = getRight() - getLeft();
				final int h = getBottom() - getTop();
				// Example: a 200x100 view with 10px padding on every side gives (0,0,200,100) when
				// fillBounds is true, otherwise (10,10,190,90).
				if (fillBounds) {
					selfBounds.set(0, 0, w, h);
				} else {
					selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h
							- getPaddingBottom());
				}
				// Places a rectangle of the drawable's intrinsic size inside selfBounds according
				// to the gravity; with FILL it stretches to cover selfBounds.
				Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(),
						foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
				foreground.setBounds(overlayBounds);
			}
			foreground.draw(canvas);
		}
	}
}
