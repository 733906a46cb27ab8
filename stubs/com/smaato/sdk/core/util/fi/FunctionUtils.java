// Stand-in for the Smaato ad SDK (not served): the body of its identity function, which has nothing to do
// but hand the value back (IdentityFunction returns it).
package com.smaato.sdk.core.util.fi;

public final class FunctionUtils {
    public static Object _lambda$identity$2(Object o) {
        return o;
    }
}
