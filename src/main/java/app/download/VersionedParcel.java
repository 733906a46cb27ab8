/*
 * Defines how field-tagged values are read and written, leaves the storage format to subclasses,
 * and handles nested VersionedParcelable objects by reflection. Writing a nested object stores its
 * Parcelizer class name. That class's static write method then fills a sub-parcel, which is closed
 * afterwards. Reading gets the name back and calls that class's static read method on a new
 * sub-parcel. Methods and Parcelizer classes found by reflection are cached in the three maps
 * passed to the constructor. Each field-id read returns the current value when hasField reports
 * the field missing, and each field-id write marks the field with writeField before writing the
 * value.
 */
package app.download;

import android.os.Parcelable;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class VersionedParcel {

  /**
   * Caches static read methods, keyed by the Parcelizer class name read from the parcel.
   */
  public final ArrayMap<String, Method> readMethods;
  /**
   * Caches static write methods, keyed by the name of the object's class.
   */
  public final ArrayMap<String, Method> writeMethods;
  /**
   * Caches Parcelizer classes, keyed by the name of the class each one handles.
   */
  public final ArrayMap<String, Class> parcelizerCache;

  public VersionedParcel(ArrayMap<String, Method> bucket, ArrayMap<String, Method> batch,
                  ArrayMap<String, Class> parsedData) {
    readMethods = bucket;
    writeMethods = batch;
    parcelizerCache = parsedData;
  }

  public void setOutputField(boolean read, boolean img) {

  }

  /**
   * All field-id reads follow this pattern: when the field is missing, nothing is read and the
   * caller's current value comes back unchanged.
   */
  public boolean readBoolean(boolean currentValue, int fieldId) {
    return !hasField(fieldId) ? currentValue : readBoolean();
  }

  public abstract boolean readBoolean();

  public abstract <T extends Parcelable> T readParcelable();

  public <T extends Parcelable> T readParcelable(T currentValue, int fieldId) {
    return !hasField(fieldId) ? currentValue : readParcelable();
  }

  public abstract VersionedParcel createSubParcel();

  /**
   * Calls the Parcelizer's static write method with a null receiver. A RuntimeException thrown
   * inside it is rethrown as it is, and every other reflective failure is wrapped in a
   * RuntimeException.
   */
  public <T extends VersionedParcelable> void serialize(T task, VersionedParcel publisher) {
    try {
      getWriteMethod(task.getClass())
          .invoke(null, task, publisher);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("VersionedParcel encountered IllegalAccessException", e);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }

      throw new RuntimeException("VersionedParcel encountered InvocationTargetException", e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("VersionedParcel encountered NoSuchMethodException", e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("VersionedParcel encountered ClassNotFoundException", e);
    }
  }

  /**
   * Calls the static read method of the class named by id on the given parcel. The cast is
   * unchecked, so a wrong T only fails where the caller uses the result.
   */
  public <T extends VersionedParcelable> T deserialize(String id, VersionedParcel parcel) {
    try {
      return (T) getReadMethod(id).invoke(null, parcel);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("VersionedParcel encountered IllegalAccessException", e);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }

      throw new RuntimeException("VersionedParcel encountered InvocationTargetException", e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("VersionedParcel encountered NoSuchMethodException", e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("VersionedParcel encountered ClassNotFoundException", e);
    }
  }

  /**
   * On a cache miss, the write method is looked up with exact parameter types, the object's class
   * and VersionedParcel, and stored under the class name.
   */
  public final Method getWriteMethod(Class cls)
      throws IllegalAccessException, NoSuchMethodException, ClassNotFoundException {
    Method method = writeMethods.get(cls.getName());
    if (method == null) {
      Class parcelizerClass = getParcelizerClass(cls);
      System.currentTimeMillis();
      method = parcelizerClass.getDeclaredMethod("write",
          cls,
          app.download.VersionedParcel.class);
      writeMethods.put(cls.getName(), method);
    }
    return method;
  }

  public final Method getReadMethod(String id)
      throws IllegalAccessException, NoSuchMethodException, ClassNotFoundException {
    Method method = readMethods.get(id);
    if (method == null) {
      System.currentTimeMillis();
      // The class is loaded and initialized through this class's own loader. getParcelizerClass
      // instead uses the target class's loader and does not initialize the class.
      method = Class.forName(id, true, app.download.VersionedParcel.class.getClassLoader())
          .getDeclaredMethod("read", app.download.VersionedParcel.class);

      readMethods.put(id, method);
    }
    return method;
  }

  public abstract boolean hasField(int fieldId);

  public <T extends VersionedParcelable> T readVersionedParcelable(T currentValue, int fieldId) {
    return !hasField(fieldId) ? currentValue : readVersionedParcelable();
  }

  public abstract CharSequence readCharSequence();

  public CharSequence readCharSequence(CharSequence currentValue, int fieldId) {
    return !hasField(fieldId) ? currentValue : readCharSequence();
  }

  public abstract String readString();

  public String readString(String currentValue, int fieldId) {
    return !hasField(fieldId) ? currentValue : readString();
  }

  public boolean isStream() {
    return false;
  }

  public abstract byte[] readByteArray();

  public byte[] readByteArray(byte[] currentValue, int fieldId) {
    return !hasField(fieldId) ? currentValue : readByteArray();
  }

  public abstract int readInt();

  public int readInt(int currentValue, int fieldId) {
    return !hasField(fieldId) ? currentValue : readInt();
  }

  public abstract void writeBoolean(boolean flag);

  public abstract void writeCharSequence(CharSequence charsequence);

  public abstract void writeField(int fieldId);

  public abstract void writeInt(int i);

  public abstract void writeParcelable(Parcelable parcelable);

  public abstract void writeString(String s);

  public abstract void writeByteArray(byte bytes[]);

  public void writeByteArray(byte bytes[], int fieldId) {
    writeField(fieldId);
    writeByteArray(bytes);
  }

  public abstract void closeField();

  public void writeBoolean(boolean val, int fieldId) {
    writeField(fieldId);
    writeBoolean(val);
  }

  public void writeString(String val, int fieldId) {
    writeField(fieldId);
    writeString(val);
  }

  public void writeInt(int val, int fieldId) {
    writeField(fieldId);
    writeInt(val);
  }

  public void writeCharSequence(CharSequence val, int fieldId) {
    writeField(fieldId);
    writeCharSequence(val);
  }

  public void writeVersionedParcelable(VersionedParcelable val, int fieldId) {
    writeField(fieldId);
    writeVersionedParcelable(val);
  }

  public void writeParcelable(Parcelable parcelable, int fieldId) {
    writeField(fieldId);
    writeParcelable(parcelable);
  }

  /**
   * Reads the class name written by writeVersionedParcelable; a null name stands for a null object
   * and returns null without creating a sub-parcel.
   */
  public <T extends VersionedParcelable> T readVersionedParcelable() {
    String s = readString();
    return s == null ? null : deserialize(s, createSubParcel());
  }

  public final Class getParcelizerClass(Class<? extends VersionedParcelable> cls)
      throws ClassNotFoundException {
    Class parcelizer = parcelizerCache.get(cls.getName());
    // Example: for com.example.Item the lookup is com.example.ItemParcelizer, loaded without
    // running its static initializers.
    if (parcelizer == null) {
      // The parcelizer is looked up by naming convention: <package>.<SimpleName>Parcelizer
      parcelizer = Class
          .forName(String.format("%s.%sParcelizer", new Object[]{
              cls.getPackage().getName(), cls.getSimpleName()
          }), false, cls.getClassLoader());
      parcelizerCache.put(cls.getName(), parcelizer);
    }
    return parcelizer;
  }

  public final void writeVersionedParcelableClass(VersionedParcelable parcelable) {
    Class clazz;

    try {
      clazz = getParcelizerClass(parcelable.getClass());
    } catch (ClassNotFoundException e) {
      // A missing Parcelizer is reported with the simple name, for example "Item does not have a
      // Parcelizer".
      throw new RuntimeException((new StringBuilder()).append(parcelable.getClass().getSimpleName())
          .append(" does not have a Parcelizer").toString(), e);
    }

    writeString(clazz.getName());
  }

  public void writeVersionedParcelable(VersionedParcelable parcelable) {
    if (parcelable == null) {
      // readVersionedParcelable turns this null string back into a null object.
      writeString(null);
      return;
    } else {
      // The class name must come before the sub-parcel contents because the reader reads it first;
      // closeField then ends the nested data.
      writeVersionedParcelableClass(parcelable);
      VersionedParcel parcel = createSubParcel();
      serialize(parcelable, parcel);
      parcel.closeField();
      return;
    }
  }

}
