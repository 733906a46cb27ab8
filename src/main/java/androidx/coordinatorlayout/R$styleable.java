/*
 * Pairs attribute-id arrays with index constants that give an attribute's position inside its
 * array. A lookup fetches the values for a whole array, then reads single values back by these
 * indices. Every index here is below the length of the array its prefix names.
 */
package androidx.coordinatorlayout;

/** Attribute id arrays and the indices of single attributes within them. */
public final class R$styleable {
    /**
     * The COORDINATOR_CHILD indices 0 to 6 cover all seven entries of COORDINATOR_CHILD_ATTRS. For
     * example, index 5 selects 2130969282.
     */
    public static final int COORDINATOR_CHILD_INDEX_5 = 5;
    public static final int COORDINATOR_CHILD_INDEX_6 = 6;
    public static final int COORDINATOR_CHILD_INDEX_0 = 0;
    public static final int COORDINATOR_CHILD_INDEX_1 = 1;
    public static final int COORDINATOR_CHILD_INDEX_3 = 3;
    public static final int COORDINATOR_CHILD_INDEX_4 = 4;
    /**
     * The COORDINATOR indices 0 and 1 cover both entries of COORDINATOR_ATTRS.
     */
    public static final int COORDINATOR_INDEX_1 = 1;
    public static final int COORDINATOR_CHILD_INDEX_2 = 2;
    public static final int COORDINATOR_INDEX_0 = 0;

    public static final int[] COLOR_ITEM_ATTRS = { 16843173, 16843551, 2130968630 };
    public static final int[] COORDINATOR_ATTRS = { 2130969206, 2130969686 };
    /**
     * Reordering this array would change which id each COORDINATOR_CHILD index reaches.
     */
    public static final int[] COORDINATOR_CHILD_ATTRS = { 16842931, 2130969218, 2130969219, 2130969220, 2130969269, 2130969282, 2130969283 };
    public static final int[] FONT_FAMILY_ATTRS = { 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108 };
    public static final int[] FONT_ATTRS = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969100, 2130969109, 2130969110, 2130969111, 2130969849 };
    public static final int[] GRADIENT_ATTRS = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] GRADIENT_STOP_ATTRS = { 16843173, 16844052 };


}
