package app.download;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP(S) exchange for a request: execute sends it (following redirects) and returns the
 * connection with its response; the body is read decoded (openStream, readBytes) or as sent
 * (getRawStream). cancel closes it from another thread.
 */
public interface HttpCall {

    HttpConnection execute() throws IOException;

    void cancel();

    boolean isCanceled();

    InputStream openStream() throws IOException;

    byte[] readBytes() throws IOException;

    InputStream getRawStream() throws IOException;

    /**
     * A new call of the same kind (same timeout and proxy) for another request.
     */
    HttpCall withRequest(HttpRequest request);
}
