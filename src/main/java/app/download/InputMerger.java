/*
 * Base for merging several WorkManager Data inputs into one, with a factory that creates a merger
 * by reflection.
 */
package app.download;

import androidx.work.Data;
import androidx.work.Logger;

import java.util.List;

public abstract class InputMerger {

  public static final String TAG = Logger.tagWithPrefix("InputMerger");

  public abstract Data merge(List<Data> inputs);

  /**
   * The named class needs an accessible no-argument constructor; any failure, including a class of
   * the wrong type, is logged and returns null.
   */
  public static InputMerger createInstance(String className) {
    try {
      Class<?> clazz = Class.forName(className);
      return (InputMerger) clazz.newInstance();
    } catch (Exception e) {
      Logger.get().error(TAG, "Trouble instantiating + " + className, e);
    }
    return null;
  }
}
