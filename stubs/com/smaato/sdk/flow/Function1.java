// Stand-in for the Smaato ad SDK (not served): its flow function type.
package com.smaato.sdk.flow;

public interface Function1<T, R> {
    R apply(T t) throws Throwable;
}
