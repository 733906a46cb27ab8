/*
 * Declares one method through which one chainable object is linked to another.
 */
package app.download;

public interface Chainable {
    void link(Chainable chainable);
}
