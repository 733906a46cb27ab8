/*
 * Pairs int arrays read by position with five index constants; INDEX_A to INDEX_E are compile-time
 * constants, so changing one means recompiling the code that uses it.
 */
package androidx.fragment;

public final class R$styleable {

    public static final int INDEX_A = 0;
    public static final int INDEX_B = 1;
    /**
     * Shares the value 0 with INDEX_A, so both pick the first entry of whatever array they index.
     */
    public static final int INDEX_C = 0;
    public static final int INDEX_D = 1;
    /**
     * Position 2 exists only in arrays of three or more entries, so not in STYLEABLE_ARRAY_G or
     * STYLEABLE_ARRAY_E.
     */
    public static final int INDEX_E = 2;
    public static final int[] STYLEABLE_ARRAY_A = new int[] {
        16843173,
        16843551,
        2130968630
    };
    public static final int[] STYLEABLE_ARRAY_B = new int[] {
        2130969102,
        2130969103,
        2130969104,
        2130969105,
        2130969106,
        2130969107,
        2130969108
    };
    public static final int[] STYLEABLE_ARRAY_C = new int[] {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130969100,
        2130969109,
        2130969110,
        2130969111,
        2130969849
    };
    public static final int[] STYLEABLE_ARRAY_F = new int[] {
        16842755,
        16842960,
        16842961
    };
    /**
     * Same as STYLEABLE_ARRAY_F without its middle entry, so the value at position 1 differs
     * between the two.
     */
    public static final int[] STYLEABLE_ARRAY_G = new int[] {
        16842755,
        16842961
    };

    public static final int[] STYLEABLE_ARRAY_D = new int[] {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
};

    public static final int[] STYLEABLE_ARRAY_E = new int[] {
        16843173,
        16844052
    };
}
