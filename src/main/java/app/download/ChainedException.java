/*
 * Checked exception that carries a message and the underlying cause.
 */
package app.download;

public class ChainedException extends Exception {
    public ChainedException(String reason, Throwable innerException) {
        super(reason, innerException);
    }
}
