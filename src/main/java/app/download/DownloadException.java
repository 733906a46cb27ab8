/*
 * Checked exception that carries only a message string, with no cause.
 */
package app.download;

public class DownloadException extends Exception {

    /**
     * Create a exception
     */
    public DownloadException(String message) {
        super(message);
    }

}
