/*
 * Holds one int constant set in a static initializer block.
 */
package androidx.drawerlayout;

public final class R$dimen {

    public static final int DIMEN_VALUE;

    static {
        DIMEN_VALUE = 2131165318;
    }
}
