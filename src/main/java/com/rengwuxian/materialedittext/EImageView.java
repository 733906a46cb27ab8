/*
 * Extends an image view with three optional extras, read from XML and from DownloadUtils: a tint
 * applied as a colour filter, a foreground drawable painted over everything, and a word drawn
 * under the image. The layout, drawable-state and callback overrides keep the foreground in step
 * with the view's size, state and invalidation. The word works in two stages: setWord enlarges the
 * padding, then onMeasure widens the view to fit the text and onDraw paints it in that space. The
 * two setEnabled methods pair enabling with a matching colour filter.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import app.download.DownloadUtils;

public class EImageView extends AppCompatImageView {

    /**
     * Painted in draw after everything else, with bounds kept to the whole view by onLayout and
     * onSizeChanged.
     */
    public Drawable foreground;
    /**
     * Tint from DownloadUtils, or null; when set it takes priority over the word's theme colour
     * and over the enabled colours passed to the setEnabled methods.
     */
    public Integer tintColor;
    // With app:showWord the view's description is drawn as a word under its image (placeholder
    // art alone says nothing); it lies in the view's own bottom padding, so it is tapped, hidden
    // and shown with the image.
    public CharSequence word;
    public TextPaint wordPaint;
    public int wordColor;

    public EImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public EImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after super.draw so it lies over both the background and the image.
        if (foreground != null) {
            foreground.draw(canvas);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (word != null) {
            // setColor resets the alpha on every frame, so the halving below never builds up
            // across redraws; an opaque colour draws at alpha 127 while the view is disabled.
            wordPaint.setColor(tintColor != null ? tintColor : wordColor);
            if (!isEnabled()) {
                wordPaint.setAlpha(wordPaint.getAlpha() / 2);
            }
            // ascent is negative, so the baseline lies |ascent| below the top of the bottom
            // padding and the glyph tops line up with that edge; the descent fits in the rest of
            // the padding setWord added.
            canvas.drawText(word, 0, word.length(), getWidth() / 2f, getHeight() - getPaddingBottom() - wordPaint.ascent(), wordPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (word != null) {
            // Example: a word 40.3px wide with 8px padding on each side needs 41 + 16 = 57px. The
            // larger of that and the image's measured width is then resolved against the parent's
            // spec, so an EXACTLY spec still wins.
            int width = (int) Math.ceil(wordPaint.measureText(word, 0, word.length())) + getPaddingLeft() + getPaddingRight();
            setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), width), widthMeasureSpec), getMeasuredHeight());
        }
    }

    /**
     * The paint of a placeholder button's word: 12sp, centred, in the colour a text beside it takes
     * from the theme (light on a dark sheet, dark on a light one).
     */
    public static TextPaint wordPaint(Context context) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        paint.setColor(colors.getColor(0, DownloadUtils.getTextColor(context)));
        colors.recycle();
        return paint;
    }

    public void setWord(CharSequence text) {
        // Empty or null text leaves word null, so the view measures and draws as a plain image.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        word = text;
        wordPaint = wordPaint(getContext());
        wordColor = wordPaint.getColor();
        // 4dp each side keeps the words of buttons in one row apart.
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // The bottom padding grows by the text's full line height, descent minus ascent, rounded
        // up; each call adds to the padding already there.
        setPadding(getPaddingLeft() + gap, getPaddingTop(), getPaddingRight() + gap, getPaddingBottom() + (int) Math.ceil(wordPaint.descent() - wordPaint.ascent()));
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (foreground != null) {
            // Bounds follow the measured size, so the foreground covers the whole view, padding
            // included.
            foreground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foreground != null) {
            foreground.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        if (foreground == drawable) {
            return;
        }

        if (foreground != null) {
            // The old drawable is detached and its scheduled callbacks dropped, so it can no
            // longer invalidate this view.
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }

        foreground = drawable;

        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }

        // A layout pass is requested so that onLayout sets the new drawable's bounds.
        requestLayout();
        invalidate();
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Accepting the foreground here lets its invalidations and animations reach this view.
        return super.verifyDrawable(who) || (who == foreground);
    }

    public void setEnabledColor(boolean value, int color) {
        try {
            super.setEnabled(value);
            // Disabled always filters with the given colour. Enabled uses the tint if there is
            // one; otherwise a non-zero colour just clears the filter, and zero leaves any current
            // filter in place.
            if (!value) {
                clearColorFilter();
                setColorFilter(color);
            } else if (tintColor != null) {
                clearColorFilter();
                setColorFilter(tintColor);
            } else if (color != 0) {
                clearColorFilter();
            }
        } catch (Exception err) {
        }
    }

    /**
     * Follows the same order as setEnabledColor with one extra step: a non-null enabled colour is
     * applied before the fallback of clearing the filter.
     */
    public void setEnabledColors(boolean value, int disabledColor, Integer enabledColor) {
        try {
            super.setEnabled(value);
            if (!value) {
                clearColorFilter();
                setColorFilter(disabledColor);
            } else if (tintColor != null) {
                clearColorFilter();
                setColorFilter(tintColor);
            } else if (enabledColor != null) {
                clearColorFilter();
                setColorFilter(enabledColor);
            } else if (disabledColor != 0) {
                clearColorFilter();
            }
        } catch (Exception err) {
        }
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Any failure while fetching the tint or reading attributes is swallowed, and the typed
        // array is still recycled after the try.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EImageView, defStyle, 0);
        try {
            Integer tint = loadTintColor(context);
            tintColor = tint;
            if (tint != null) {
                setColorFilter(tint);
            }

            Drawable d = typedArray.getDrawable(R.styleable.EImageView_foreground);
            if (d != null) {
                setForeground(d);
            }
            if (typedArray.getBoolean(R.styleable.EImageView_showWord, false)) {
                // The content description becomes the word; setWord ignores it when it is empty.
                setWord(getContentDescription());
            }
        } catch (Throwable ignore) {}
        typedArray.recycle();
    }

    public Integer loadTintColor(Context context) {
        return DownloadUtils.getInstance(context).getTintColor();
    }
}
