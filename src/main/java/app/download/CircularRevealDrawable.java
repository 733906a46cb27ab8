/*
 * Draws a square toggle icon that animates for 200 ms between its unchecked and checked looks
 * whenever the drawable's checked state changes. Three IconRenderer images (checked, unchecked and
 * an icon layer) are rendered lazily into bitmaps sized to the bounds. Both setBounds overloads
 * discard these bitmaps, so the next draw rebuilds them. Each animated frame draws the unchecked
 * bitmap, cuts a circle out of a mask so the icon shows only outside it, and in some phases fills
 * a growing or shrinking circle with the checked bitmap through a shader. Colors come from
 * LightingColorFilters plus separate alpha values set by the color setters.
 */
package app.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import idm.internet.download.manager.adm.lite.R;

/**
 * A Drawable subclass which does circular reveal transformation with IconRenderer objects.
 */
public class CircularRevealDrawable extends Drawable {

    public Bitmap uncheckedBitmap;
    public Bitmap checkedBitmap;
    public Bitmap resultBitmap;
    public Bitmap iconBitmap;
    /**
     * Time in ms when the current transition began; draw animates while less than 200 ms have
     * passed since then.
     */
    public long animationStart;
    /**
     * Each filter multiplies RGB by zero and adds the state color, so every pixel takes that
     * color's RGB. LightingColorFilter leaves alpha alone, so the matching alpha fields are
     * applied through the paint instead.
     */
    public LightingColorFilter checkedColorFilter;
    public LightingColorFilter uncheckedColorFilter;
    public int checkedColor = Color.BLUE;
    public int uncheckedColor = Color.GRAY;
    public int disabledColor = Color.GRAY;
    public int checkedAlpha;
    public int uncheckedAlpha;
    public int disabledAlpha;
    public LightingColorFilter disabledColorFilter;
    public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half the diagonal of a square as wide as the bounds, so a circle from the center reaches
     * every corner. It is set by initBitmaps.
     */
    public float radius;
    /**
     * Draws onto resultBitmap, which is reused every frame as the masked icon layer.
     */
    public Canvas maskCanvas;
    public PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    public PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    public final Context context;
    public ColorStateList colorStateList;
    /**
     * Offset of the reveal center as a fraction of the bounds size, added to the center. For
     * example, (0,0) is the middle and (0.5,0) is the right edge.
     */
    public PointF focusPoint;
    public boolean checked;
    public final int checkedType;
    public final int uncheckedType;
    public final int iconType;
    /**
     * The shaders are translated by the bounds' top-left, so shapes drawn in canvas coordinates
     * sample the matching bitmap pixel.
     */
    public BitmapShader checkedShader;
    public BitmapShader iconShader;

    /**
     * Constructs a CircularRevealDrawable with checked, unchecked and icon types and the center of reveal.
     *
     * @param context       the context used to load resources
     * @param checkedType   the checked icon type
     * @param uncheckedType the unchecked type
     * @param iconType      the icon type
     * @param focusPoint    the coordinate of center of reveal
     */

