/*
 * Single-argument callback whose run method may throw any exception, checked ones included.
 */
package app.download;

public interface ThrowingConsumer<T> {
    void run(T data) throws Exception;
}
