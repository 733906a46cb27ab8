package app.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Paints a drawable resource (vector or bitmap) at the width and height it is given, for
 * CircularRevealDrawable's checked, unchecked and icon bitmaps.
 */
public class IconRenderer {
    public final Drawable drawable;
    public int width;
    public int height;

    public IconRenderer(Drawable drawable) {
        this.drawable = drawable;
        this.width = drawable.getIntrinsicWidth();
        this.height = drawable.getIntrinsicHeight();
    }

    /**
     * The renderer of a drawable resource; a resource that is missing or can't be read is a
     * ChainedException carrying the cause.
     */
    public static IconRenderer create(Context context, int resId) throws ChainedException {
        Drawable drawable;
        try {
            drawable = AppCompatResources.getDrawable(context, resId);
        } catch (RuntimeException e) {
            throw new ChainedException("Can't read drawable " + resId, e);
        }
        if (drawable == null) {
            throw new ChainedException("No drawable " + resId, null);
        }
        return new IconRenderer(drawable.mutate());
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void draw(Canvas canvas) {
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
    }
}
