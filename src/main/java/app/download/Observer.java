package app.download;

/**
 * Receives the values that a source delivers, one onNext call per value.
 */
public interface Observer<T> {
    void onNext(T value);
}
