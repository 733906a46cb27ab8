// Stand-in for the Smaato ad SDK (not served): the double consumer type that DoubleConsumerPair implements.
package com.smaato.sdk.util;

public interface DoubleConsumer {
    void accept(double value);

    DoubleConsumer andThen(DoubleConsumer after);
}
