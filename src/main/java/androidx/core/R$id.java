/*
 * Holds 46 fixed int view ids. No two of them share a value. The values fill two unbroken runs: 33
 * ids from 2131296272 to 2131296304, and 13 ids from 2131297634 to 2131297646. Declaration order
 * does not follow numeric order.
 */
package androidx.core;

public final class R$id {
    /**
     * This first constant lies inside the lower run. Its neighbours below jump around within that
     * run.
     */
    public static final int ID_7F0A002B = 2131296299;

    public static final int ID_7F0A0020 = 2131296288;

    public static final int ID_7F0A0021 = 2131296289;

    public static final int ID_7F0A0022 = 2131296290;

    public static final int ID_7F0A001C = 2131296284;

    public static final int ID_7F0A001D = 2131296285;

    public static final int ID_7F0A001A = 2131296282;

    public static final int ID_7F0A001B = 2131296283;

    public static final int ID_7F0A001F = 2131296287;

    public static final int ID_7F0A001E = 2131296286;

    public static final int ID_7F0A0014 = 2131296276;

    public static final int ID_7F0A0015 = 2131296277;

    public static final int ID_7F0A0013 = 2131296275;

    public static final int ID_7F0A0018 = 2131296280;

    public static final int ID_7F0A0019 = 2131296281;

    public static final int ID_7F0A0016 = 2131296278;

    public static final int ID_7F0A0017 = 2131296279;

    public static final int ID_7F0A0011 = 2131296273;

    public static final int ID_7F0A0010 = 2131296272;

    public static final int ID_7F0A0012 = 2131296274;

    /**
     * This is the first constant taken from the upper run, which starts at 2131297634.
     */
    public static final int ID_7F0A0566 = 2131297638;

    public static final int ID_7F0A0564 = 2131297636;

    public static final int ID_7F0A0565 = 2131297637;

    /**
     * Declarations go back to the lower run here. Run membership depends on the value, not on the
     * position in the list.
     */
    public static final int ID_7F0A002F = 2131296303;

    public static final int ID_7F0A0030 = 2131296304;

    public static final int ID_7F0A002D = 2131296301;

    public static final int ID_7F0A002E = 2131296302;

    public static final int ID_7F0A0562 = 2131297634;

    public static final int ID_7F0A0563 = 2131297635;

    public static final int ID_7F0A0026 = 2131296294;

    public static final int ID_7F0A0027 = 2131296295;

    public static final int ID_7F0A0025 = 2131296293;

    public static final int ID_7F0A002A = 2131296298;

    public static final int ID_7F0A002C = 2131296300;

    public static final int ID_7F0A0028 = 2131296296;

    public static final int ID_7F0A0029 = 2131296297;

    public static final int ID_7F0A0023 = 2131296291;

    public static final int ID_7F0A0024 = 2131296292;

    /**
     * This begins the rest of the upper run. Together with the earlier block, these fill every
     * value from 2131297634 through 2131297646.
     */
    public static final int ID_7F0A056B = 2131297643;

    public static final int ID_7F0A0569 = 2131297641;

    public static final int ID_7F0A056A = 2131297642;

    public static final int ID_7F0A056D = 2131297645;

    public static final int ID_7F0A056E = 2131297646;

    public static final int ID_7F0A056C = 2131297644;

    public static final int ID_7F0A0568 = 2131297640;

    /**
     * This is the last declaration. Any new id has to avoid all 46 values already used, or it
     * would collide with one of them.
     */
    public static final int ID_7F0A0567 = 2131297639;

}
