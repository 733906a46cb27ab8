/*
 * Colours the toolbar from the app settings and keeps icons set later in step with them.
 * Construction runs initAttrs, which works out a forced tint from the style and then sets the
 * background, the title colour, a worded, tinted collapse icon and a tinted overflow icon. The
 * overridden setNavigationIcon and setOverflowIcon tint any icon set afterwards with the same
 * settings colour. Swipes are opt-in: setSwipeListener creates a gesture detector,
 * onInterceptTouchEvent feeds it each touch, and onFling turns a long, fast drag into one of four
 * listener calls.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.OnSwipeListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import idm.internet.download.manager.adm.lite.R;

import app.download.DownloadUtils;
import com.rengwuxian.materialedittext.EImageView;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.content.res.ResourcesCompat;

import java.lang.reflect.Field;

/**
 * Toolbar that tints its title, navigation, overflow and collapse icons from the app settings, words
 * its up and collapse buttons ("Go back"), and reports four-way flings on itself to an optional
 * swipe listener.
 */
public class MyToolbar extends Toolbar implements GestureDetector.OnGestureListener {

    // forced tint for the title and icons, white on pre-Lollipop when requested by the style
    public Integer overflowIconColor;
    public GestureDetectorCompat gestureInterceptor;
    public OnSwipeListener swipeListener;

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttrs(context, attrs, R.attr.toolbarStyle);
    }

    public OnSwipeListener getSwipeListener() {
        return this.swipeListener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The larger of the horizontal and vertical travel picks the axis, and only that axis is
        // tested: its distance and its velocity must both exceed 100 (pixels and pixels per
        // second). For example dx = 150, dy = 40, vx = 500 is a right swipe, but dx = -80, dy = 30
        // fires nothing.
        try {
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();
            boolean consumed = false;
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                if (Math.abs(deltaX) > (float) 100 && Math.abs(velocityX) > (float) 100) {
                    if (deltaX > 0.0F) {
                        if (this.swipeListener != null) {
                            consumed = this.swipeListener.onSwipeRight(this);
                        }
                    }
                    else {
                        if (this.swipeListener != null) {
                            consumed = this.swipeListener.onSwipeLeft(this);
                        }
                    }
                }
            }
            else if (Math.abs(deltaY) > (float) 100 && Math.abs(velocityY) > (float) 100) {
                if (deltaY > 0.0F) {
                    if (this.swipeListener != null) {
                        consumed = this.swipeListener.onSwipeBottom(this);
                    }
                }
                else {
                    if (this.swipeListener != null) {
                        consumed = this.swipeListener.onSwipeTop(this);
                    }
                }
            }

            // The listener's answer goes back through the detector to onInterceptTouchEvent, and
            // true takes the rest of the gesture away from the toolbar's children.
            return consumed;
        }
        catch (Throwable e) {
            // Any failure, including one thrown by a listener, reports the fling as not consumed.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector sees each event before the children do; when it reports a consumed fling
        // the toolbar intercepts, otherwise the base Toolbar decides.
        return (this.gestureInterceptor != null && this.gestureInterceptor.onTouchEvent(ev)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        // A null colour leaves the icon untinted; mutate() keeps the tint off other users of the
        // same drawable resource.
        Integer overflowColor = DownloadUtils.getSettings(this.getContext()).getColor(this.overflowIconColor);
        if (icon != null && overflowColor != null) {
            icon.mutate().setColorFilter(overflowColor, PorterDuff.Mode.SRC_IN);
        }
        if (icon != null) {
            // Only a real icon gets the spoken label; clearing the icon passes null through worded
            // and removes it.
            setNavigationContentDescription(R.string.go_back);
        }

        super.setNavigationIcon(worded(icon, overflowColor));
    }

    /**
     * The icon with the word "Go back" drawn under it, in the title's colour (placeholder art alone
     * says nothing); the drawable is as wide as the word, so its button widens to it.
     */
    public Drawable worded(Drawable icon, Integer color) {
        if (icon == null) {
            return null;
        }
        final String word = getContext().getString(R.string.go_back);
        final TextPaint paint = EImageView.wordPaint(getContext());
        if (color != null) {
            paint.setColor(color);
        }
        // Pads each side by half the amount the word is wider than the icon, rounded so the total
        // is at least the word's width; e.g. word 60 px, icon 24 px gives (60 - 24 + 1) / 2 = 18
        // per side. A word narrower than the icon gives 0.
        int side = Math.max(0, ((int) Math.ceil(paint.measureText(word)) - icon.getIntrinsicWidth() + 1) / 2);
        // The bottom inset is one line of text (descent minus the negative ascent), the space the
        // word is drawn into below the icon.
        return new InsetDrawable(icon, side, 0, side, (int) Math.ceil(paint.descent() - paint.ascent())) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                // The baseline sits one descent above the bottom edge, so the glyphs end on the
                // edge of the inset area.
                canvas.drawText(word, getBounds().exactCenterX(), getBounds().bottom - paint.descent(), paint);
            }
        };
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false keeps the detector from claiming the down event, so
        // onInterceptTouchEvent does not take every touch and taps still reach the buttons.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void setOverflowIcon(Drawable icon) {
        // Same tint rule as setNavigationIcon, so an overflow icon set after construction matches
        // the title colour.
        Integer overflowColor = DownloadUtils.getSettings(this.getContext()).getColor(this.overflowIconColor);
        if (icon != null && overflowColor != null) {
            icon.mutate().setColorFilter(overflowColor, PorterDuff.Mode.SRC_IN);
        }

        super.setOverflowIcon(icon);
    }

    public final void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Index 0 of myToolbarAttrs is a boolean style flag that only matters below API 21.
        TypedArray a = context.obtainStyledAttributes(attrs, idm.internet.download.manager.adm.lite.R.styleable.myToolbarAttrs, defStyleAttr, 0);

        try {
            // Reset first so a repeat call cannot keep an older forced tint; white is forced only
            // below API 21, with the flag set and the custom overflow setting off.
            this.overflowIconColor = null;
            if (Build.VERSION.SDK_INT < 21 && a.getBoolean(0, false) && !DownloadUtils.isCustomOverflowEnabled(context)) {
                this.overflowIconColor = Color.WHITE;
            }
        }
        finally {
            a.recycle();
        }

        try {
            Integer backColor = DownloadUtils.getSettings(context).getToolbarBackgroundColor();
            Integer txtColor = DownloadUtils.getSettings(context).getColor(this.overflowIconColor);
            if (backColor != null) {
                this.setBackgroundColor(backColor.intValue());
            }

            if (txtColor != null) {
                this.setTitleTextColor(txtColor.intValue());

                try {
                    // tint the private collapse icon through reflection
                    Field mCollapseIcon = Toolbar.class.getDeclaredField("mCollapseIcon");
                    mCollapseIcon.setAccessible(true);
                    // A fresh mutated copy of the back arrow, tinted and worded like the
                    // navigation icon, replaces the collapse icon stored in the base class.
                    Drawable drawable = context.getResources().getDrawable(idm.internet.download.manager.adm.lite.R.drawable.ic_action_back_arrow).mutate();
                    drawable.setColorFilter(txtColor.intValue(), PorterDuff.Mode.SRC_IN);
                    mCollapseIcon.set(this, worded(drawable, txtColor));
                }
                catch (Throwable e) {
                    // If the private field is absent or inaccessible, the collapse icon stays as
                    // it is and the overflow icon below is still set.
                    ;
                }

                // Goes to super.setOverflowIcon directly, so the override's second settings lookup
                // is skipped and txtColor is the tint.
                this.setOverflowIconWithColor(ResourcesCompat.getDrawable(context.getResources(), idm.internet.download.manager.adm.lite.R.drawable.abc_ic_menu_overflow, null), txtColor);
            }
            else if (DownloadUtils.isCustomOverflowEnabled(context)) {
                this.setOverflowIcon(ResourcesCompat.getDrawable(context.getResources(), idm.internet.download.manager.adm.lite.R.drawable.abc_ic_menu_overflow, null));
            }
        }
        catch (Throwable e) {
            ;
        }

    }

    /**
     * Reaches the base class's private title TextView; while it is null nothing changes.
     * setSingleLine(false) comes first so the line limit is not held at one, and the size is in
     * scaled pixels.
     */
    public void setTitleMaxLinesAndSize(int maxLines, int size) {
        try {
            Field mTitleTextView = Toolbar.class.getDeclaredField("mTitleTextView");
            mTitleTextView.setAccessible(true);
            TextView title = (TextView) mTitleTextView.get(this);
            if (title != null) {
                title.setSingleLine(false);
                title.setMaxLines(maxLines);
                title.setTextSize((float) size);
            }
        }
        catch (Throwable e) {
            ;
        }

    }

    /**
     * Sets the size of the title text in the given unit (TypedValue.COMPLEX_UNIT_*), through the
     * private title TextView as setTitleMaxLinesAndSize does; nothing happens before a title is shown.
     */
    public void setTitleTextSize(int unit, float size) {
        try {
            Field mTitleTextView = Toolbar.class.getDeclaredField("mTitleTextView");
            mTitleTextView.setAccessible(true);
            TextView title = (TextView) mTitleTextView.get(this);
            if (title != null) {
                title.setTextSize(unit, size);
            }
        }
        catch (Throwable e) {
            ;
        }
    }

    public void setOverflowIconColor(int color) {
        Drawable drawable = this.getOverflowIcon();
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets nothing unless both the icon and the colour are given, and bypasses the settings lookup
     * in the setOverflowIcon override.
     */
    public void setOverflowIconWithColor(Drawable icon, Integer color) {
        if (icon != null && color != null) {
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            super.setOverflowIcon(icon);
        }

    }

    /**
     * The detector is created once and reused when one listener replaces another; clearing the
     * listener drops it and ends fling interception.
     */
    public void setSwipeListener(OnSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
        if (swipeListener != null) {
            if (this.gestureInterceptor == null) {
                this.gestureInterceptor = new GestureDetectorCompat(this.getContext(), this);
            }
        }
        else {
            this.gestureInterceptor = null;
        }

    }

    public MyToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAttrs(context, attrs, defStyleAttr);
    }
}
