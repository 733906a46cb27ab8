package app.download;

import android.os.AsyncTask;

/**
 * A background request: doInBackground runs off the UI thread and the result goes to the callback
 * that the Builder was given.
 */
public abstract class BaseRequest extends AsyncTask<Object, Void, Object> {
    public final ResultCallback3 callback;

    public BaseRequest(Builder builder) {
        // Results go through this final field, which holds whatever the Builder was given, null
        // included.
        this.callback = builder.callback;
    }

    public static class Builder {
        public final ResultCallback3 callback;

        public Builder(ResultCallback3 callback) {
            this.callback = callback;
        }
    }
}
