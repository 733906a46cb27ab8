// Stand-in for the Smaato ad SDK (not served): the long consumer type that ChainedLongConsumer implements.
package com.smaato.sdk.util;

public interface LongConsumer {
    void accept(long value);

    LongConsumer andThen(LongConsumer after);
}
