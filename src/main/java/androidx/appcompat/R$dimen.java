/*
 * Exposes fifteen int constants that are assigned in the static initializer rather than where they
 * are declared.
 */
package androidx.appcompat;

public final class R$dimen
{
    /**
     * Because each field is set in a static block, it is not a compile-time constant, so other
     * classes read its value at run time instead of inlining it.
     */
    public static final int ۦۖۘ;
    public static final int ۦۖۙ;
    public static final int ۦۖۚ;
    public static final int ۦۖۛ;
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
        // The values fall in two clusters, 2131165193 to 2131165245 and 2131165757 to 2131165761.
        ۦۖۘ = 2131165758;
        ۦۖۙ = 2131165760;
        ۦۖۚ = 2131165245;
        ۦۖۛ = 2131165757;
        ۦۖ۟ = 2131165761;
        ۦۖ۠ = 2131165225;
        ۦۖۡ = 2131165226;
        ۦۖۢ = 2131165207;
        ۦۖۤ = 2131165243;
        ۦۖۥ = 2131165244;
        ۦۖۦ = 2131165238;
        ۦۖۧ = 2131165239;
        ۦۖۨ = 2131165194;
        ۦۖ۫ = 2131165193;
        ۦۖ۬ = 2131165206;
    }
}
