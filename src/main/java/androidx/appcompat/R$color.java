/*
 * Exposes eight int constants with values from 2131099653 to 2131099672, all set in the static
 * block when the class first initializes.
 */
package androidx.appcompat;

public final class R$color
{
    public static final int ۦۖ۠;
    public static final int ۦۖۡ;
    public static final int ۦۖۢ;
    public static final int ۦۖۦ;
    public static final int ۦۖۧ;
    public static final int ۦۖۨ;
    public static final int ۦۖ۫;
    public static final int ۦۖ۬;
    
    static {
        // The values are assigned out of numeric order, so the order of the fields says nothing
        // about the order of their values.
        ۦۖ۠ = 2131099669;
        ۦۖۡ = 2131099670;
        ۦۖۢ = 2131099668;
        ۦۖۦ = 2131099671;
        ۦۖۧ = 2131099672;
        ۦۖۨ = 2131099654;
        ۦۖ۫ = 2131099653;
        ۦۖ۬ = 2131099667;
    }
}
