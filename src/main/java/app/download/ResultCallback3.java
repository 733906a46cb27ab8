/*
 * Callback that is handed one ResultData object through onResult.
 */
package app.download;

public interface ResultCallback3 {
    void onResult(ResultData resultData);
}
