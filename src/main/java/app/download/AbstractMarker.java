/*
 * Empty abstract base class with no members, state or behaviour.
 */
package app.download;

public abstract class AbstractMarker {
}
