/*
 * Exposes a single int constant, set once during class initialization.
 */
package androidx.appcompat;

public final class R$bool
{
    public static final int ۦۖ۫;
    
    static {
        ۦۖ۫ = 2131034112;
    }
}
