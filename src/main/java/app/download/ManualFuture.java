package app.download;

/**
 * Exposes the completion methods publicly so any holder can finish the future by hand.
 */
public final class ManualFuture<V> extends ManualFutureBase<V> {

    public static <V> ManualFuture<V> create() {
        return new ManualFuture<>();
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Override
    public boolean setFuture(FutureValue<? extends V> futureValue) {
        return super.setFuture(futureValue);
    }

    @Override
    public boolean set(V v) {
        return super.set(v);
    }
}
