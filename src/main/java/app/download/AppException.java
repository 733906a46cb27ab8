/*
 * Checked exception type with no fields or behaviour of its own.
 */
package app.download;

public class AppException extends Exception {
}
