/*
 * Exposes twenty-two int constants set in the static block. Twenty-one of them lie between
 * 2131492864 and 2131492891, while ۦۗۤ stands apart at 2131493242.
 */
package androidx.appcompat;

public final class R$layout
{
    public static final int ۥۡ۬ۗ;
    public static final int ۦۖۖ;
    public static final int ۦۖۗ;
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
    public static final int ۦۗۤ;
    public static final int ۦۗ۫;
    public static final int ۦۗ۬;
    
    static {
        // Only some numbers in the low block are used; 2131492865 and 2131492868, for example,
        // belong to no field here.
        ۥۡ۬ۗ = 2131492886;
        ۦۖۖ = 2131492887;
        ۦۖۗ = 2131492888;
        ۦۖۘ = 2131492881;
        ۦۖۙ = 2131492882;
        ۦۖۚ = 2131492879;
        ۦۖۛ = 2131492880;
        ۦۖۜ = 2131492885;
        ۦۖ۟ = 2131492883;
        ۦۖ۠ = 2131492870;
        ۦۖۡ = 2131492871;
        ۦۖۢ = 2131492869;
        ۦۖۤ = 2131492877;
        ۦۖۥ = 2131492878;
        ۦۖۦ = 2131492875;
        ۦۖۧ = 2131492876;
        ۦۖۨ = 2131492866;
        ۦۖ۫ = 2131492864;
        ۦۖ۬ = 2131492867;
        // ۦۗۤ is 351 above the next-highest value here, 2131492891, so code must not assume that
        // this class's values form one tight block.
        ۦۗۤ = 2131493242;
        ۦۗ۫ = 2131492889;
        ۦۗ۬ = 2131492891;
    }
}