    public CircularRevealDrawable(Context context, int checkedType, int uncheckedType, int iconType, PointF focusPoint) {
        this.context = context;
        this.checkedType = checkedType;
        this.uncheckedType = uncheckedType;
        this.iconType = iconType;
        this.focusPoint = focusPoint;
        // Full alpha keeps the icon opaque when it is drawn through circlePaint with SRC_IN.
        circlePaint.setAlpha(255);
        circlePaint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bitmaps are rebuilt lazily after setBounds clears them. With empty bounds this retries
        // on every draw.
        if (checkedBitmap == null) {
            initBitmaps();
        }

        // The elapsed time splits into two 100 ms phases; for example, 150 ms means the second
        // phase at half progress.
        float duration = System.currentTimeMillis() - animationStart;
        boolean isAnimating = duration < 200.0F;
        Rect bounds = getBounds();
        if (isAnimating) {
            // Checked transition: phase one shrinks a centered hole so the icon fills back in.
            // Phase two opens a hole at the focus point while a circle of the checked bitmap grows
            // there.
            if (checked && checkedBitmap != null) {
                if (duration < 100.0F) {
                    bitmapPaint.setColorFilter(uncheckedColorFilter);
                    bitmapPaint.setAlpha(uncheckedAlpha);
                    canvas.drawBitmap(uncheckedBitmap, bounds.left, bounds.top, bitmapPaint);
                    maskCanvas.drawColor(Color.WHITE);
                    circlePaint.setXfermode(clearMode);
                    // The hole radius falls linearly from radius to zero, so at 50 ms it is half
                    // of radius.
                    maskCanvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, radius * (1 - duration / 100.0F), circlePaint);
                    circlePaint.setXfermode(srcInMode);
                    // SRC_IN keeps the icon only where the mask is still opaque white, so
                    // everything inside the cleared circle stays transparent.
                    maskCanvas.drawBitmap(iconBitmap, 0, 0, circlePaint);
                    canvas.drawBitmap(resultBitmap, bounds.left, bounds.top, bitmapPaint);
                } else {
                    bitmapPaint.setShader(null);
                    bitmapPaint.setColorFilter(uncheckedColorFilter);
                    bitmapPaint.setAlpha(uncheckedAlpha);
                    canvas.drawBitmap(uncheckedBitmap, bounds.left, bounds.top, bitmapPaint);
                    maskCanvas.drawColor(Color.WHITE);
                    circlePaint.setXfermode(clearMode);
                    // The mask uses bitmap-local coordinates, so only the focus offset is added
                    // here, not bounds.left or bounds.top.
                    maskCanvas.drawCircle(resultBitmap.getWidth() / 2 + bounds.width() * focusPoint.x, resultBitmap.getHeight() / 2 + bounds.height() * focusPoint.y, radius * ((duration - 100.0F) / 100.0F), circlePaint);
                    circlePaint.setXfermode(srcInMode);
                    maskCanvas.drawBitmap(iconBitmap, 0, 0, circlePaint);
                    canvas.drawBitmap(resultBitmap, bounds.left, bounds.top, bitmapPaint);
                    // The shader paints the checked bitmap's own pixels inside the circle; at 150
                    // ms that circle's radius is half of radius.
                    bitmapPaint.setShader(checkedShader);
                    bitmapPaint.setColorFilter(checkedColorFilter);
                    bitmapPaint.setAlpha(checkedAlpha);
                    // centerX and centerY already include the bounds' offset, which is why
                    // checkedShader was translated by bounds.left and bounds.top.
                    canvas.drawCircle(bounds.centerX() + bounds.width() * focusPoint.x, bounds.centerY() + bounds.height() * focusPoint.y, radius * ((duration - 100.0F) / 100.0F), bitmapPaint);
                }

            } else if (!checked && uncheckedBitmap != null) {
                // Unchecked transition, in reverse: phase one shrinks the checked circle and the
                // icon hole at the focus point to nothing. Phase two opens a centered hole that
                // reaches full radius at 200 ms.
                if (duration < 100.0F) {
                    bitmapPaint.setShader(null);
                    bitmapPaint.setColorFilter(uncheckedColorFilter);
                    bitmapPaint.setAlpha(uncheckedAlpha);
                    canvas.drawBitmap(uncheckedBitmap, bounds.left, bounds.top, bitmapPaint);
                    maskCanvas.drawColor(Color.WHITE);
                    circlePaint.setXfermode(clearMode);
                    maskCanvas.drawCircle(resultBitmap.getWidth() / 2 + bounds.width() * focusPoint.x, resultBitmap.getHeight() / 2 + bounds.height() * focusPoint.y, radius * (1 - duration / 100.0F), circlePaint);
                    circlePaint.setXfermode(srcInMode);
                    maskCanvas.drawBitmap(iconBitmap, 0, 0, circlePaint);
                    canvas.drawBitmap(resultBitmap, bounds.left, bounds.top, bitmapPaint);
                    bitmapPaint.setShader(checkedShader);
                    bitmapPaint.setColorFilter(checkedColorFilter);
                    bitmapPaint.setAlpha(checkedAlpha);
                    canvas.drawCircle(bounds.centerX() + bounds.width() * focusPoint.x, bounds.centerY() + bounds.height() * focusPoint.y, radius * (1 - duration / 100.0F), bitmapPaint);
                } else {
                    bitmapPaint.setColorFilter(uncheckedColorFilter);
                    bitmapPaint.setAlpha(uncheckedAlpha);
                    canvas.drawBitmap(uncheckedBitmap, bounds.left, bounds.top, bitmapPaint);
                    maskCanvas.drawColor(Color.WHITE);
                    circlePaint.setXfermode(clearMode);
                    maskCanvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, ((duration - 100.0F) / 100.0F) * radius, circlePaint);
                    circlePaint.setXfermode(srcInMode);
                    maskCanvas.drawBitmap(iconBitmap, 0, 0, circlePaint);
                    canvas.drawBitmap(resultBitmap, bounds.left, bounds.top, bitmapPaint);
                }
            }
            // Schedules another frame so the animation keeps running until 200 ms have passed; the
            // resting branch requests no more redraws.
            invalidateSelf();
        } else {
            // Resting state: one bitmap in its state color. Nothing is drawn if that bitmap failed
            // to build.
            if (checked && checkedBitmap != null) {
                bitmapPaint.setColorFilter(checkedColorFilter);
                bitmapPaint.setAlpha(checkedAlpha);
                canvas.drawBitmap(checkedBitmap, bounds.left, bounds.top, bitmapPaint);
            } else if (!checked && uncheckedBitmap != null) {
                bitmapPaint.setColorFilter(uncheckedColorFilter);
                bitmapPaint.setAlpha(uncheckedAlpha);
                canvas.drawBitmap(uncheckedBitmap, bounds.left, bounds.top, bitmapPaint);
            }
        }
    }

    @Override
    public int getIntrinsicHeight() {
        // Height mirrors width so the drawable stays square, which matches radius being computed
        // from width alone.
        return getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (24 * context.getResources().getDimension(R.dimen.hidden_dimen_1));
    }

    @Override
    public boolean onStateChange(int[] stateSet) {
        if (stateSet != null) {
            boolean isChecked = false;
            // Any state_checked entry marks the drawable checked; a state set without one means
            // unchecked.
            for (int state : stateSet) {
                if (state == android.R.attr.state_checked)
                    isChecked = true;
            }
            // Animates only on a real change, so repeated identical state updates don't restart
            // the transition.
            if (checked != isChecked) {
                setCheckedAnimated(isChecked);
            }
        }
        return super.onStateChange(stateSet);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Each branch of draw that paints resets bitmapPaint's alpha to the state alpha, so this
        // value does not last into the next drawn frame.
        bitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        // Dropping the bitmaps makes draw rebuild them at the new size; checkedBitmap is the one
        // draw tests.
        iconBitmap = null;
        uncheckedBitmap = null;
        checkedBitmap = null;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Each branch of draw that paints sets its own state filter on bitmapPaint, replacing this
        // one.
        bitmapPaint.setColorFilter(colorFilter);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    public void setColors(ColorStateList color) {
        colorStateList = color;
        // A negative attribute id in a state set means that state is absent, so these calls pick
        // the unchecked and disabled colors. Each falls back to the default color.
        setCheckedColor(color.getColorForState(new int[]{android.R.attr.state_checked}, color.getDefaultColor()));
        setUncheckedColor(colorStateList.getColorForState(new int[]{-android.R.attr.state_checked}, colorStateList.getDefaultColor()));
        setDisabledColor(colorStateList.getColorForState(new int[]{-android.R.attr.state_enabled}, colorStateList.getDefaultColor()));
    }

    public void setDisabledColor(int color) {
        this.disabledColor = color;
        disabledColorFilter = new LightingColorFilter(Color.TRANSPARENT, disabledColor);
        disabledAlpha = Color.alpha(color);
        invalidateSelf();
    }


    public void setCheckedInstantly(boolean checked) {
        this.checked = checked;
        // Backdates the start by 200 ms, so the next draw sees at least 200 ms elapsed and paints
        // the final state without animating.
        animationStart = System.currentTimeMillis() - 100L - 100L;
        invalidateSelf();
    }

    public void setUncheckedColor(int color) {
        this.uncheckedColor = color;
        uncheckedColorFilter = new LightingColorFilter(Color.TRANSPARENT, uncheckedColor);
        uncheckedAlpha = Color.alpha(color);
        invalidateSelf();
    }

    public void setCheckedColor(int color) {
        this.checkedColor = color;
        checkedColorFilter = new LightingColorFilter(Color.TRANSPARENT, checkedColor);
        checkedAlpha = Color.alpha(color);
        invalidateSelf();
    }

    public void setCheckedAnimated(boolean checked) {
        this.checked = checked;
        // Restarting the clock during a transition jumps straight to the start of the new
        // direction.
        animationStart = System.currentTimeMillis();
        invalidateSelf();
    }

    public final void initBitmaps() {
        Rect bounds = getBounds();
        // Zero-size bounds leave every bitmap null, and draw then calls this again on the next
        // frame.
        if (bounds.width() > 0 && bounds.height() > 0) {
            try {
                IconRenderer iconRenderer = IconRenderer.create(context, this.checkedType);
                // Rendered at the full bounds size, because draw places each bitmap at bounds.left
                // and bounds.top.
                checkedBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(checkedBitmap);
                iconRenderer.setWidth(checkedBitmap.getWidth());
                iconRenderer.setHeight(checkedBitmap.getHeight());
                iconRenderer.draw(canvas);
                checkedShader = new BitmapShader(checkedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix localMatrix = new Matrix();
                localMatrix.postTranslate(bounds.left, bounds.top);
                checkedShader.setLocalMatrix(localMatrix);

                iconRenderer = IconRenderer.create(context, this.uncheckedType);
                uncheckedBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(uncheckedBitmap);
                iconRenderer.setWidth(uncheckedBitmap.getWidth());
                iconRenderer.setHeight(uncheckedBitmap.getHeight());
                iconRenderer.draw(canvas);

                iconRenderer = IconRenderer.create(context, this.iconType);
                iconBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(iconBitmap);
                iconRenderer.setWidth(iconBitmap.getWidth());
                iconRenderer.setHeight(iconBitmap.getHeight());
                iconRenderer.draw(canvas);
                iconShader = new BitmapShader(iconBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                localMatrix = new Matrix();
                localMatrix.postTranslate(bounds.left, bounds.top);
                iconShader.setLocalMatrix(localMatrix);

                resultBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                maskCanvas = new Canvas(resultBitmap);
                // For example, a width of 48 gives a radius of about 33.9 (√2 × 24).
                radius = (float) (Math.sqrt(2) * bounds.width() / 2);
            } catch (ChainedException | NullPointerException ex) {
                // Rendering failed; draw() skips the missing bitmaps
            }
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // The same reset as the Rect overload, so either route to new bounds triggers a rebuild.
        iconBitmap = null;
        uncheckedBitmap = null;
        checkedBitmap = null;
    }
}
