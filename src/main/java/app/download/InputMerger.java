package app.download;

import java.util.List;

public abstract class InputMerger {

  public static final String TAG = Logs.tag("InputMerger");

  public abstract Segment merge(List<Segment> inputs);

  /**
   * Needs a public no-arg constructor. Any failure, including a wrong type, is logged and yields
   * null.
   */
  public static InputMerger createInstance(String className) {
    try {
      Class<?> clazz = Class.forName(className);
      return (InputMerger) clazz.newInstance();
    } catch (Exception e) {
      Logs.get().error(TAG, "Trouble instantiating + " + className, e);
    }
    return null;
  }
}
