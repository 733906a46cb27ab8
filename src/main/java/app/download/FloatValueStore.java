/*
 * Stores floats in growable arrays keyed first by any object and then by a string; get returns
 * Float.NaN wherever put never reached.
 */
package app.download;

import java.util.Arrays;
import java.util.HashMap;

public class FloatValueStore {
	
	public HashMap<Object, HashMap<String, float[]>> values = new HashMap<>();

	/**
	 * Arrays grow to index + 1 with zero fill: put(t, "a", 3, 1f) on an empty store gives [0, 0,
	 * 0, 1], so get(t, "a", 1) returns 0, not NaN. A negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void put(Object target, String key,int index, float value){
		if (!values.containsKey(target)) {
			HashMap<String, float[]> data = new HashMap<>();
			float[] elements = new float[index + 1];
			elements[index] = value;
			data.put(key, elements);
			values.put(target, data);
		} else {
			HashMap<String, float[]> data = values.get(target);
			if (data == null) data = new HashMap<>();
			if (!data.containsKey(key)) {
				float[] elements = new float[index + 1];
				elements[index] = value;
				data.put(key, elements);
				values.put(target, data);
			} else {
				float[] elements = data.get(key);
				if (elements == null)
					elements = new float[0];

				if (elements.length <= index)
					elements = Arrays.copyOf(elements, index + 1);

				elements[index] = value;

				// Needed because Arrays.copyOf returns a new array that the map would not
				// otherwise hold.
				data.put(key, elements);
			}
		}
	}

	public float get(Object target, String key,int index){
		if (!values.containsKey(target))
			return Float.NaN;

		HashMap<String, float[]> data = values.get(target);

		if (data == null || !data.containsKey(key))
			return Float.NaN;

		float[] elements = data.get(key);

		if (elements == null)
			return Float.NaN;

		else if (elements.length > index) {
			return elements[index];
		}
		else
			return Float.NaN;
	}

}
