// Stand-in for the Appodeal ad SDK (not served): a JSON request to a server, posted with HttpURLConnection; the
// answer or failure goes to its callback through the subclass's error mapping.
package com.appodeal.ads;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class NetworkRequest<I, O, E> {
    public enum Method { Get, Post }

    public interface Callback<O, E> {
        void onSuccess(O output, boolean fromCache);

        void onFail(E error);
    }

    public interface JsonDataBinder<O, E> {
        O createSuccessResult(NetworkRequest<JSONObject, O, E> request, URLConnection connection, byte[] successData);
    }

    public final String path;
    public final Method method;
    public final I data;
    public boolean emptyResponseAllowed;
    public JsonDataBinder<O, E> dataBinder;
    public Callback<O, E> callback;

    public NetworkRequest(String path, Method method, I data) {
        this.path = path;
        this.method = method;
        this.data = data;
    }

    public abstract E obtainError(URLConnection connection, InputStream errorStream, int responseCode);

    public abstract E obtainError(URLConnection connection, Exception exception);

    public abstract E obtainError(URLConnection connection, O data, int errorCode);

    public abstract String getBaseUrl();

    public void setEmptyResponseAllowed(boolean allowed) {
        emptyResponseAllowed = allowed;
    }

    public void setDataBinder(JsonDataBinder<O, E> binder) {
        dataBinder = binder;
    }

    public void setCallback(Callback<O, E> callback) {
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    public void request() {
        HttpURLConnection connection = null;
        try {
            String url = getBaseUrl() + (path == null ? "" : path);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method == Method.Post ? "POST" : "GET");
            if (method == Method.Post && data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                if (callback != null) callback.onFail(obtainError(connection, connection.getErrorStream(), code));
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
            }
            if (body.size() == 0 && !emptyResponseAllowed) {
                if (callback != null) callback.onFail(obtainError(connection, (O) null, code));
                return;
            }
            O result = dataBinder == null ? null
                    : dataBinder.createSuccessResult((NetworkRequest<JSONObject, O, E>) this, connection, body.toByteArray());
            if (callback != null) callback.onSuccess(result, false);
        } catch (Exception e) {
            if (callback != null) callback.onFail(obtainError(connection, e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
