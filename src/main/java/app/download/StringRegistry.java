/*
 * Contract for a store that maps string keys to lists of string values, with a settable callback.
 */
package app.download;

import java.util.List;

public interface StringRegistry {

    boolean contains(String key);

    boolean remove(String key);

    List<String> getValues(String key);


    void setCallback(Callback callback);

    /**
     * Callback declares no methods.
     */
    interface Callback {
    }

}
