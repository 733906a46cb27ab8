/*
 * Forwards a density-specific resource lookup to Resources, which fills the caller's outValue in
 * place instead of returning a value.
 */
package app.download;

import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.NonNull;

public class ResourceUtils {

    public static void getValueForDensity(@NonNull Resources resources,
                                          int id, int density,
                                          TypedValue outValue, boolean resolveRefs) {
        resources.getValueForDensity(id, density, outValue, resolveRefs);
    }
}
