/*
 * Generic key/value holder that Gson serializes under the names "key" and "value". The no-argument
 * constructor lets Gson create the object before filling its fields.
 */
package app.download;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeyValuePair<S, T> {
    @Expose
    @SerializedName("key")
    private S key;
    @Expose
    @SerializedName("value")
    private T value;

    public KeyValuePair() {
    }

    public KeyValuePair(@Nullable S key, @Nullable T value) {
        this.key = key;
        this.value = value;
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @Nullable
    public S getKey() {
        return key;
    }

    /**
     * Only the value has a setter, so the key stays fixed once constructed.
     */
    public void setValue(@Nullable T value) {
        this.value = value;
    }
}
