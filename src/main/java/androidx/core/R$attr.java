/*
 * Holds two fixed attribute ids. The second, 2130968630, is also the last entry of
 * COLOR_ITEM_ATTRS.
 */
package androidx.core;

public final class R$attr {
    public static final int ATTR_7F04039E = 2130969502;

    public static final int ATTR_7F040036 = 2130968630;

}
