package app.download;

/**
 *
 *  回调
 */

public interface ResultCallback2<T> {
    /**
     *
     * @param callback  回调
     * @param result 结果
     */
    void onResult(ResultCallback2<T> callback, T result);
    
}
