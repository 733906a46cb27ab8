/*
 * Holds one fixed int style id as a compile-time constant.
 */
package androidx.coordinatorlayout;

public final class R$style {
    public static final int STYLE_7F120317 = 2131886871;

}
