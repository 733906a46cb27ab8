// Stand-in for the Smaato ad SDK (not served): its function type that may throw.
package com.smaato.sdk.video.fi;

public interface CheckedFunction<T, R> {
    R apply(T t) throws Exception;
}
