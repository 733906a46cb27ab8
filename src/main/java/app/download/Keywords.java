package app.download;

/** The XML namespace whose attributes AttributeReader looks for in a parser. */
public final class Keywords {
    public static final String attribute_namespace = "http://schemas.android.com/apk/res/android";
}
