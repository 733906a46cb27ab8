/*
 * Declares an empty public class that has no fields or methods of its own.
 */
package app.download;

public class Placeholder {
}
