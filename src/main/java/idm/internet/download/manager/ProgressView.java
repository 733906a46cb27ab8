/*
 * Draws a horizontal progress bar: either one bar filled to progressPercent, or numPart equal
 * slots each filled to its own fraction from partPercents, with a one-pixel gap line where a slot
 * follows an unfinished one. Both constructors set defaults and then call initView, which reads
 * the colour and percent attributes and the settings background. The setters store values that
 * onDraw reads on each pass. With the global-height option on, the filled band is narrowed to the
 * settings height and offset 3 dp from the bottom or top.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProgressView extends LinearLayout {
    /**
     * One fraction per part, filled by setListPercentThreadDownload; missing or null entries read
     * as 0 through getPartPercent.
     */
    public final List<Float> partPercents = new ArrayList();
    public int progressColor;
    public int defaultProgressColor;
    public int gapColorRes;
    public int numPart;
    public Paint progressPaint;
    public Paint gapPaint;
    /**
     * Fraction of the width filled in single-part mode; 0.2 unless set by attribute or setter.
     */
    public float progressPercent;
    public Integer cached3DpInPx;
    public boolean respectGlobalCustomProgressHeightSettings;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.progressColor = 0;
        this.defaultProgressColor = 0;
        // Must be set before initView, which reads it for the gap paint colour.
        this.gapColorRes = R.color.transparent;
        this.progressPercent = 0.2F;
        this.cached3DpInPx = null;
        this.respectGlobalCustomProgressHeightSettings = false;
        this.initView(context, attrs);
    }

    private int get3DpInPx() {
        if (cached3DpInPx == null)
        {
            cached3DpInPx = DownloadUtils.dpToPx(3f);
        }

        return cached3DpInPx;
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.progressPaint.setStyle(Paint.Style.FILL);
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setColor(this.progressColor);
        float width = (float)this.getWidth();
        float heightBottom;
        float heightTop;
        int height;
        if (this.respectGlobalCustomProgressHeightSettings)
        {
            // val is used as a band height in pixels; 0 or less falls back to the full height.
            int val = DownloadUtils.getSettings(this.getContext()).getCustomProgressHeight();
            if (val > 0)
            {
                if (DownloadUtils.getSettings(this.getContext()).isProgressBottomAligned())
                {
                    // The bottom-aligned band ends 3 dp above the bottom; e.g. height 30, 3 dp = 9
                    // px and val 6 give bottom 21 and top 15. A band taller than the room left is
                    // clipped to start at 0.
                    heightBottom =  this.getHeight() - get3DpInPx();
                    heightTop = heightBottom - (float)val;
                    if( heightTop < 0 )
                    {
                        heightTop = 0;
                    }
                }
                else
                {
                    // The top-aligned band starts 3 dp down; if it would reach the bottom edge, it
                    // is widened to the full height instead.
                    heightTop = get3DpInPx();
                    heightBottom = get3DpInPx() + (float)val;
                    if( heightBottom >= this.getHeight() ) {
                        heightBottom = this.getHeight();
                        heightTop = 0;
                    }

                }

            }
            else
            {
                height = this.getHeight();
                heightBottom = (float)height;
                heightTop = 0;
            }
        }
        else
        {
            height = this.getHeight();
            heightBottom = (float)height;
            heightTop = 0;
        }


        // A numPart of 0 or 1 takes the single-bar path.
        if (this.numPart <= 1) {
            float w = this.progressPercent * width;
            canvas.drawRect(0.0F, (float)heightTop, w, (float)heightBottom, this.progressPaint);
        } else {
            // Example: width 300 and 3 parts give 100 px slots. If part 0 is complete, part 1 at
            // 0.6 fills x 100..160; otherwise a gap line is drawn at 100..101 and the fill covers
            // 101..161.
            float z = width / (float)this.numPart;

            for(int i = 0; i < this.numPart; ++i) {
                float w;
                if (i == 0) {
                    w = (float)i * z;
                    canvas.drawRect(w, (float)heightTop, w + this.getPartPercent(i) * z, (float)heightBottom, this.progressPaint);
                } else if (this.getPartPercent(i - 1) == 1.0F) {
                    w = (float)i * z;
                    canvas.drawRect(w, (float)heightTop, w + this.getPartPercent(i) * z, (float)heightBottom, this.progressPaint);
                } else {
                    w = (float)i * z;
                    // The gap line spans the full view height, not only the band, and shifts this
                    // slot's fill right by one pixel.
                    canvas.drawRect(w, 0.0F, w + 1.0F, (float)heightBottom, this.gapPaint);
                    canvas.drawRect(w + 1.0F, (float)heightTop, w + 1.0F + this.getPartPercent(i) * z, (float)heightBottom, this.progressPaint);
                }
            }

        }
    }

    /**
     * Call after setNumPart, since the list is rebuilt to numPart entries and keys outside
     * 0..numPart-1 are ignored; nothing is redrawn here.
     */
    public void setListPercentThreadDownload(Map<Integer, Float> mapDownloadPercent) {
        this.partPercents.clear();

        try {
            if (mapDownloadPercent == null) {
                for(int i = 0; i < this.numPart; ++i) {
                    this.partPercents.add(0.0F);
                }
            } else {
                for(int j = 0; j < this.numPart; ++j) {
                    if (!mapDownloadPercent.containsKey(j)) {
                        this.partPercents.add(0.0F);
                    } else {
                        this.partPercents.add(mapDownloadPercent.get(j));
                    }
                }
            }
        } catch (NullPointerException e) {
            // Only a null map is recovered by refilling with zeros; otherwise the list keeps the
            // entries added before the exception.
            if (mapDownloadPercent == null) {
                this.partPercents.clear();

                for(int i = 0; i < this.numPart; ++i) {
                    this.partPercents.add(0.0F);
                }
            }
        }

    }

    public void setNumPart(int numPart) {
        this.numPart = numPart;
    }

    /**
     * The argument is used as a colour value directly, not looked up as a resource.
     */
    public void setProgressColor(int resourceId) {
        this.progressColor = resourceId;
        this.invalidate();
        this.requestLayout();
    }

    public void setProgressPercent(float progressPercent) {
        this.progressPercent = progressPercent;
        this.invalidate();
        this.requestLayout();
    }

    public void setRespectGlobalCustomProgressHeightSettings(boolean respectGlobalCustomProgressHeightSettings) {
        this.respectGlobalCustomProgressHeightSettings = respectGlobalCustomProgressHeightSettings;
    }

    /**
     * With setAsDefaultResId true, the colour also becomes the one resetProgressColor restores.
     */
    public void setProgressColorWithDefault(int resourceId, boolean setAsDefaultResId) {
        if (setAsDefaultResId) {
            this.defaultProgressColor = resourceId;
        }

        this.setProgressColor(resourceId);
    }

    public void resetProgressColor() {
        // Only the field changes; the new colour shows at the next draw.
        this.progressColor = this.defaultProgressColor;
    }

    public final void initView(final Context context, AttributeSet attrs) {
        try {
            this.setWillNotDraw(false);
            this.numPart = 1;
            this.progressPaint = new Paint();
            this.gapPaint = new Paint();
            this.gapPaint.setStyle(Paint.Style.FILL);
            this.gapPaint.setAntiAlias(true);
            this.gapPaint.setColor(context.getResources().getColor(this.gapColorRes));
            if (attrs != null) {
                TypedArray a = context.obtainStyledAttributes(attrs, idm.internet.download.manager.adm.lite.R.styleable.progressViewAttrs, 0, 0);

                try {
                    // Index 0 is read as an integer colour and becomes the default too; index 1 is
                    // the single-bar fraction, 0.2 when absent.
                    this.progressColor = a.getInteger(0, 0);
                    this.defaultProgressColor = this.progressColor;
                    this.progressPercent = a.getFloat(1, 0.2F);
                }
                finally {
                    a.recycle();
                }
            }

            Integer backColor = DownloadUtils.getSettings(context).getProgressBackgroundColor();
            if (backColor != null) {
                this.setBackgroundColor(backColor.intValue());
            }
        }
        catch (Throwable e) {
            ;
        }

    }

    public final float getPartPercent(int positionOfPart) {
        float downLoadPercent = 0.0F;
        // Out-of-range positions and null entries count as 0.
        if (positionOfPart >= 0 && positionOfPart < this.partPercents.size()) {
            Float value = this.partPercents.get(positionOfPart);
            if (value != null) {
                downLoadPercent = (float)value;
            }
        }

        return downLoadPercent;
    }

    public void applyBackground(Context context) {
        Integer backColor = DownloadUtils.getSettings(context).getProgressBackgroundColor();
        if (backColor != null) {
            this.setBackgroundColor(backColor.intValue());
        } else {
            // Clears the background when the settings give no colour, unlike initView, which then
            // leaves it untouched.
            this.setBackgroundResource(0);
        }

    }

    /**
     * Same defaults as the two-argument constructor; the style attribute goes only to the base
     * class, and initView reads the attributes without it.
     */
    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.progressColor = 0;
        this.defaultProgressColor = 0;
        this.gapColorRes = R.color.transparent;
        this.progressPercent = 0.2F;
        this.cached3DpInPx = null;
        this.respectGlobalCustomProgressHeightSettings = false;
        this.initView(context, attrs);
    }
}
