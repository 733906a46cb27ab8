/*
 * Declares one accessor through which implementers expose their Model.
 */
package app.download;

public interface ModelProvider {
  public Model getModel();
}
