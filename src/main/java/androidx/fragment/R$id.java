/*
 * Holds three distinct int constants assigned in a static block rather than inline.
 */
package androidx.fragment;

public final class R$id {

    public static final int ID_A;
    public static final int ID_B;
    public static final int ID_C;

    static {
        ID_A = 2131297555;
        ID_B = 2131296971;
        ID_C = 2131298000;
    }
}
