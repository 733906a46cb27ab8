// Stand-in for the Smaato ad SDK (not served): the body of its pass-through function (PassThroughFunction returns the value).
package com.smaato.sdk.flow;

public final class Functions {
    public static Object _lambda$static$2(Object o) {
        return o;
    }
}
