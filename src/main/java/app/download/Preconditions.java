/*
 * Supplies a guard that throws NullPointerException when given null.
 */
package app.download;

public final class Preconditions {
    public static void checkNotNull(Object object) {
        if(object == null) {
            throw new NullPointerException("Object must not be null");
        }
    }
}
