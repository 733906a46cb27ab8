/*
 * Holds six int arrays and an index constant; five arrays match those of the other packages shown,
 * and STYLEABLE_ARRAY_J is extra.
 */
package androidx.swiperefreshlayout;

public final class R$styleable {

    /**
     * A compile-time constant 0, inlined wherever it is used and valid in every array here, since
     * none is empty.
     */
    public static final int INDEX_A = 0;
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
    /**
     * Single entry, so only position 0, the value INDEX_A picks, is valid.
     */
    public static final int[] STYLEABLE_ARRAY_J = new int[] {
        2130969705
    };
}
