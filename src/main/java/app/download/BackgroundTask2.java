/*
 * Request whose background work just reports a null result to the inherited callback and returns
 * null.
 */
package app.download;

public class BackgroundTask2 extends BaseRequest {

    public BackgroundTask2(BaseRequest.Builder builder) {
        super(builder);
    }

    @Override
    public Object doInBackground(Object[] objects) {
        return runInBackground(objects);
    }

    public String runInBackground(Object... params) {
        callback.onResult(null);
        return null;
    }

}
