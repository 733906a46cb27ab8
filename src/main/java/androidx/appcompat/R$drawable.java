/*
 * Exposes forty-five distinct int constants, each set once in the static block, with values lying
 * between 2131230736 and 2131230814. The class only stores these values and has no behavior.
 */
package androidx.appcompat;

public final class R$drawable
{
    public static final int O;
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
    public static final int ۦۗۖ;
    public static final int ۦۗۗ;
    public static final int ۦۗۘ;
    public static final int ۦۗۙ;
    public static final int ۦۗۚ;
    public static final int ۦۗۛ;
    public static final int ۦۗۜ;
    public static final int ۦۗ۟;
    public static final int ۦۗ۠;
    public static final int ۦۗۡ;
    public static final int ۦۗۢ;
    public static final int ۦۗۤ;
    public static final int ۦۗۥ;
    public static final int ۦۗۦ;
    public static final int ۦۗۧ;
    public static final int ۦۗۨ;
    public static final int ۦۗ۫;
    public static final int ۦۗ۬;
    public static final int ۦۘۢ;
    public static final int ۦۘۤ;
    public static final int ۦۘۥ;
    public static final int ۦۘۦ;
    public static final int ۦۘۨ;
    public static final int ۦۘ۫;
    public static final int ۦۘ۬;
    
    static {
        // The assignments follow the declaration order, but the values do not rise with it; for
        // example, O gets 2131230796 while the next field gets 2131230763.
        O = 2131230796;
        ۥۡ۬ۗ = 2131230763;
        // The ۦۖ group stays between 2131230736 and 2131230767.
        ۦۖۖ = 2131230766;
        ۦۖۗ = 2131230767;
        ۦۖۘ = 2131230756;
        ۦۖۙ = 2131230757;
        ۦۖۚ = 2131230753;
        ۦۖۛ = 2131230755;
        ۦۖۜ = 2131230762;
        ۦۖ۟ = 2131230760;
        ۦۖ۠ = 2131230743;
        ۦۖۡ = 2131230744;
        ۦۖۢ = 2131230740;
        ۦۖۤ = 2131230751;
        ۦۖۥ = 2131230752;
        ۦۖۦ = 2131230745;
        ۦۖۧ = 2131230746;
        ۦۖۨ = 2131230738;
        ۦۖ۫ = 2131230736;
        ۦۖ۬ = 2131230739;
        // The ۦۗ group holds the upper part of the range, from 2131230768 to 2131230807.
        ۦۗۖ = 2131230807;
        ۦۗۗ = 2131230804;
        ۦۗۘ = 2131230806;
        ۦۗۙ = 2131230800;
        ۦۗۚ = 2131230801;
        ۦۗۛ = 2131230798;
        ۦۗۜ = 2131230799;
        ۦۗ۟ = 2131230802;
        ۦۗ۠ = 2131230803;
        ۦۗۡ = 2131230786;
        ۦۗۢ = 2131230787;
        ۦۗۤ = 2131230785;
        ۦۗۥ = 2131230795;
        ۦۗۦ = 2131230797;
        ۦۗۧ = 2131230788;
        ۦۗۨ = 2131230789;
        ۦۗ۫ = 2131230768;
        ۦۗ۬ = 2131230774;
        // The last seven fields take 2131230808 to 2131230814, the top of the range, with no gaps.
        ۦۘۢ = 2131230812;
        ۦۘۤ = 2131230810;
        ۦۘۥ = 2131230811;
        ۦۘۦ = 2131230814;
        ۦۘۨ = 2131230813;
        ۦۘ۫ = 2131230809;
        ۦۘ۬ = 2131230808;
    }
}
