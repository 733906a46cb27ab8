/*
 * Exposes six int constants set during class initialization, with values spread widely, from
 * 2131886086 to 2131886529.
 */
package androidx.appcompat;

public final class R$style
{
    public static final int ۦۖ۠;
    public static final int ۦۖۡ;
    public static final int ۦۖۢ;
    public static final int ۦۖۨ;
    public static final int ۦۖ۫;
    public static final int ۦۖ۬;
    
    static {
        ۦۖ۠ = 2131886528;
        ۦۖۡ = 2131886529;
        ۦۖۢ = 2131886516;
        ۦۖۨ = 2131886268;
        ۦۖ۫ = 2131886086;
        ۦۖ۬ = 2131886454;
    }
}
