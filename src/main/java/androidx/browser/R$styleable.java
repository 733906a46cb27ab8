/*
 * Holds constant attribute-id arrays with the same contents as the matching arrays in the other
 * styleable classes here. A lookup reads each attribute back by its position in the array it was
 * fetched with.
 */
package androidx.browser;

/** Attribute id arrays used when reading styled attributes. */
public final class R$styleable {
    /**
     * Three entries, so the valid positions are 0 to 2.
     */
    public static final int[] COLOR_ITEM_ATTRS = { 16843173, 16843551, 2130968630 };
    public static final int[] FONT_FAMILY_ATTRS = { 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108 };
    public static final int[] FONT_ATTRS = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969100, 2130969109, 2130969110, 2130969111, 2130969849 };
    public static final int[] GRADIENT_ATTRS = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] GRADIENT_STOP_ATTRS = { 16843173, 16844052 };


}
