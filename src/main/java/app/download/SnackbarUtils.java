package app.download;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Builds the app's snackbars; the caller shows them. Without a duration a snackbar stays long.
 */
public class SnackbarUtils {

    public static Snackbar make(View view, CharSequence text) {
        return make(view, text, Snackbar.LENGTH_LONG);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    public static Snackbar make(View view, int textRes, int duration) {
        return Snackbar.make(view, textRes, duration);
    }

    /**
     * Shown above the anchor view (a bottom bar or a floating button) when there is one.
     */
    public static Snackbar make(View view, CharSequence text, View anchorView) {
        Snackbar snackbar = make(view, text);
        if (anchorView != null) {
            snackbar.setAnchorView(anchorView);
        }
        return snackbar;
    }

    public static Snackbar show(View view, CharSequence text) {
        return make(view, text);
    }

    public static Snackbar show(View view, CharSequence text, int duration) {
        return make(view, text, duration);
    }

    public static Snackbar show(View view, int textRes, int duration) {
        return make(view, textRes, duration);
    }
}
