/*
 * Exposes eighteen int constants between 2131820545 and 2131820569, each assigned once in the
 * static block.
 */
package androidx.appcompat;

public final class R$string
{
    public static final int ۥۡ۬ۗ;
    public static final int ۦۖۖ;
    /**
     * ۦۖۗ, which is declared in R$layout and R$drawable, is not declared here, so the set of field
     * names differs between these classes.
     */
    public static final int ۦۖۘ;
    public static final int ۦۖۙ;
    public static final int ۦۖۚ;
    public static final int ۦۖۛ;
    public static final int ۦۖۜ;
    public static final int ۦۖ۟;
    public static final int ۦۖ۠;
    public static final int ۦۖۡ;
    public static final int ۦۖۢ;
    public static final int ۦۖۤ;
    public static final int ۦۖۥ;
    public static final int ۦۖۦ;
    public static final int ۦۖۧ;
    public static final int ۦۖۨ;
    public static final int ۦۖ۫;
    public static final int ۦۖ۬;
    
    static {
        ۥۡ۬ۗ = 2131820568;
        ۦۖۖ = 2131820569;
        ۦۖۘ = 2131820559;
        ۦۖۙ = 2131820560;
        ۦۖۚ = 2131820557;
        ۦۖۛ = 2131820558;
        ۦۖۜ = 2131820565;
        ۦۖ۟ = 2131820561;
        ۦۖ۠ = 2131820551;
        ۦۖۡ = 2131820552;
        ۦۖۢ = 2131820550;
        ۦۖۤ = 2131820555;
        ۦۖۥ = 2131820556;
        ۦۖۦ = 2131820553;
        ۦۖۧ = 2131820554;
        ۦۖۨ = 2131820548;
        // ۦۖ۫ takes the lowest value, 2131820545; the gap up to ۦۖۨ at 2131820548 shows that the
        // values are not contiguous.
        ۦۖ۫ = 2131820545;
        ۦۖ۬ = 2131820549;
    }
}
