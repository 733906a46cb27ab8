/*
 * Exposes the completion methods of AbstractResolvableFuture as public, so any code holding the
 * future can resolve it with a value, an exception or another future.
 */
package app.download;

import androidx.concurrent.futures.AbstractResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public final class ManualFuture<V> extends AbstractResolvableFuture<V> {

    public static <V> ManualFuture<V> create() {
        return new ManualFuture<>();
    }

    /**
     * Each setter returns false when the future is already complete.
     */
    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Override
    public boolean setFuture(ListenableFuture<? extends V> futureValue) {
        return super.setFuture(futureValue);
    }

    @Override
    public boolean set(V v) {
        return super.set(v);
    }
}
