// Stand-in for the Smaato ad SDK (not served): its one-argument function type.
package com.smaato.sdk.core.util.fi;

public interface Function<T, R> {
    R apply(T t);
}
