/*
 * Mutable holder for a page's SSL status: a NONE, VALID or INVALID type plus an optional SslError,
 * which the one-argument constructor leaves null.
 */
package acr.browser.lightning.view;

import android.net.http.SslError;

public class SslState {
    private Type type;
    private SslError error;

    public SslState(Type type) {
        this.type = type;
    }

    public SslState(Type type, SslError error) {
        this.type = type;
        this.error = error;
    }

    public SslError getError() {
        return error;
    }

    public Type getType() {
        return type;
    }

    public void setError(SslError error) {
        this.error = error;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public enum Type {NONE, VALID, INVALID}
}
