/*
 * Wraps the upload of one batch. The constructor adds the batch as an "events" array to the given
 * JSON, remembers each event's database id, and prepares a POST to the given URL. send starts the
 * request. The outcome goes to the ResponseCallback: on success it receives the sent ids so the
 * caller can delete those rows, and on failure it receives a RequestError built from the response
 * code or the exception type. The callback must be set before the request completes, or the result
 * is dropped.
 */
package com.appodeal.ads.services.event_service.internal;

import com.appodeal.ads.NetworkRequest;
import com.appodeal.ads.services.event_service.EventLog;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventRequest {
    private final EventServerRequest request;
    /**
     * Filled by attachEvents in event order and handed unchanged to onSuccess.
     */
    private final List<Long> sentIds = new ArrayList<>();
    private ResponseCallback callback;

    public EventRequest(String url, List<EventRecord> events, JSONObject data) {
        // attachEvents puts the array into the caller's JSON object and returns that same object.
        final JSONObject requestJson = attachEvents(data, events);
        request = new EventServerRequest(url, requestJson);
        // The data binder ignores the body, so an empty server reply counts as success.
        request.setEmptyResponseAllowed(true);
        request.setDataBinder(new NetworkRequest.JsonDataBinder<Void, RequestError>() {
            @Override
            public Void createSuccessResult(NetworkRequest<JSONObject, Void, RequestError> request, URLConnection connection, byte[] successData) {
                // The response body is ignored, so onSuccess always receives null output.
                return null;
            }
        });
        request.setCallback(new NetworkRequest.Callback<Void, RequestError>() {
            @Override
            public void onSuccess(Void output, boolean fromCache) {
                // With no callback set, the result is silently dropped.
                if (callback != null) callback.onSuccess(sentIds);
            }

            @Override
            public void onFail(RequestError requestError) {
                if (callback != null) callback.onError(requestError);
            }
        });
    }

    private JSONObject attachEvents(JSONObject data, List<EventRecord> events) {
        // Any failure while building the array is logged, and the data is returned without
        // throwing.
        try {
            final JSONArray jsonEvents = new JSONArray();
            for (EventRecord event : events) {
                sentIds.add(event.id);
                jsonEvents.put(event.event.toJson());
            }
            data.put("events", jsonEvents);
        } catch (Throwable e) {
            EventLog.logError(e);
        }
        return data;
    }

    public void send() {
        request.request();
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public interface ResponseCallback {
        void onSuccess(List<Long> ids);

        void onError(RequestError error);
    }

    /**
     * code holds either an HTTP status or one of the internal codes below (-1 or 2).
     */
    public static final class RequestError {
        private final int code;
        private final String message;

        public RequestError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public static final RequestError UNKNOWN = new RequestError(-1, "Unknown");
        /**
         * Reuses the HTTP request-timeout status code for client-side timeouts.
         */
        public static final RequestError TIMEOUT = new RequestError(408, "Connection timeout");
        public static final RequestError CONNECTION_ERROR = new RequestError(2, "Connection error");

        @Override
        public String toString() {
            return "Error: " + code + " - " + message;
        }
    }

    public static final class EventServerRequest extends NetworkRequest<JSONObject, Void, RequestError> {

        private final String baseUrl;

        public EventServerRequest(String baseUrl, JSONObject data) {
            // getBaseUrl below supplies the stored URL for this request.
            super(null, Method.Post, data);
            this.baseUrl = baseUrl;
        }

        @Override
        public RequestError obtainError(URLConnection connection, InputStream errorStream, int responseCode) {
            return new RequestError(responseCode, "(server response code)");
        }

        @Override
        public RequestError obtainError(URLConnection connection, Exception exception) {
            // Maps exceptions to errors: an unresolvable host becomes CONNECTION_ERROR (2), socket
            // or connect timeouts become TIMEOUT (408), and anything else becomes UNKNOWN (-1).
            if (exception instanceof UnknownHostException) {
                return RequestError.CONNECTION_ERROR;
            } else if (exception instanceof SocketTimeoutException
                    || exception instanceof ConnectTimeoutException) {
                return RequestError.TIMEOUT;
            }
            return RequestError.UNKNOWN;
        }

        @Override
        public String getBaseUrl() {
            return baseUrl;
        }

        @Override
        public RequestError obtainError(URLConnection connection, Void data, int errorCode) {
            return new RequestError(errorCode, "(server response code)");
        }
    }
}
