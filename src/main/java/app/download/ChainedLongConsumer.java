/*
 * Combines two LongConsumer instances into one, so a single accept call hands the value to the
 * LongConsumers helper together with both stored consumers, in the order first then second.
 */
package app.download;

import com.smaato.sdk.util.LongConsumer;

public final class ChainedLongConsumer implements LongConsumer {

    public final LongConsumer first;

    public final LongConsumer second;

    public ChainedLongConsumer(LongConsumer first, LongConsumer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(long value) {
        LongConsumers.accept(first, second, value);
    }

    @Override
    public LongConsumer andThen(LongConsumer after) {
        return LongConsumers.andThen(this, after);
    }
}
