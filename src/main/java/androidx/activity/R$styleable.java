/*
 * Holds five int arrays that are built once when the class initializes and are then shared by
 * every reader; each array keeps its elements in the fixed order written below.
 */
package androidx.activity;

public final class R$styleable
{
    public static final int[] ۦۖ۫;
    public static final int[] ۦۖۨ;
    public static final int[] ۦۖ۬;
    public static final int[] ۦۖۢ;
    public static final int[] ۦۖ۠;
    
    static {
        // The first and last arrays both begin with 16843173, so one value can appear in more than
        // one array.
        ۦۖ۫ = new int[] { 16843173, 16843551, 2130968630 };
        ۦۖۨ = new int[] { 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108 };
        ۦۖ۬ = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969100, 2130969109, 2130969110, 2130969111, 2130969849 };
        ۦۖۢ = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        ۦۖ۠ = new int[] { 16843173, 16844052 };
    }
}
