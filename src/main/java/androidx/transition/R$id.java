/*
 * Holds nine distinct int constants assigned in a static block, so none is a compile-time constant
 * or usable as a switch case label.
 */
package androidx.transition;

public final class R$id {

    public static final int ID_A;
    public static final int ID_B;
    public static final int ID_C;
    public static final int ID_D;
    public static final int ID_E;
    public static final int ID_F;
    public static final int ID_G;
    public static final int ID_H;
    public static final int ID_I;

    static {
        // Values are not in name order; ID_C sits one below ID_A, and ID_H one below ID_G.
        ID_A = 2131297414;
        ID_B = 2131297734;
        ID_C = 2131297413;
        ID_D = 2131297738;
        ID_E = 2131297735;
        ID_F = 2131297736;
        ID_G = 2131296977;
        ID_H = 2131296976;
        ID_I = 2131297305;
    }
}
