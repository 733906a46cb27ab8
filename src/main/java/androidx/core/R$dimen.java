/*
 * Holds two fixed int dimension ids as compile-time constants.
 */
package androidx.core;

public final class R$dimen {
    public static final int DIMEN_7F070076 = 2131165302;
    public static final int DIMEN_7F070075 = 2131165301;

}
