/*
 * Exposes forty-eight int constants set once in the static block. Unlike the tightly packed values
 * in R$drawable, these are spread thinly over 2131296333 to 2131297720.
 */
package androidx.appcompat;

public final class R$id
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
    public static final int ۦۘۚ;
    public static final int ۦۘۜ;
    public static final int ۦۘۢ;
    public static final int ۦۘۤ;
    public static final int ۦۘۥ;
    public static final int ۦۘۦ;
    public static final int ۦۘۧ;
    public static final int ۦۘۨ;
    public static final int ۦۘ۫;
    public static final int ۦۘ۬;
    
    static {
        O = 2131297426;
        ۥۡ۬ۗ = 2131296810;
        // The same field names appear in R$drawable, but a name in one class has no link to the
        // same name in another: ۦۖۖ is 2131230766 there and 2131296815 here.
        ۦۖۖ = 2131296815;
        ۦۖۗ = 2131296881;
        ۦۖۘ = 2131296752;
        ۦۖۙ = 2131296755;
        ۦۖۚ = 2131296574;
        ۦۖۛ = 2131296668;
        ۦۖۜ = 2131296782;
        ۦۖ۟ = 2131296781;
        ۦۖ۠ = 2131296339;
        ۦۖۡ = 2131296359;
        ۦۖۢ = 2131296338;
        ۦۖۤ = 2131296437;
        ۦۖۥ = 2131296543;
        ۦۖۦ = 2131296432;
        ۦۖۧ = 2131296436;
        // ۦۖۨ, ۦۖ۫ and ۦۖ۬ hold 2131296334, 2131296333 and 2131296335, three consecutive values
        // and the lowest in the class.
        ۦۖۨ = 2131296334;
        ۦۖ۫ = 2131296333;
        ۦۖ۬ = 2131296335;
        ۦۗۖ = 2131297496;
        ۦۗۗ = 2131297446;
        ۦۗۘ = 2131297450;
        ۦۗۙ = 2131297439;
        ۦۗۚ = 2131297441;
        ۦۗۛ = 2131297434;
        ۦۗۜ = 2131297437;
        ۦۗ۟ = 2131297443;
        ۦۗ۠ = 2131297444;
        ۦۗۡ = 2131297038;
        ۦۗۢ = 2131297106;
        ۦۗۤ = 2131297018;
        ۦۗۥ = 2131297425;
        ۦۗۦ = 2131297427;
        ۦۗۧ = 2131297152;
        ۦۗۨ = 2131297303;
        // Within the ۦۗ group, ۦۗ۫ and ۦۗ۬ drop to 2131296911 and 2131296985, below the rest of
        // the group, which starts at 2131297018.
        ۦۗ۫ = 2131296911;
        ۦۗ۬ = 2131296985;
        // The ۦۘ group declares ten fields, three more than the same group in R$drawable (ۦۘۚ, ۦۘۜ
        // and ۦۘۧ), with values from 2131297554 to 2131297720.
        ۦۘۚ = 2131297720;
        ۦۘۜ = 2131297709;
        ۦۘۢ = 2131297657;
        ۦۘۤ = 2131297609;
        ۦۘۥ = 2131297610;
        ۦۘۦ = 2131297702;
        ۦۘۧ = 2131297703;
        ۦۘۨ = 2131297658;
        ۦۘ۫ = 2131297561;
        ۦۘ۬ = 2131297554;
    }
}
