/*
 * A text view that takes app-wide text and icon colours at construction, can cap its measured size
 * to a fraction of the size its parent offers, and draws an optional foreground drawable over its
 * content. The foreground is attached in setForeground, sized in onLayout and onSizeChanged,
 * painted after the normal drawing in draw, and kept in step by drawableStateChanged,
 * jumpDrawablesToCurrentState and verifyDrawable. Every start or end icon setter re-applies the
 * custom icon tint, because a newly set drawable arrives untinted. select swaps the background and
 * restores the one it first captured.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.download.DownloadUtils;

public class ETextView extends AppCompatTextView {

    /**
     * Background captured on the first select call and put back whenever select is called with
     * false; backgroundInit records that the capture has happened.
     */
    private Drawable mBackground;
    private boolean backgroundInit;
    /**
     * mColor holds the text colour chosen in init, either custom or the theme default, and
     * setEnabled(true) restores it; mIconColor stays null when no custom icon colour exists.
     */
    private Integer mColor, mIconColor;

    private Drawable mForeground;
    /**
     * Fractions of the size offered by the parent; a value of 0 or less turns that cap off in
     * onMeasure.
     */
    private float mHeightPercent = 0;
    private float mWidthPercent = 0;

    public ETextView(Context context) {
        super(context);
        init(context, null, android.R.attr.textViewStyle);
    }

    public ETextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, android.R.attr.textViewStyle);
    }

    public ETextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * On API 17 and above the relative variant is used so the first and third slots follow start
     * and end under right-to-left layouts; the array order is start, top, end, bottom.
     */
    private Drawable[] getDrawables() {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 17)
            return getCompoundDrawablesRelative();
        else
            return getCompoundDrawables();
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ETextView, defStyle, 0);
        try {

            //text color
            backgroundInit = false;
            // Any failure while looking up or applying the custom colour is swallowed, so the view
            // is still built with its XML colours.
            try {
                mColor = getCustomTextColor(context);
                if (mColor != null) {
                    setTextColor(mColor);
                } else {
                    // Without a custom colour, the default colour from the XML or theme is
                    // recorded so that getInitialColor and setEnabled(true) have a value to return
                    // to.
                    mColor = getTextColors().getDefaultColor();
                }
            } catch (Throwable t) {
            }

            //icon color
            try {
                mIconColor = getCustomIconColor(context);
                if (mIconColor != null) {
                    // Drawables loaded from resources can share state with other users; mutating
                    // first keeps the colour filter on this view's copies only.
                    mutateDrawables();
                    setDrawableTint(mIconColor);
                }
            } catch (Throwable t) {
            }

            // The defaults passed here are the field values, 0, so an absent attribute leaves the
            // cap disabled.
            mHeightPercent = a.getFloat(R.styleable.ETextView_heightPercent, mHeightPercent);
            mWidthPercent = a.getFloat(R.styleable.ETextView_widthPercent, mWidthPercent);
            Drawable d = a.getDrawable(R.styleable.ETextView_foreground);
            if (d != null) {
                setForeground(d);
            }
        } finally {
            // Recycled in finally so the styled attributes are released even if reading them
            // throws.
            a.recycle();
        }
    }

    private void mutateDrawables() {
        try {
            final Drawable[] ds = getDrawables();
            for (Drawable d : ds) {
                if (d != null) {
                    d.mutate();
                }
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after the content so the foreground overlays text, compound drawables and
        // background.
        super.draw(canvas);
        if (mForeground != null)
            mForeground.draw(canvas);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (mForeground != null && mForeground.isStateful()) {
            mForeground.setState(getDrawableState());
        }
    }

    public Integer getCustomIconColor(final Context context) {
        return DownloadUtils.from(context).getIconColor();
    }

    public Integer getCustomTextColor(final Context context) {
        return DownloadUtils.from(context).getTextColor();
    }

    public Integer getInitialColor() {
        return mColor;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mForeground != null)
            mForeground.jumpToCurrentState();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mForeground != null) {
            mForeground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A first pass measures normally; the caps below are checked against that result. Example:
        // the parent offers 1000 px of height and mHeightPercent is 0.5, so heightMax is 500; a
        // natural height of 620 exceeds it, so a second pass runs at 500 with the original mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean measure = false;

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (height > 0 && mHeightPercent > 0.0f) {
            int heightMax = (int) ((float) MeasureSpec.getSize(heightMeasureSpec) * mHeightPercent);
            if (height > heightMax) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMax, MeasureSpec.getMode(heightMeasureSpec));
                measure = true;
            }
        }
        if (width > 0 && mWidthPercent > 0.0f) {
            int widthMax = (int) ((float) MeasureSpec.getSize(widthMeasureSpec) * mWidthPercent);
            if (width > widthMax) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMax, MeasureSpec.getMode(widthMeasureSpec));
                measure = true;
            }
        }

        // The second measure pass runs only when at least one cap was exceeded.
        if (measure) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mForeground != null) {
            mForeground.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    /**
     * When selected, back becomes the background; when not selected, back is ignored and the
     * captured original is restored.
     */
    public void select(final boolean selected, Drawable back) {
        if (!backgroundInit) {
            backgroundInit = true;
            mBackground = getBackground();
        }

        if (!selected) {
            back = mBackground;
        }

        setBackgroundDrawable(back);
    }

    /**
     * The arguments are drawable resource ids, and 0 leaves a slot empty; the callers below pass
     * Color.TRANSPARENT, which is 0, for the slots they want cleared.
     */
    public void setCompoundDrawables(final int start, final int top, final int end, final int bottom) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 17)
            setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        else
            setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
    }

    /**
     * A transparent color means "no tint". It is applied only when a custom icon color exists;
     * without one, any tint already on the icons is cleared.
     */
    public void setDrawableTint(final int color) {
        // SRC_IN keeps each icon's alpha shape but replaces its colours. Only drawables currently
        // in the four slots are affected, so any drawable set later needs another call, which the
        // start and end setters make.
        try {
            final Drawable[] ds = getDrawables();
            for (Drawable d : ds) {
                if (d != null) {
                    if (color == Color.TRANSPARENT) {
                        if (mIconColor != null) {
                            d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                        } else {
                            d.clearColorFilter();
                        }
                    } else {
                        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * A disabled view shows both text and icons in the given colour; re-enabling restores mColor
     * and the custom icon tint.
     */
    public void setEnabled(final boolean enabled, final int color) {
        super.setEnabled(enabled);
        try {
            if (!enabled) {
                setTextColor(color);
            } else {
                if (mColor != null) {
                    setTextColor(mColor);
                }
            }
        } catch (Exception e) {
        }
        try {
            if (!enabled) {
                setDrawableTint(color);
            } else {
                // With no custom icon colour, passing TRANSPARENT makes setDrawableTint clear the
                // filter instead of tinting.
                setDrawableTint(mIconColor != null ? mIconColor : Color.TRANSPARENT);
            }
        } catch (Exception e) {
        }
    }

    public void setEndDrawable(final Drawable icon) {
        if (Build.VERSION.SDK_INT >= 17)
            setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
        else
            setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        // The new drawable replaces the slot without any filter, so the custom tint is applied
        // again.
        if (mIconColor != null) {
            mutateDrawables();
            setDrawableTint(mIconColor);
        }
    }

    public void setEndDrawable(final int iconRes) {
        setCompoundDrawables(Color.TRANSPARENT, Color.TRANSPARENT, iconRes, Color.TRANSPARENT);
        if (mIconColor != null) {
            mutateDrawables();
            setDrawableTint(mIconColor);
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same instance again skips the callback and layout work.
        if (mForeground == drawable) {
            return;
        }
        if (mForeground != null) {
            // The old drawable is detached so it can no longer invalidate or schedule animation
            // frames on this view.
            mForeground.setCallback(null);
            unscheduleDrawable(mForeground);
        }

        mForeground = drawable;

        if (drawable != null) {
            // The callback lets an animated or stateful foreground ask for redraws; verifyDrawable
            // accepts those requests for mForeground.
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }
        // Requesting layout leads to onLayout, which gives the new foreground its bounds.
        requestLayout();
        invalidate();
    }

    public void setForegroundResource(final int iconRes) {
        final Drawable icon = getContext().getResources().getDrawable(iconRes);
        setForeground(icon);
    }

    public void setStartDrawable(final Drawable icon) {
        if (Build.VERSION.SDK_INT >= 17)
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        else
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        if (mIconColor != null) {
            mutateDrawables();
            setDrawableTint(mIconColor);
        }
    }

    public void setStartDrawable(final int iconRes) {
        setCompoundDrawables(iconRes, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        if (mIconColor != null) {
            mutateDrawables();
            setDrawableTint(mIconColor);
        }
    }

    public void setTextIfChanged(final CharSequence text) {
        // super.setText runs only when DownloadUtils.isSameText reports a difference from the
        // current text, so an unchanged text triggers no relayout.
        if (!DownloadUtils.isSameText(text, getText())) {
            super.setText(text);
        }
    }

    public void setTextWithVisibility(final CharSequence text) {
        setTextIfChanged(text);
        // Null or empty text hides the view with GONE so it takes no space; visibility is written
        // only when it actually changes.
        final int visibility = TextUtils.isEmpty(text) ? GONE : VISIBLE;
        if (getVisibility() != visibility) {
            setVisibility(visibility);
        }
    }

    @Override
    public boolean verifyDrawable(Drawable drawable) {
        return super.verifyDrawable(drawable) || drawable == mForeground;
    }
}
