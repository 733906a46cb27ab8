/*
 * Combines two DoubleConsumer instances into one, so a single accept call passes the same double
 * to both through DoubleConsumerDefaults.
 */
package app.download;

import com.smaato.sdk.util.DoubleConsumer;

public final class DoubleConsumerPair implements DoubleConsumer {

    public final DoubleConsumer first;
    public final DoubleConsumer second;

    public DoubleConsumerPair(DoubleConsumer first, DoubleConsumer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(double value) {
        DoubleConsumerDefaults.acceptInOrder(first, second, value);
    }

    @Override
    public DoubleConsumer andThen(DoubleConsumer after) {
        // Chaining wraps this pair as the first element.
        return DoubleConsumerDefaults.andThen(this, after);
    }
}
