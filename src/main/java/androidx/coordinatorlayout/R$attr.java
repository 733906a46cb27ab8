/*
 * Holds one fixed int attribute id as a compile-time constant.
 */
package androidx.coordinatorlayout;

public final class R$attr {
    public static final int ATTR_7F04013C = 2130968892;
}
