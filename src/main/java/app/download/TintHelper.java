/*
 * Applies one accent color to progress bars and text fields. On API 21 and up it uses platform
 * tint lists; on older releases it uses color filters or AppCompat support tints. setEditTextTint
 * builds a state list through createEditTextColorStateList and then tints the cursor too.
 */
package app.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatEditText;

import com.afollestad.materialdialogs.util.DialogUtils;

public class TintHelper {

    public static void setProgressTint(ProgressBar progressBar, int color, boolean skipIndeterminate) {
        ColorStateList sl = ColorStateList.valueOf(color);
        if (Build.VERSION.SDK_INT >= 21) {
            progressBar.setProgressTintList(sl);
            progressBar.setSecondaryProgressTintList(sl);
            if (!skipIndeterminate) {
                progressBar.setIndeterminateTintList(sl);
            }
        } else {
            // Below API 21 the drawables get a color filter: SRC_IN replaces their color, and API
            // 10 and below use MULTIPLY instead. Null drawables are skipped.
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            if (Build.VERSION.SDK_INT <= 10) {
                mode = PorterDuff.Mode.MULTIPLY;
            }
            if (!skipIndeterminate &&
                progressBar.getIndeterminateDrawable() != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(color, mode);
            }
            if (progressBar.getProgressDrawable() != null) {
                progressBar.getProgressDrawable().setColorFilter(color, mode);
            }
        }
    }

    public static void setProgressTint(ProgressBar progressBar, int color) {
        setProgressTint(progressBar, color, false);
    }

    public static void setCursorTint(EditText editText, int color) {
        DownloadUtils.setCursorColor(editText, color);
    }

    /**
     * Entries are matched in order and the first match wins. Disabled fields, and fields that are
     * neither pressed nor focused, get colorControlNormal. The empty state set catches everything
     * else, so the given color shows only on an enabled field that is pressed or focused.
     */
    public static ColorStateList createEditTextColorStateList(Context context, int color) {
        int[][] states = new int[3][];
        int[] colors = new int[3];
        int i = 0;
        states[i] = new int[]{-android.R.attr.state_enabled};
        colors[i] = DialogUtils.resolveColor(context, com.afollestad.materialdialogs.R.attr.colorControlNormal);
        i += 1;
        states[i] = new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused};
        colors[i] = DialogUtils.resolveColor(context, com.afollestad.materialdialogs.R.attr.colorControlNormal);
        i += 1;
        states[i] = new int[]{};
        colors[i] = color;
        return new ColorStateList(states, colors);
    }

    public static void setEditTextTint(EditText editText, int color) {
        ColorStateList editTextColorStateList = createEditTextColorStateList(editText.getContext(), color);
        // AppCompat fields take the support tint on any API. Other fields below API 21 keep an
        // untinted background, but their cursor is still tinted.
        if (editText instanceof AppCompatEditText) {
            ((AppCompatEditText) editText).setSupportBackgroundTintList(editTextColorStateList);
        } else if (Build.VERSION.SDK_INT >= 21) {
            editText.setBackgroundTintList(editTextColorStateList);
        }

        setCursorTint(editText, color);
    }
}
