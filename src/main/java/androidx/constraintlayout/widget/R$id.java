/*
 * Holds two fixed int view ids as compile-time constants.
 */
package androidx.constraintlayout.widget;

public final class R$id {
    public static final int ID_7F0A06CB = 2131297995;

    public static final int ID_7F0A03A5 = 2131297189;

}
