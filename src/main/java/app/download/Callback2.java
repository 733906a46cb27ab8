/*
 * Callback that receives one result value of type T.
 */
package app.download;

public interface Callback2<T> {

    /**
     * 接收结果
     */
    void onResult(T result);
}
