/*
 * Callback for a typed response or a failure; the one-argument onResponse forwards with a null
 * AdError.
 */
package app.download;

import android.annotation.SuppressLint;

public abstract class ResponseHandler<T> {
    public abstract void onFailure();

    public abstract void onResponse(@SuppressLint({"UnknownNullness"}) T t, AdError adError);

    public void onResponse(@SuppressLint({"UnknownNullness"}) T t) {
        onResponse(t, null);
    }
}
