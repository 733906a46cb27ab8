/*
 * Pairs attribute-id arrays with index constants that give each attribute's position in its array.
 * A lookup fetches a whole array's values at once, then reads single values back through these
 * indices. The index constants are declared in no order, but together they cover every position of
 * each array except CORE_ATTRS.
 */
package androidx.core;

/** Attribute id arrays and the indices of single attributes within them. */
public final class R$styleable {
    /**
     * The FONT indices 0 to 9 cover all ten entries of FONT_ATTRS.
     */
    public static final int FONT_INDEX_2 = 2;

    public static final int FONT_FAMILY_INDEX_2 = 2;

    public static final int FONT_INDEX_3 = 3;

    public static final int FONT_INDEX_4 = 4;

    public static final int FONT_FAMILY_INDEX_6 = 6;

    public static final int FONT_FAMILY_INDEX_4 = 4;

    public static final int FONT_FAMILY_INDEX_5 = 5;

    public static final int FONT_INDEX_1 = 1;

    public static final int FONT_INDEX_0 = 0;

    /**
     * The GRADIENT indices 0 to 11 cover all twelve entries of GRADIENT_ATTRS.
     */
    public static final int GRADIENT_INDEX_2 = 2;

    public static final int FONT_FAMILY_INDEX_1 = 1;

    /**
     * The COLOR_ITEM indices 0 to 2 cover all three entries of COLOR_ITEM_ATTRS.
     */
    public static final int COLOR_ITEM_INDEX_2 = 2;

    public static final int FONT_FAMILY_INDEX_3 = 3;

    public static final int FONT_FAMILY_INDEX_0 = 0;

    public static final int COLOR_ITEM_INDEX_1 = 1;

    public static final int COLOR_ITEM_INDEX_0 = 0;

    /**
     * For example, index 10 selects 16844050 and index 11 selects 16844051, the final entry.
     */
    public static final int GRADIENT_INDEX_10 = 10;

    public static final int GRADIENT_INDEX_11 = 11;

    public static final int GRADIENT_INDEX_6 = 6;

    public static final int GRADIENT_INDEX_7 = 7;

    public static final int GRADIENT_INDEX_4 = 4;

    public static final int GRADIENT_INDEX_5 = 5;

    public static final int GRADIENT_INDEX_8 = 8;

    public static final int GRADIENT_INDEX_9 = 9;

    public static final int FONT_INDEX_8 = 8;

    public static final int FONT_INDEX_9 = 9;

    public static final int FONT_INDEX_7 = 7;

    public static final int GRADIENT_INDEX_1 = 1;

    public static final int GRADIENT_INDEX_3 = 3;

    public static final int GRADIENT_INDEX_0 = 0;

    public static final int FONT_INDEX_5 = 5;

    public static final int FONT_INDEX_6 = 6;

    /**
     * The GRADIENT_STOP indices 0 and 1 cover both entries of GRADIENT_STOP_ATTRS.
     */
    public static final int GRADIENT_STOP_INDEX_1 = 1;

    public static final int GRADIENT_STOP_INDEX_0 = 0;

    /**
     * No index constants are declared for this two-entry array.
     */
    public static final int[] CORE_ATTRS = { 2130969582, 2130969634 };
    /**
     * The last entry equals the value of an attribute constant in this package.
     */
    public static final int[] COLOR_ITEM_ATTRS = { 16843173, 16843551, 2130968630 };
    public static final int[] FONT_FAMILY_ATTRS = { 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108 };
    public static final int[] FONT_ATTRS = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969100, 2130969109, 2130969110, 2130969111, 2130969849 };
    /**
     * Reordering an array breaks every index constant that points into it.
     */
    public static final int[] GRADIENT_ATTRS = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] GRADIENT_STOP_ATTRS = { 16843173, 16844052 };


}
