package app.download;

/**
 * Callback interface for operations with a result.
 */
public interface ResultCallback<T> {
  /**
   * Nothing in the signature rules out a null result.
   */
  void run(T result);
}
