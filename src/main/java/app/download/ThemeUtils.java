package app.download;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;

public final class ThemeUtils {

    // The listener itself is not needed; the theme is applied straight to the view.
    public static void applyTheme(@NonNull ThemeListener list,
                                  Resources.Theme currTheme,
                                  @NonNull View parent) {
        // The theme is applied even if currTheme is null; handling that is left to AppUtils.
        AppUtils.applyTheme(currTheme, parent);
    }

}
