/*
 * Gives the body of a response either as a stream or as a byte array.
 */
package app.download;

import java.io.IOException;
import java.io.InputStream;

public interface Response {
    InputStream getInputStream() throws IOException;
    byte[] getBytes() throws IOException;
    InputStream getStream() throws IOException;
}
