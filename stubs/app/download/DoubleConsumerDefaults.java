// Stand-in for the Smaato ad SDK's DoubleConsumer chaining (not served), as DoubleConsumerPair calls it.
package app.download;

import com.smaato.sdk.util.DoubleConsumer;

public final class DoubleConsumerDefaults {
    public static void acceptInOrder(DoubleConsumer first, DoubleConsumer second, double value) {
        first.accept(value);
        second.accept(value);
    }

    public static DoubleConsumer andThen(DoubleConsumer first, DoubleConsumer after) {
        if (after == null) throw new NullPointerException("after");
        return new DoubleConsumerPair(first, after);
    }
}
