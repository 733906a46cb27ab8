/*
 * Previews a text size on a sample TextView while a seek bar moves, mapping positions 0 to 5 onto
 * fixed sizes from 10 to 30 in steps of 4.
 */
package acr.browser.lightning.view;

import android.widget.SeekBar;
import android.widget.TextView;

public class TextSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final TextView sample;
    public static final float XXLARGE = 30.0f;
    public static final float XLARGE = 26.0f;
    public static final float LARGE = 22.0f;
    public static final float MEDIUM = 18.0f;
    public static final float SMALL = 14.0f;
    public static final float XSMALL = 10.0f;

    public TextSeekBarListener(TextView sample) {
        this.sample = sample;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The one-argument setTextSize takes the value in scaled pixels, so the preview follows
        // the user's font scale.
        sample.setTextSize(getTextSize(progress));
    }

    /**
     * E.g. progress 3 gives 22, and any position outside 0 to 5 falls back to MEDIUM, 18.
     */
    private static float getTextSize(int progress) {
        switch (progress) {
            case 0:
                return XSMALL;
            case 1:
                return SMALL;
            case 2:
                return MEDIUM;
            case 3:
                return LARGE;
            case 4:
                return XLARGE;
            case 5:
                return XXLARGE;
            default:
                return MEDIUM;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
