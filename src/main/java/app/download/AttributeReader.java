package app.download;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.res.ColorStateListInflaterCompat;

import org.xmlpull.v1.XmlPullParser;

public class AttributeReader {

    public static boolean hasAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(Keywords.attribute_namespace, name);
        return null != value;
    }
    public static TypedArray obtainAttributes(Resources res, Resources.Theme theme, AttributeSet attrs, int[] attrIds) {
        return null == theme ? res.obtainAttributes(attrs, attrIds)
                : theme.obtainStyledAttributes(attrs, attrIds, 0/* No default attribute */, 0/* No style */);
    }
    public static TypedValue getScaleType(TypedArray a, XmlPullParser parser, String name, int i) {
        return hasAttribute(parser, name) ? a.peekValue(i) : null;
    }
    public static float getFloat(TypedArray a, XmlPullParser parser, String name, int i, float defValue) {
        return !hasAttribute(parser, name) ? defValue : a.getFloat(i, defValue);
    }
    public static ColorStateList toColorStateList(TypedValue value) {
        return ColorStateList.valueOf(value.data);
    }
    public static String getString(TypedArray a, XmlPullParser parser, String name, int i) {
        return hasAttribute(parser, name) ? a.getString(i) : null;
    }

    public static int getInt(TypedArray a, XmlPullParser parser, String name, int i, int defValue) {
        return !hasAttribute(parser, name) ? defValue : a.getInt(i, defValue);
    }
    public static ResourceValue getResourceValue(TypedArray a, XmlPullParser parser, Resources.Theme theme, String name, int i, int defValue) {
        if (hasAttribute(parser, name)) {
            TypedValue tv = new TypedValue();
            a.getValue(i, tv);
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return ResourceValue.fromColor(tv.data);
            }
            ResourceValue value = ResourceValue.inflate(a.getResources(), a.getResourceId(i, 0), theme);
            if (value != null) {
                return value;
            }
        }
        return ResourceValue.fromColor(defValue);
    }
    public static int getResourceId(TypedArray a, XmlPullParser parser, String name, int i, int defValue) {
        return !hasAttribute(parser, name) ? defValue : a.getResourceId(i, defValue);
    }

    public static int getColor(TypedArray a, XmlPullParser parser, String name, int i, int defValue) {
        return !hasAttribute(parser, name) ? defValue : a.getColor(i, defValue);
    }
    public static boolean getBoolean(TypedArray a, XmlPullParser parser, String name, int i, boolean defValue) {
        return !hasAttribute(parser, name) ? defValue : a.getBoolean(i, defValue);
    }

    public static ColorStateList getColorStateList(TypedArray a, XmlPullParser parser, Resources.Theme theme, String name, int i) {
        if (hasAttribute(parser, name)) {
            TypedValue tv = new TypedValue();
            a.getValue(i, tv);
            if (tv.type == TypedValue.TYPE_ATTRIBUTE) {
                throw new UnsupportedOperationException("Failed to resolve attribute at index " + i + ": " + tv);
            } else if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                    tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return toColorStateList(tv);
            } else {
                return ColorStateListInflaterCompat.inflate(a.getResources(), a.getResourceId(i, 0), theme);
            }
        } else {
            return null;
        }
    }
    private static class Keywords {

        static final String attribute_namespace =
                "http://schemas.android.com/apk/res/android";

    }

}
