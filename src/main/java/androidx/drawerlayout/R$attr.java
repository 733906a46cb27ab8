/*
 * Holds a single int constant, assigned once when the class initializes.
 */
package androidx.drawerlayout;

public final class R$attr {

    public static final int ATTR_VALUE;

    static {
        ATTR_VALUE = 2130968985;
    }
}
