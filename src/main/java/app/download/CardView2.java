package app.download;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The card that CardViewDelegate2's implementations (CardViewDelegate, BaseShape) draw: its
 * background, its view, its padding flags and the padding and size they set. androidx.cardview
 * keeps its own (CardViewDelegate) package-private, so it stands here beside its users.
 */
public interface CardView2 {
    void setCardBackground(Drawable drawable);

    Drawable getCardBackground();

    /**
     * These two flags are inputs. The delegates read them to work out what they pass to
     * setShadowPadding and setMinWidthHeight.
     */
    boolean getUseCompatPadding();

    boolean getPreventCornerOverlap();

    void setShadowPadding(int left, int top, int right, int bottom);

    void setMinWidthHeight(int width, int height);

    View getCardView();
}
