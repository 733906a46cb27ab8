package idm.internet.download.manager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.download.DownloadUtils;

/**
 * Image button whose placeholder art is shown with a word under it: its content description, in
 * the user's text colour. The word is part of the view, so it takes the view's taps and shows and
 * hides with it.
 */
public class WordImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(DownloadUtils.getTextColor(context));
        // The word sits in the bottom padding, under the image.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) Math.ceil(paint.getFontSpacing()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int word = getContentDescription() == null ? 0 : (int) Math.ceil(paint.measureText(getContentDescription().toString()));
        setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), word + getPaddingLeft() + getPaddingRight()), widthMeasureSpec),
                getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            canvas.drawText(getContentDescription().toString(), (getWidth() + getPaddingLeft() - getPaddingRight()) / 2F,
                    getHeight() - getPaddingBottom() - paint.ascent(), paint);
        }
    }
}
