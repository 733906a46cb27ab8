package app.download;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

/**
 * A colour attribute's value as AttributeReader reads it: a plain colour, or the colour state list
 * of a resource. androidx.core's own (ComplexColorCompat) can't be made from a colour outside its
 * package, so this piece stands beside its one user.
 */
public final class ResourceValue {
    public final ColorStateList colorStateList;

    public ResourceValue(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
    }

    public static ResourceValue fromColor(int color) {
        // A single-colour list that is not stateful.
        return new ResourceValue(ColorStateList.valueOf(color));
    }

    /** The resource's colour state list, or null where id names none. */
    public static ResourceValue inflate(Resources res, int id, Resources.Theme theme) {
        // 0 is never a valid resource id, so it returns null without a lookup.
        if (id == 0) return null;
        try {
            ColorStateList list = ResourcesCompat.getColorStateList(res, id, theme);
            return list == null ? null : new ResourceValue(list);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
