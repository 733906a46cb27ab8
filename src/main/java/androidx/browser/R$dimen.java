/*
 * Holds two fixed int dimension ids as compile-time constants.
 */
package androidx.browser;

public final class R$dimen {
    public static final int DIMEN_7F070069 = 2131165289;
    public static final int DIMEN_7F070068 = 2131165288;

}
