// Stand-in for the Smaato ad SDK's LongConsumer chaining (not served), as ChainedLongConsumer calls it.
package app.download;

import com.smaato.sdk.util.LongConsumer;

public final class LongConsumers {
    public static void accept(LongConsumer first, LongConsumer second, long value) {
        first.accept(value);
        second.accept(value);
    }

    public static LongConsumer andThen(LongConsumer first, LongConsumer after) {
        if (after == null) throw new NullPointerException("after");
        return new ChainedLongConsumer(first, after);
    }
}
